// Stand-in for the platform: base of tasks that report progress and custom data to the
// scheduler and can be asked to stop.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public abstract class AbstractTask implements Task {
	private String taskId;

	@Override
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskId() {
		return taskId;
	}

	private TaskInfo info() {
		return ScheduleServiceHelper.queryTask(taskId);
	}

	public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
		TaskInfo info = info();
		synchronized (info) {
			info.setProgress(progress);
			info.setDesc(desc);
			if (customData != null) {
				info.setData(SerializationUtils.toJsonString(customData));
			}
		}
	}

	public void feedbackCustomdata(Map<String, Object> customData) {
		info().setData(SerializationUtils.toJsonString(customData));
	}

	public boolean isStop() {
		return info().isStop();
	}

	@Override
	public void stop() {
		info().setStop(true);
	}
}
