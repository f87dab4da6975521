// Stand-in for the platform: the request context of the current thread (user, org, tenant,
// account, language). The host's boot installs one; pool threads get theirs with set().
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

	private String traceId;
	private String accountId;
	private String tenantId;
	private String tenantCode;
	private String client;
	private String userId;
	private String userName;
	private long orgId;
	private Lang lang = Lang.defaultLang();

	public static RequestContext get() {
		return CURRENT.get();
	}

	public static void set(RequestContext rc) {
		CURRENT.set(rc);
	}

	/** Creates a context; with {@code setToCurrent} it is also installed on this thread. */
	public static RequestContext create(boolean setToCurrent) {
		RequestContext rc = new RequestContext();
		if (setToCurrent) {
			set(rc);
		}
		return rc;
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getTenantCode() {
		return tenantCode;
	}

	public void setTenantCode(String tenantCode) {
		this.tenantCode = tenantCode;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public Lang getLang() {
		return lang;
	}

	public void setLang(Lang lang) {
		this.lang = lang;
	}
}
