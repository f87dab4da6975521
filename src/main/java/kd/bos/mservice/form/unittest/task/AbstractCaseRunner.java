/*
 * Runs the loaded cases in one of four modes and collects every case's outcome as a map in one
 * synchronized list, which run returns as JSON. buildCases and initTask must both be called before
 * run, because run reads cases and reports progress and stop state through the task. SINGLE runs
 * the cases inline and reports progress before and after each one. MULTI makes one pool task per
 * case. MULTI_BY_APP and MULTI_BY_UNIT group the cases by appnumber or unitid and make one
 * sequential task per group; all pool tasks go to RunTaskManager. Every case runs through the
 * static doOneTestCaseByCaseInfo by remote call.
 */
package kd.bos.mservice.form.unittest.task;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mservice.form.unittest.TestObjectResult;
import kd.bos.mservice.form.unittest.concurrent.ICaseTaskConcurrentRun;
import kd.bos.mservice.form.unittest.concurrent.IRunTask;
import kd.bos.mservice.form.unittest.concurrent.RunAppCasesTask;
import kd.bos.mservice.form.unittest.concurrent.RunOneCaseTask;
import kd.bos.mservice.form.unittest.concurrent.RunTaskManager;
import kd.bos.mservice.form.unittest.concurrent.RunUnitCasesTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.unittest.UnitTestDao;

public class AbstractCaseRunner implements ICaseTaskConcurrentRun {

	public static final String APPID = "appid";

	public static final String LINE_SEPARATOR = "line.separator";

	/**
	 * Count of finished cases, shared with RunOneCaseTask instances across pool threads; it is
	 * atomic so concurrent increments are not lost.
	 */
	private final AtomicInteger numberOfFinishCase;

	private CaseRunnerTask task;

	protected List<Map<String, Object>> cases;
	
	/**
	 * Several pool threads write here at once, hence the synchronized list. Results land in
	 * completion order, not case order, and they accumulate across repeated run calls on the same
	 * instance.
	 */
	private final List<Map<String, Object>> lstResult = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

	/**
	 * Null means the per-mode default from getRunThreads applies.
	 */
	protected Integer threadNumbers;
	
	public AbstractCaseRunner(){
		this.numberOfFinishCase = new AtomicInteger(0);
	}
	
	
	public AbstractCaseRunner(Integer threadNumbers){
		this();
		this.threadNumbers = threadNumbers;
	}
	
	public void initTask(CaseRunnerTask task) {
		this.task = task;
	}

	public CaseRunnerTask getTask() {
		return task;
	}

	public AtomicInteger getNumberOfFinishCase() {
		return numberOfFinishCase;
	}
	
	/**
	 * An explicit thread count wins. Otherwise MULTI and MULTI_BY_UNIT get 10, and MULTI_BY_APP
	 * and SINGLE get 5. Callers also cap the count by the number of tasks, so 3 app groups with 5
	 * threads use a 3-thread pool.
	 */
	protected int getRunThreads() {
		if(threadNumbers != null){
			return threadNumbers;
		}
		int runThreads = 5;
		RUN_TYPE runType = getRunType();
		if(runType.equals(RUN_TYPE.MULTI_BY_APP)){
			runThreads = 5;
		} else if (runType.equals(RUN_TYPE.MULTI)) {
			runThreads = 10;
		}else if(runType.equals(RUN_TYPE.MULTI_BY_UNIT)) {
			runThreads = 10;
		}
		return runThreads;
	}

	@Override
	public List<Map<String, Object>> buildCases(String ids) {
		cases = UnitTestDao.getAllTestCaseByNumbers(ids);
		return cases;
	}

