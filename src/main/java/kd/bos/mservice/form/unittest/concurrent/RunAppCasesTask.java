/*
 * Runs every case of one application group on a single pool thread, one after another. It logs
 * each start and appends each outcome to the result list that all tasks share.
 */
package kd.bos.mservice.form.unittest.concurrent;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.form.unittest.task.AbstractCaseRunner;

public class RunAppCasesTask implements IRunTask {

	private static final Log logger = LogFactory.getLog(RunAppCasesTask.class);

	private final List<Map<String, Object>> caseMaps;
	private List<Map<String, Object>> lstResult;

	public RunAppCasesTask(List<Map<String, Object>> caseMaps, List<Map<String, Object>> lstResult) {
		this.caseMaps = caseMaps;
		this.lstResult = lstResult;
	}

	@Override
	public void execute(AbstractCaseRunner runner) throws IOException {
		String threadinfo = Thread.currentThread().getName();
		int i = 0;
		// Cases of one application run in sequence, so they never overlap; i counts the position
		// within this group only, and the log shows it as 2/5 for the second of five.
		for (Map<String, Object> caseMap : caseMaps) {
			i++;
			String caseId = (String) caseMap.get("number");
			String caseName = (String) caseMap.get("name");
			Object appnumber=caseMap.get("appnumber");
			// Falls back to "bos" when the case has no appnumber, the same fallback
			// doOneTestCaseByCaseInfo uses for the remote call.
			String appId="bos";
			if(appnumber != null){
				appId =(String) appnumber;
			}
			String msg = String.format("%s 开始执行(%s/%s/%s):",
					threadinfo, appId ,i, caseMaps.size());
			logger.info(msg + "启动执行用例: " + caseId + "(" + caseName + ")");
			AbstractCaseRunner.doOneTestCaseByCaseInfo(caseMap,lstResult);
		}
	}
}
