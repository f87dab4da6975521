/*
 * Service that, on start, stores an encrypted app secret in one open_3rdapps record for every
 * account of the current environment. start reads a default secret from a system property, then
 * runs a task once on the unittest pool. For each account, the task prefers a tenant-specific
 * property, switches to a context built for that account, updates and saves the record, and then
 * restores the original context.
 */
package kd.bos.mservice.form.unittest;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.framework.lifecycle.Service;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.EncryptUtils;

import org.apache.commons.lang.StringUtils;

public class SetAppSecuretService implements Service {

	private static Log logger = LogFactory.getLog(SetAppSecuretService.class);

	private static final String OPEN_3RDAPPS_STR = "open_3rdapps";

	private static final long F_ID = 440252179639454720L;

	@Override
	public String getName() {
		return "SetAppSecuretService";
	}

	@Override
	public void start() {

		logger.info("开始执行SetAppSecuretService");
		try {
			// The default secret; an account whose tenant has a property of its own uses that one
			// instead, and the next account starts from this default again.
			AtomicReference<String> defaultSecret = new AtomicReference<>(System.getProperty("devops.unit.appSecuret"));
			logger.info("参数" + (StringUtils.isNotEmpty(defaultSecret.get()) ? "已设置" : "未设置"));
			RequestContext current = RequestContext.get();
			Runnable task = () -> {
				List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
				for (Account account : accounts) {
					try {
						logger.info("单元测试开始检查数据中心参数配置:" + account.getAccountName());
						String accountId = account.getAccountId();
						String tenantId = account.getTenantId();
						String tenantSecret = System.getProperty(tenantId + "_devops.unit.appSecuret");
						logger.info("租户参数:" + (StringUtils.isNotEmpty(tenantSecret) ? "已设置" : "未设置"));
						String appSecret = StringUtils.isNotEmpty(tenantSecret) ? tenantSecret : defaultSecret.get();
						if (StringUtils.isEmpty(tenantSecret) && StringUtils.isEmpty(defaultSecret.get())) {
							// The captured context is restored before continue, because continue
							// skips the restore at the end of the loop body.
							RequestContextCreator.restoreForMQ(current);
							continue;
						}
						// The new context uses user id 1 from the two-argument overload. The save
						// below sets ishasright to true in its operate option.
						RequestContext newRc = createRequestContext(accountId, tenantId);
						RequestContextCreator.restoreForMQ(newRc);
						// Loads the fixed record F_ID and sets its encrypted password, status C
						// and enable 1 before saving.
						DynamicObject app = BusinessDataServiceHelper.loadSingle(F_ID, OPEN_3RDAPPS_STR);
						app.set("syspwd", EncryptUtils.encryptPSW(appSecret));
						app.set("status", "C");
						app.set("enable", 1);
						OperateOption option = OperateOption.create();
						option.setVariableValue("ishasright", "true");
						OperationResult result = OperationServiceHelper.executeOperate("save", OPEN_3RDAPPS_STR,
								new DynamicObject[] { app }, option);
						logger.info("更新单元测试应用秘钥执行结果:" + result);
					} catch (Exception e) {
						logger.error("更新单元测试应用异常", e);
					}
					// Runs after both a successful save and a caught exception, so the next
					// account starts from the captured context.
					RequestContextCreator.restoreForMQ(current);
				}

			};
			ThreadPools.executeOnceIncludeRequestContext("unittest", task);
		} catch (Exception e) {
			logger.error("更新单元测试秘钥程序异常", e);
		}

	}

	@Override
	public void stop() {
		logger.info("停止...");
	}

	@Override
	public boolean isStarted() {
		return false;
	}

	public static RequestContext createRequestContext(String account, String tenant) {
		String userId = "1";
		String userName = "administrator";
		return createRequestContext(account, tenant, userId, userName);
	}

	/**
	 * Builds a fresh context with a new trace id, the tenant as both id and code, client unit and
	 * the default language.
	 */
	public static RequestContext createRequestContext(String account, String tenant, String userId, String userName) {
		RequestContext rc = RequestContext.create(false);
		String traceId = TraceIdUtil.createTraceIdString();
		rc.setTraceId(traceId);
		rc.setAccountId(account);
		rc.setTenantId(tenant);
		rc.setTenantCode(tenant);
		rc.setClient("unit");
		rc.setUserId(userId);
		rc.setUserName(userName);
		rc.setLang(Lang.defaultLang());
		return rc;
	}
}