	/**
	 * The base runner runs cases one by one on the calling thread; overriding this method is what
	 * makes run choose a parallel mode.
	 */
	@Override
	public RUN_TYPE getRunType() {
		return RUN_TYPE.SINGLE;
	}
	@Override
	public String run(RequestContext rc) {
		int i = 0;
		RUN_TYPE runCaseType = getRunType();
		// A null mode returned by an override is treated as SINGLE.
		if(runCaseType == null) {
			runCaseType = RUN_TYPE.SINGLE;
		}
		if(runCaseType.equals(RUN_TYPE.SINGLE)) {
			for (Map<String, Object> caseMap : cases) {
				i++;
				String caseId = (String) caseMap.get("number");
				String caseName = (String) caseMap.get("name");
				String threadName = Thread.currentThread().getName();
				// 实现进度反馈功能,进行中
				int progress = 100 * (i - 1) / cases.size();
				String msg = String.format("%s (%s/%s): 开始执行用例，number(%s),name(%s)",
						threadName, i, cases.size(), caseId, caseName);
				// Progress is reported twice per case: with 4 cases, the second case reports 25
				// before it runs and 50 after it finishes.
				task.feedbackTaskProgress(progress, msg, null);
				doOneTestCaseByCaseInfo(caseMap, lstResult);

				// 实现进度反馈功能,结束
				progress =100 * i / cases.size();
				msg = String.format("%s (%s/%s): 执行用例结束，number(%s),name(%s)",
						threadName, i, cases.size(), caseId, caseName);
				task.feedbackTaskProgress(progress, msg, null);
			}
		}else if(runCaseType.equals(RUN_TYPE.MULTI_BY_APP)) {
			// 1、根据应用编号组装用例信息
			Map<String, List<Map<String, Object>>> mapAppCases = new HashMap<>(16);
			// Cases without an appnumber collect under the null key and run as one group under the
			// default application.
			for (Map<String, Object> caseMap : cases) {
				i++;
				String appNumber = (String) caseMap.get("appnumber");
				List<Map<String, Object>>  appCases=mapAppCases.computeIfAbsent(appNumber, k -> new ArrayList<>(10));
				appCases.add(caseMap);
			}
			// 2、组装任务框架所需要的任务列表
			List<IRunTask> lstTask = new ArrayList<>(10);
			int runThreads = getRunThreads();
			 for (Map.Entry<String, List<Map<String, Object>>> entry : mapAppCases.entrySet()) {  
				IRunTask caseTask = new RunAppCasesTask(entry.getValue(),lstResult);
				lstTask.add(caseTask);
			}
			// 3、调用任务框架类执行任务，任务使用线程池的方式执行
			if(!lstTask.isEmpty()) {
				// The pool size is the smaller of the group count and the thread limit, so no more
				// threads are created than there are groups.
				RunTaskManager.execute(rc, this, lstTask, Math.min(lstTask.size(), runThreads));
			}
		}else if(runCaseType.equals(RUN_TYPE.MULTI)) {
			int runThreads = getRunThreads();
			// 1、组装框架所需要的任务列表
			List<IRunTask> lstTask = new ArrayList<>(10);
			for (Map<String, Object> caseMap : cases) {
				i++;
				// i is the 1-based position passed as currentNo, and cases.size() is the total
				// used to compute progress.
				IRunTask caseTask = new RunOneCaseTask(caseMap, i, cases.size(),lstResult);
				lstTask.add(caseTask);
			}
			// 2、调用任务框架类执行任务，任务使用线程池的方式执行
			if(!lstTask.isEmpty()) {
				RunTaskManager.execute(rc, this, lstTask, Math.min(lstTask.size(), runThreads));
			}
		}else if(runCaseType.equals(RUN_TYPE.MULTI_BY_UNIT)) {
			// 1、根据单元编号组装用例信息
			Map<String, List<Map<String, Object>>> mapUnitCases = new HashMap<>();
			for (Map<String, Object> caseMap : cases) {
				i++;
				String unitid = (String) caseMap.get("unitid");
				List<Map<String, Object>>  unitCases=mapUnitCases.computeIfAbsent(unitid, k -> new ArrayList<>(10));
				unitCases.add(caseMap);
			}
			// 2、组装任务框架所需要的任务列表
			List<IRunTask> lstTask = new ArrayList<>(10);
			int runThreads = getRunThreads();
			 for (Map.Entry<String, List<Map<String, Object>>> entry : mapUnitCases.entrySet()) {
				// Here too, cases without a unitid end up under the null key and run as one group.
				IRunTask caseTask = new RunUnitCasesTask(entry.getValue(),lstResult);
				lstTask.add(caseTask);
			}
			// 3、调用任务框架类执行任务，任务使用线程池的方式执行
			if(!lstTask.isEmpty()) {
				RunTaskManager.execute(rc, this, lstTask, Math.min(lstTask.size(), runThreads));
			}
		}
		// Serialized after RunTaskManager.execute has waited for the pool, so the results of all
		// finished workers are in the list.
		return SerializationUtils.toJsonString(lstResult);
	}

