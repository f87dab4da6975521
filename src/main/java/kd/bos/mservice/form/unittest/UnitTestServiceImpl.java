/*
 * Exposes unit-test operations: it runs cases synchronously by comma-separated ids, stores each
 * JSON result through UnitTestDao, and returns the results joined into one string. It also
 * dispatches realtime scheduler jobs for CaseRunnerTask and polls them until they end, and returns
 * published or all case lists and task states as JSON. The method timeout is passed through the
 * JVM-wide system property unit_test_case_method_timeOut, so it is shared by every run in the
 * process. Around each case run, the caller's RequestContext is captured and restored.
 */
package kd.bos.mservice.form.unittest;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mservice.unittest.UnitTestService;
import kd.bos.orm.ORM;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.unittest.UnitTestDao;

public class UnitTestServiceImpl implements UnitTestService {
	/**
	 * A null or zero timeout leaves the system property unchanged, so an earlier call's value
	 * stays in force. A null caseId returns "[]", and null case results are skipped, so the output
	 * can hold fewer entries than ids.
	 */
	private String testByCaseId(String caseId, boolean oneUser, boolean ignoreSuccessDetail, Long methodTimeOut) {
		if (methodTimeOut != null && methodTimeOut != 0) {
			System.setProperty("unit_test_case_method_timeOut", String.valueOf(methodTimeOut));
		}
		RequestContext ctx = RequestContext.get();

		List<String> lstResult = new ArrayList<String>();
		try {
			if (null != caseId) {
				String[] caseIds = caseId.split(",");
				for (String cid : caseIds) {
					TestCaseByCaseId testCase = new TestCaseByCaseId();
					String result = testCase.execute(cid, oneUser);
					
					// Restored right after each run so the save and the next case run under the
					// caller's context.
					RequestContext.set(ctx);
					if (null != result) {
						Map<String, Object> mapResult = (Map<String, Object>) SerializationUtils.fromJsonString(result,
								Map.class);
						// The full result is saved before any trimming, so the stored record keeps
						// success details even when the returned string does not.
						UnitTestDao.saveTestCaseResult(mapResult);
						// Only a completed result with status 0 has its method list cleared and is
						// re-serialized; failures keep every method detail.
						if (ignoreSuccessDetail && testCase.tcase != null && (testCase.tcase.testResult.getCompleted())
								&& (testCase.tcase.testResult.getStatus() == 0)) {
							testCase.tcase.testResult.getTestCaseResults().clear();
							result = SerializationUtils.toJsonString(testCase.tcase.testResult);
						}
						lstResult.add(result);
					}
				}

			}
			// List.toString joins the JSON strings as "[r1, r2]", e.g. two object results give a
			// JSON array text.
			return lstResult.toString();
		} finally {
			// Also restores the context when a run or save throws.
			RequestContext.set(ctx);
		}
	}

	@Override
	public String testByCaseId(String caseId, boolean oneUser) {
		return testByCaseId(caseId, oneUser, 180000L);
	}

	/**
	 * 可配置方法执行超时时间
	 */
	public String testByCaseId(String caseId, boolean oneUser, Long methodTimeOut) {
		// Only the exact string "true" enables trimming; an unset property gives false.
		boolean ignoreSuccessDetail = "true".equals(System.getProperty("ignoreSuccessDetail"));
		return testByCaseId(caseId, oneUser, ignoreSuccessDetail, methodTimeOut);
	}

	/**
	 * 可配置方法执行超时时间
	 * 可以选择是否忽略全成功的用例方法的详细日志
	 */
	public String testByCaseIdWithIgnoreSuccessDetail(String caseId, boolean oneUser, boolean ignoreSuccessDetail,
			Long methodTimeOut) {
		return testByCaseId(caseId, oneUser, ignoreSuccessDetail, methodTimeOut);
	}

	public String testByCaseIdInner(String caseId, boolean oneUser) {
		// Always keeps success details, ignoring the ignoreSuccessDetail property.
		return testByCaseId(caseId, oneUser, false, 180000L);
	}

	public String testByFormId(Map<String, Object> para) {
		return null;
	}

	/**
	 * Returns code 0 with a localized message for every formId, e.g. {"code":0,"msg":...}.
	 */
	public String checkInStatus(String formId) {
		Map<String, Object> mapRet = new HashMap<String, Object>();
		int code = 0;
		String msg = ResManager.loadKDString("允许签入","UnitTestServiceImpl_0","bos-unittest",new Object[0]);
		mapRet.put("code", code);
		mapRet.put("msg", msg);

		return SerializationUtils.toJsonString(mapRet);

	}

	/**
	 * An empty appId returns every published case; a null appId throws NullPointerException at
	 * isEmpty.
	 */
	public String getPublishedCasdIdByApp(String appId) {
		if (appId.isEmpty()) {
			List<Map<String, Object>> lstPublished = UnitTestDao.getPublishedUnitTestCase();
			return SerializationUtils.toJsonString(lstPublished);
		}
		List<Map<String, Object>> lstPublished = UnitTestDao.getPublishedUnitTestCaseWithApp(appId);
		return SerializationUtils.toJsonString(lstPublished);
	}

	public String getPublishedCaseId() {
		List<Map<String, Object>> lstPublished = UnitTestDao.getPublishedUnitTestCase();
		return SerializationUtils.toJsonString(lstPublished);
	}

