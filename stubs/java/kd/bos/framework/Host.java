// Stand-in for the platform: the host's boot. It installs a request context (user from the
// system property kd.user.id, default 1; the first account), reads the registrations, starts
// the lifecycle services and schedules the registered plans on their period.
package kd.bos.framework;

import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.framework.lifecycle.Service;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class Host {
	private static boolean booted;

	/** A request context of the configured user in the first account. */
	public static RequestContext newContext() {
		Account account = AccountUtils.getAllAccountsOfCurrentEnv().get(0);
		RequestContext rc = RequestContext.create(false);
		rc.setUserId(System.getProperty("kd.user.id", "1"));
		rc.setUserName("administrator");
		rc.setOrgId(1L);
		rc.setAccountId(account.getAccountId());
		rc.setTenantId(account.getTenantId());
		rc.setTenantCode(account.getTenantId());
		return rc;
	}

	public static synchronized void boot() {
		RequestContext.set(newContext());
		if (booted) {
			return;
		}
		booted = true;
		Properties registrations = ServiceFactory.registrations();
		ScheduledExecutorService plans = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "host-plans");
			thread.setDaemon(true);
			return thread;
		});
		for (String key : registrations.stringPropertyNames()) {
			String value = registrations.getProperty(key);
			if (key.startsWith("lifecycle.")) {
				((Service) ServiceFactory.newInstance(value)).start();
			} else if (key.startsWith("schedule.")) {
				String[] plan = value.split(",");
				long period = Long.parseLong(plan[1].trim());
				RequestContext rc = RequestContext.get();
				plans.scheduleAtFixedRate(() -> {
					RequestContext.set(rc);
					JobInfo job = new JobInfo();
					job.setJobType(JobType.SYSTEM);
					job.setName(key.substring("schedule.".length()));
					job.setTaskClassname(plan[0].trim());
					ScheduleServiceHelper.dispatch(job);
				}, period, period, TimeUnit.SECONDS);
			}
		}
	}
}
