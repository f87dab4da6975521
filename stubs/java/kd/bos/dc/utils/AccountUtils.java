// Stand-in for the platform: the accounts of this environment, from the system property
// kd.accounts ("accountId@tenantId,..."; default "default@default").
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

public class AccountUtils {
	public static List<Account> getAllAccountsOfCurrentEnv() {
		List<Account> accounts = new ArrayList<>();
		for (String entry : System.getProperty("kd.accounts", "default@default").split(",")) {
			String[] parts = entry.trim().split("@");
			accounts.add(new Account(parts[0], parts[0], parts.length > 1 ? parts[1] : parts[0]));
		}
		return accounts;
	}
}
