// Stand-in for the platform: a data-center account.
package kd.bos.dc.api.model;

public class Account {
	private final String accountId;
	private final String accountName;
	private final String tenantId;

	public Account(String accountId, String accountName, String tenantId) {
		this.accountId = accountId;
		this.accountName = accountName;
		this.tenantId = tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getTenantId() {
		return tenantId;
	}
}
