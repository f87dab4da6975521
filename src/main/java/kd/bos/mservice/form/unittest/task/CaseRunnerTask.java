/*
 * Entry point for the scheduled task. It picks a runner from the "tasktype" parameter, loads cases
 * from the "ids" parameter, runs them and publishes the outcome. Progress starts at 0 here; the
 * runner advances it through feedbackTaskProgress and polls isTaskStop. Whatever happens, the
 * finally block sends a result map as custom data, with "success" and either "result" or "error".
 */
package kd.bos.mservice.form.unittest.task;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.form.unittest.concurrent.ICaseTaskConcurrentRun;
import kd.bos.schedule.executor.AbstractTask;

public class CaseRunnerTask extends AbstractTask {

	public static final String IDS_NAME = "ids";
	
	public static final String RESULT = "result";
	
	public static final String ERROR = "error";
	
	public static final String SUCCESS = "success";
	
	public static final String TASK_TYPE_NAME = "tasktype";
	
	public static final String THREAD_NUMBER = "threadNumber";

	private static final Log log = LogFactory.getLog(CaseRunnerTask.class);

	@Override
	public void execute(final RequestContext rc, Map<String, Object> params) throws KDException {
		HashMap<String, Object> result = new HashMap<String, Object>();
		String runRet = null;

		try {
			feedbackProgress(0, "已开启并发执行用例任务", null);
			String type = (String) params.get(TASK_TYPE_NAME);
			// The value must be an Integer or absent; any other type throws ClassCastException,
			// which is caught and reported as an error.
			Integer threadNumbers = (Integer) params.get(THREAD_NUMBER);
			// The runner is cast to AbstractCaseRunner and given this task through initTask before
			// run, because run reports progress and checks the stop flag through it.
			ICaseTaskConcurrentRun runner = getRunner(type, threadNumbers);
			// 要设置框架类
			((AbstractCaseRunner) runner).initTask(this);
			// 获取任务参数
			String ids = (String) params.get(IDS_NAME);
			List<Map<String, Object>> cases = runner.buildCases(ids);
			// An empty case list returns early with success false; the finally block still
			// publishes that result.
			if (cases.isEmpty()) {
				String msg = String.format("获取用例信息为空，请求给定合法参数，ids=%s", ids);
				log.warn(msg);
				result.put(SUCCESS, Boolean.FALSE);
				result.put(ERROR, msg);
				return;
			}
			runRet = runner.run(rc);
			result.put(SUCCESS, Boolean.TRUE);
			result.put(RESULT, runRet);
		} catch (Exception e) {
			log.error(e);
			result.put(SUCCESS, Boolean.FALSE);
			// The error entry holds the full stack trace, not just the message.
			result.put(ERROR, getTrace(e));
		} finally {
			feedbackCustomdata(result);
		}
	}

	/**
	 * Matches type exactly and passes threadNumbers to every runner; a blank, null or unknown type
	 * falls back to the base runner, which runs in SINGLE mode.
	 */
	private ICaseTaskConcurrentRun getRunner(String type, Integer threadNumbers) {
		ICaseTaskConcurrentRun runner;
		if (StringUtils.isNotBlank(type) && type.equals("number")) {
			runner = new NumberCaseRunner(threadNumbers);
		} else if (StringUtils.isNotBlank(type) && type.equals("group")) {
			runner = new GroupCaseRunner(threadNumbers);
		} else if (StringUtils.isNotBlank(type) && type.equals("strategy")) {
			runner = new StrategyCaseRunner(threadNumbers);
		} else {
			// 默认还走原来的number的逻辑
			runner = new AbstractCaseRunner(threadNumbers);
		}
		return runner;
	}

	public boolean isTaskStop() {
		return isStop();
	}

	public void feedbackTaskProgress(int progress, String desc, Map<String, Object> customData) {
		feedbackProgress(progress, desc, customData);
	}

	public static String getTrace(Exception e){
		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);
		e.printStackTrace(writer);
		StringBuffer buffer = stringWriter.getBuffer();
		return buffer.toString();
	}
}
