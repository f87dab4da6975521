/*
 * Runs all cases of one unit group on a single pool thread, one after another, and appends each
 * outcome to the shared result list. It mirrors the per-application task but also logs the unit
 * id.
 */
package kd.bos.mservice.form.unittest.concurrent;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.form.unittest.task.AbstractCaseRunner;

public class RunUnitCasesTask implements IRunTask {

	private static final Log logger = LogFactory.getLog(RunUnitCasesTask.class);

	private final List<Map<String, Object>> caseMaps;
	private List<Map<String, Object>> lstResult;

	public RunUnitCasesTask(List<Map<String, Object>> caseMaps, List<Map<String, Object>> lstResult) {
		this.caseMaps = caseMaps;
		this.lstResult = lstResult;
	}

	@Override
	public void execute(AbstractCaseRunner runner) throws IOException {
		String threadinfo = Thread.currentThread().getName();
		int i = 0;
		// Running the cases in sequence keeps cases of the same unit from overlapping; only
		// different units run in parallel.
		for (Map<String, Object> caseMap : caseMaps) {
			i++;
			String caseId = (String) caseMap.get("number");
			String caseName = (String) caseMap.get("name");
			Object appnumber=caseMap.get("appnumber");
			Object unitid=caseMap.get("unitid");
			String appId="bos";
			if(appnumber != null){
				appId =(String) appnumber;
			}
			// The log line shows the app id, the unit id and the position, for example 2/5 for the
			// second of five cases in this unit.
			String msg = String.format("%s (%s/%s/%s/%s):",
					threadinfo, appId ,unitid,i, caseMaps.size());
			logger.info(msg + "启动执行用例: " + caseId + "(" + caseName + ")");
			AbstractCaseRunner.doOneTestCaseByCaseInfo(caseMap,lstResult);
		}
	}
}
