/*
 * Checks that cases run as scheduled jobs through UnitTestServiceImpl and CaseRunnerTask, and that
 * runners grouped by app or by unit still run cases lacking those fields. A job reports through
 * TaskInfo data that holds a success flag and a result array with a name and status for each case.
 * Service calls are wrapped in TestData.callWaitingOnJob, while the dispatch test polls the
 * scheduler itself.
 */
package kd.bos.mservice.form.unittest.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.mservice.form.unittest.UnitTestServiceImpl;
import kd.bos.mservice.form.unittest.concurrent.ICaseTaskConcurrentRun.RUN_TYPE;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.unittest.TestData;

public class CaseRunnerTaskTest {
	private UnitTestServiceImpl service;

	@Before
	public void storeCases() {
		TestData.reset();
		String appId = TestData.app("ut_app", "单测应用");
		TestData.storeCase("caseA", appId, "SampleJUnitPlugIn");
		TestData.storeCase("caseB", appId, "SampleStepPlugIn");
		service = (UnitTestServiceImpl) ServiceFactory.getService("UnitTestService");
	}

	/**
	 * Fails unless success is true, then maps each case name to its status.
	 */
	private static Map<String, Integer> statusByName(String data) {
		JSONObject custom = JSON.parseObject(data);
		assertTrue(custom.toJSONString(), custom.getBooleanValue("success"));
		JSONArray results = JSON.parseArray(custom.getString("result"));
		Map<String, Integer> statuses = new HashMap<>();
		for (int i = 0; i < results.size(); i++) {
			statuses.put(results.getJSONObject(i).getString("name"), results.getJSONObject(i).getInteger("status"));
		}
		return statuses;
	}

	@Test
	public void serviceRunsCasesAsConcurrentJob() throws Exception {
		// The trailing comma adds no case, so two results come back: caseA passes with 0, and
		// caseB, with its failing step, gives 2.
		Map<String, Integer> statuses = statusByName(TestData.callWaitingOnJob(() -> service.testTaskByCaseId("caseA,caseB,", 2, 60000L)));
		assertEquals(2, statuses.size());
		assertEquals(Integer.valueOf(0), statuses.get("caseA"));
		assertEquals(Integer.valueOf(2), statuses.get("caseB"));
		// The one-argument overload runs the single case given.
		assertEquals(1, statusByName(TestData.callWaitingOnJob(() -> service.testTaskByCaseId("caseA"))).size());
	}

	/**
	 * Schedules CaseRunnerTask directly with its ids and tasktype params and returns the new task
	 * id.
	 */
	private static String dispatch(String ids, String taskType) {
		JobInfo job = new JobInfo();
		job.setTaskClassname(CaseRunnerTask.class.getName());
		Map<String, Object> params = new HashMap<>();
		params.put("ids", ids);
		params.put("tasktype", taskType);
		job.setParams(params);
		return ScheduleServiceHelper.dispatch(job);
	}

	@Test
	public void otherTaskTypesRunCasesOneByOneAndReportTheirState() throws Exception {
		// The group task runs two cases, while the strategy task with an unknown number is
		// expected to end with an error.
		String taskId = dispatch("caseB,caseA", "group");
		String emptyTaskId = dispatch("nothing", "strategy");
		// Polls up to 300 times at 100 ms, about thirty seconds, until both tasks have ended.
		for (int i = 0; i < 300 && !(ScheduleServiceHelper.queryTask(taskId).isTaskEnd() && ScheduleServiceHelper.queryTask(emptyTaskId).isTaskEnd()); i++) {
			Thread.sleep(100);
		}
		// getTaskStatus takes comma-separated ids and returns one entry per id in the same order,
		// with null for an unknown id.
		JSONArray status = JSON.parseArray(service.getTaskStatus(taskId + ",unknown," + emptyTaskId));
		TaskInfo info = status.getObject(0, TaskInfo.class);
		assertTrue(info.isTaskEnd());
		assertEquals(100, info.getProgress());
		assertEquals(2, statusByName(info.getData()).size());
		assertNull(status.get(1));
		JSONObject empty = JSON.parseObject(status.getObject(2, TaskInfo.class).getData());
		assertFalse(empty.getBooleanValue("success"));
		// The error text names the ids that matched no case.
		assertTrue(empty.getString("error").contains("ids=nothing"));
	}

	@Test
	public void groupedRunsAlsoRunCasesWithoutAppOrUnit() {
		// caseC has no app, yet both grouped run types must still include it.
		TestData.storeCase("caseC", null, "SampleJUnitPlugIn");
		for (RUN_TYPE type : new RUN_TYPE[] {RUN_TYPE.MULTI_BY_APP, RUN_TYPE.MULTI_BY_UNIT}) {
			// The anonymous runner fixes only the run type and inherits everything else from
			// AbstractCaseRunner.
			AbstractCaseRunner runner = new AbstractCaseRunner() {
				@Override
				public RUN_TYPE getRunType() {
					return type;
				}
			};
			CaseRunnerTask task = new CaseRunnerTask();
			// a task the scheduler knows, for the runner's stop checks
			task.setTaskId(dispatch("nothing", "strategy"));
			// The runner is given its task, then its case numbers, then run in the current request
			// context.
			runner.initTask(task);
			runner.buildCases("caseA,caseC");
			JSONArray results = JSON.parseArray(runner.run(RequestContext.get()));
			assertEquals(type + " " + results, 2, results.size());
		}
	}
}