	/**
	 * ret must be a JSON list of strings; any exception is returned as stack-trace text instead of
	 * being thrown.
	 */
	public String getAppStaticsByResult(String ret,String apps) {
		RequestContext ctx = RequestContext.get();
		String res = null;
		try {
			List<String> lstRet = (List<String>)SerializationUtils.fromJsonString(ret, List.class);
			RequestContext.set(ctx);
			res = FormCoverCount.getFormCoverCount(lstRet,apps);
		} catch (Exception e) {
			res = getTrace(e);
		}
		return res;
	}

	protected String getTrace(Exception e) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);
		e.printStackTrace(writer);
		StringBuffer buffer = stringWriter.getBuffer();
		return buffer.toString();
	}

	public void releaseAppEnv(String appId) {
		
	}

	/**
	 * Queries the whole ut_report_form_white_list entity with no filter and collects each row's
	 * "number.id" in query order.
	 */
	public static List<String> getUnCheckControlFormNumberList(){
		List<String> lstFormNumber = new ArrayList<>();
		ORM orm = ORM.create();
		DynamicObjectCollection whiteList = orm.query("ut_report_form_white_list",null);
		Iterator<DynamicObject> iterator = whiteList.iterator();
		while (iterator.hasNext()) {
			DynamicObject item = iterator.next();
			lstFormNumber.add((String)item.get("number.id"));
		}
		return lstFormNumber;
	}
	
	/**
	 * An empty appId returns all cases; a non-empty one filters by application.
	 */
	public String getAllCasdIdByApp(String appId) {
		if (appId.isEmpty()) {
			List<Map<String, Object>> lstPublished = UnitTestDao.getAllUnitTestCase();
			return SerializationUtils.toJsonString(lstPublished);
		}
		List<Map<String, Object>> lstPublished = UnitTestDao.getAllUnitTestCaseWithApp(appId);
		return SerializationUtils.toJsonString(lstPublished);
	}

	public String getAllCaseId() {
		List<Map<String, Object>> lstPublished = UnitTestDao.getAllUnitTestCase();
		return SerializationUtils.toJsonString(lstPublished);
	}

	/**
	 * Blocks the caller through doJob until the job ends or the polling limit is reached.
	 */
	public String testTaskByCaseId(String numbers) {
		Map<String, Object> mapInfo = new HashMap<String, Object>(16);
		mapInfo.put("ids", numbers);
		mapInfo.put("tasktype", "number");

		return doJob("根据用例numbers并发执行用例", "kd.bos.mservice.form.unittest.task.CaseRunnerTask", mapInfo);
	}

	public String testTaskByCaseId(String numbers, int threadNumbers, Long methodTimeOut) {
		Map<String, Object> mapInfo = new HashMap<String, Object>(16);
		mapInfo.put("ids", numbers);
		mapInfo.put("tasktype", "number");
		mapInfo.put("threadNumber", threadNumbers);
		System.setProperty("unit_test_case_method_timeOut", String.valueOf(methodTimeOut));
		return doJob("根据用例numbers并发执行用例", "kd.bos.mservice.form.unittest.task.CaseRunnerTask", mapInfo);
	}

	/**
	 * The user id from RequestContext is parsed as a long, so a non-numeric id throws
	 * NumberFormatException; the job is marked stoppable so doJob can stop it.
	 */
	private JobInfo createRuntimeJob(String taskName, String taskClassName, Map<String, Object> params) {
		final JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId("bos");
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
		jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
		jobInfo.setName(taskName);
		jobInfo.setTaskClassname(taskClassName);
		jobInfo.setParams(params);
		jobInfo.setCanStop(Boolean.TRUE);
		return jobInfo;
	}

	/**
	 * Queries once right after dispatch, then sleeps 60 seconds between queries for at most 120
	 * rounds (about two hours); a task that ends after 3 rounds returns after about 3 minutes.
	 */
	private String doJob(String taskName, String taskClassName, Map<String, Object> params) {
		JobInfo jobInfo = this.createRuntimeJob(taskName, taskClassName, params);
		String taskId = ScheduleServiceHelper.dispatch(jobInfo);
		TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
		int i = 0;
		// 每分钟查询一次任务状态，最多等待120次后停止任务
		while (taskInfo == null || !taskInfo.isTaskEnd()) {
			if (i >= 120) {
				break;
			}
			try {
				// An interrupt is printed and polling continues with the next query.
				Thread.sleep(1000 * 60);
			} catch (Exception e) {
				e.printStackTrace();
			}
			taskInfo = ScheduleServiceHelper.queryTask(taskId);
			i += 1;
		}
		// Also true when the 120th query finds the task ended, so stopTask is then sent to a
		// finished task.
		if (i >= 120) {
			ScheduleServiceHelper.stopTask(taskId);
		}
		return (taskInfo == null) ? "" : (taskInfo.getData());
	}

	/**
	 * Null TaskInfo entries are kept, so output positions match the input ids.
	 */
	public String getTaskStatus(String taskids) {
		String[] ids = taskids.split(",");
		List<TaskInfo> lstRet = new ArrayList<TaskInfo>(ids.length);
		for (String id : ids) {
			TaskInfo taskInfo = ScheduleServiceHelper.queryTask(id);
			lstRet.add(taskInfo);
		}
		return SerializationUtils.toJsonString(lstRet);
	}

}
