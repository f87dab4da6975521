/*
 * Runs the registered DelUnitTestResultDataTask through the scheduler against four result-detail
 * rows with end times around the seven-day mark, then reads back which rows are left. Only rows
 * that ended at least seven days ago are expected to be deleted.
 */
package kd.bos.designer.unittest;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.api.JobInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.unittest.TestData;

public class DelUnitTestResultDataTaskTest {

	@Test
	public void plannedTaskDeletesDetailsAWeekOldOrOlder() throws Exception {
		TestData.reset();
		long day = 24L * 3600 * 1000;
		long now = System.currentTimeMillis();
		// From oldest to newest: e0 ended 8 days ago and e1 ended 7 days and a minute ago, so both
		// must go. e2 ended 7 days less an hour ago and e3 ended now, so both stay, giving
		// "e2,e3".
		long[] ends = {now - 8 * day, now - 7 * day - 60000, now - 7 * day + 3600000, now};
		for (int i = 0; i < ends.length; i++) {
			TestData.sql("insert into t_bas_unitestresultdetail (FENTRYID, FID, FENDDATETIME) values (?, 'r1', ?)", "e" + i, new Timestamp(ends[i]));
		}
		JobInfo job = new JobInfo();
		// The registration value may list several comma-separated entries, and only the first
		// names the task class.
		job.setTaskClassname(ServiceFactory.registrations().getProperty("schedule.DelUnitTestResultDataTask").split(",")[0]);
		String taskId = ScheduleServiceHelper.dispatch(job);
		// Polls at most 100 times, 100 ms apart (about 10 s). The assertion below runs whether or
		// not the task has ended by then.
		for (int i = 0; i < 100 && !ScheduleServiceHelper.queryTask(taskId).isTaskEnd(); i++) {
			Thread.sleep(100);
		}
		String left = DB.query(DBRoute.basedata, "select listagg(FENTRYID, ',') within group (order by FENTRYID) from t_bas_unitestresultdetail", null,
				rs -> rs.next() ? rs.getString(1) : null);
		assertEquals("e2,e3", left);
	}
}
