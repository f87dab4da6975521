// Stand-in for the platform: dispatches a job's task class to run on a thread of its own with
// the dispatcher's context, and keeps each task's state.
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.service.ServiceFactory;

public class ScheduleServiceHelper {
	private static final Log log = LogFactory.getLog(ScheduleServiceHelper.class);
	private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

	public static String dispatch(JobInfo jobInfo) {
		String taskId = DB.genStringId("t_sch_task");
		TaskInfo info = new TaskInfo();
		info.setId(taskId);
		info.setJobId(jobInfo.getId());
		TASKS.put(taskId, info);
		Task task = (Task) ServiceFactory.newInstance(jobInfo.getTaskClassname());
		task.setTaskId(taskId);
		RequestContext rc = RequestContext.get();
		Map<String, Object> params = new java.util.HashMap<>(jobInfo.getParams());
		// Runs in this process on a daemon thread, unlike the platform's schedule service; a
		// failed task still ends at progress 100.
		Thread thread = new Thread(() -> {
			RequestContext.set(rc);
			try {
				task.execute(rc, params);
			} catch (RuntimeException e) {
				log.error("task " + jobInfo.getTaskClassname() + " failed", e);
			} finally {
				info.setProgress(100);
				info.setTaskEnd(true);
			}
		}, "task-" + taskId);
		thread.setDaemon(true);
		thread.start();
		return taskId;
	}

	public static TaskInfo queryTask(String taskId) {
		return TASKS.get(taskId);
	}

	public static void stopTask(String taskId) {
		TaskInfo info = TASKS.get(taskId);
		if (info != null) {
			info.setStop(true);
		}
	}
}