	/**
	 * Runs one case by a remote call to the case's application, or "bos" if it has none. It
	 * appends the parsed results, or a single failure record if the call or the parsing throws. It
	 * is static so pool tasks can call it without an instance.
	 */
	public static void doOneTestCaseByCaseInfo(Map<String, Object> caseMap, List<Map<String, Object>> lstResult) {
		Date startTime = new Date();
		String caseId = (String) caseMap.get("number");
		String caseName = (String) caseMap.get("name");
		String appnumber = (String) caseMap.get("appnumber");
		String appId = "bos";
		if(appnumber != null){
			appId = appnumber ;
		}
		// 方法级超时时间，单位是毫秒，可通过系统属性 unit_test_case_method_timeOut 覆盖
		long methodTimeOut = 1000L * 60 * 3;
		// The default is 1000*60*3 = 180000 ms, three minutes.
		String methodTimeOutStr = System.getProperty("unit_test_case_method_timeOut");
		if(methodTimeOutStr != null){
			// A non-numeric property value makes parseLong throw here, before the try, so it
			// escapes to the caller instead of becoming a failure record.
			methodTimeOut = Long.parseLong(methodTimeOutStr);
		}
		String errorMsg = "";
		try{
			String caseRet = (String)DispatchServiceHelper.invokeBOSService(appId,"UnitTestService", "testByCaseIdWithIgnoreSuccessDetail", new Object[]{caseId, false, false, methodTimeOut});
			try{
				// 如果caseRet反序列化直接失败,走异常方式
				List<Map<String, Object>> lstRet = SerializationUtils.fromJsonString(caseRet,List.class);
				// 如果走到这一步的话，可能是远程调用没问题,但是改动了p标记
				List<Map<String, Object>> lstRetTemp = new ArrayList<Map<String, Object>>();
				// Results are kept only when the first entry has no value under "p"; otherwise
				// nothing is added for this case. An empty reply list throws here and falls into
				// the parse-failure branch.
				if(lstRet.get(0).get("p") == null){
					// 未改动过P标记的情况
					lstRetTemp = lstRet;
				}
				lstResult.addAll(lstRetTemp);
			}
			catch(Exception e){
				// A parse failure, including a reply that is not a list or is empty, becomes one
				// failure record. The record carries the exception message, its stack trace and
				// the raw reply.
				errorMsg = String.format("远程调用执行单元测试用例(%s)失败, RPC正常返回结果解析失败,异常信息(%s)," + System.getProperty(LINE_SEPARATOR) + "%s" + System.getProperty(LINE_SEPARATOR)  + ", RPC返回结果：%s", caseId, e.getMessage(), getTrace(e), caseRet);
				TestObjectResult testResult = new TestObjectResult();
				testResult.setStartTime(startTime);
				testResult.setCompleted(false);
				testResult.setStatus(1);
				testResult.setEndTime(new Date());
				testResult.setName(caseName);
				testResult.setAppname((String)caseMap.get("subsysname"));
				testResult.setAppid((String)caseMap.get(APPID));
				testResult.setSubSystemId(caseMap.get(APPID));
				testResult.setMessage(errorMsg);
				String ret = SerializationUtils.toJsonString(testResult);
				// The record goes through JSON and back so that it is stored as a plain map, like
				// the remote results.
				Map<String, Object> retMap = SerializationUtils.fromJsonString(ret,Map.class);
				lstResult.add(retMap);
			}
		} catch (Exception e){
			// Reached when the remote call itself throws; the record has the same shape as a parse
			// failure but holds no reply text.
			errorMsg = String.format("远程调用执行单元测试用例(%s)失败, RPC异常，错误内容：%s" + System.getProperty(LINE_SEPARATOR) + "%s", caseId, e.getMessage(), getTrace(e));
			TestObjectResult testResult = new TestObjectResult();
			testResult.setStartTime(startTime);
			testResult.setCompleted(false);
			testResult.setStatus(1);
			testResult.setEndTime(new Date());
			testResult.setName(caseName);
			testResult.setAppname((String)caseMap.get("subsysname"));
			testResult.setAppid((String)caseMap.get(APPID));
			testResult.setSubSystemId(caseMap.get(APPID));
			testResult.setMessage(errorMsg);
			String ret = SerializationUtils.toJsonString(testResult);
			Map<String, Object> retMap = SerializationUtils.fromJsonString(ret,Map.class);
			List<Map<String, Object>> lstRet = new ArrayList<Map<String, Object>>();
			lstRet.add(retMap);
			lstResult.addAll(lstRet);
		}
	}


	/**
	 * Renders the full stack trace of e as text by printing it into a StringWriter.
	 */
	public static String getTrace(Exception e){
		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);
		e.printStackTrace(writer);
		StringBuffer buffer = stringWriter.getBuffer();
		return buffer.toString();
	}
}
