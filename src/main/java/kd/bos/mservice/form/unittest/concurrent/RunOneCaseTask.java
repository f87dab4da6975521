/*
 * Runs exactly one case per pool task and then reports overall progress. Many of these tasks can
 * share a pool while the progress still counts every finished case.
 */
package kd.bos.mservice.form.unittest.concurrent;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.form.unittest.task.AbstractCaseRunner;

public class RunOneCaseTask implements IRunTask {

	private static final Log logger = LogFactory.getLog(RunOneCaseTask.class);
	
	private final Map<String, Object> caseMap;

	private final int currentNo;

	private final int caseSum;

	private List<Map<String, Object>> lstResult;
	
	public RunOneCaseTask(Map<String, Object> caseMap, int currentNo, int caseSum, List<Map<String, Object>> lstResult) {
		this.caseMap = caseMap;
		this.currentNo = currentNo;
		this.caseSum = caseSum;
		this.lstResult = lstResult;
	}
	
	@Override
	public void execute(AbstractCaseRunner runner) throws IOException {
		String caseId = (String) caseMap.get("number");
		String caseName = (String) caseMap.get("name");
		String threadinfo = Thread.currentThread().getName();
		// The message is built before the case runs but reported after it, and it names this
		// task's queue position, not the order in which tasks finish.
		String msg = String.format("%s (%s/%s): 执行用例，number(%s),name(%s)", threadinfo , currentNo,
				caseSum, caseId, caseName);
		AbstractCaseRunner.doOneTestCaseByCaseInfo(caseMap,lstResult);
		// 线程池多个线程并发情况执行，这里需要使用线程安全的方式
		int finishedCount = runner.getNumberOfFinishCase().incrementAndGet();
		int progress = 100 * finishedCount / caseSum;
		runner.getTask().feedbackTaskProgress(progress, msg, null);
	}
}
