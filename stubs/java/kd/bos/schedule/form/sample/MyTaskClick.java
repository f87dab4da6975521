// Stand-in for the platform: base of the handler the host creates (by class name) when the user
// clicks a background task: the task, the form that dispatched it and the main view.
package kd.bos.schedule.form.sample;

import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class MyTaskClick {
	private JobFormInfo jobFormInfo;
	private String taskId;
	private String parentPageId;
	private IFormView mainView;
	private String progressPageId;

	/** Set by the host before click. */
	public void init(JobFormInfo jobFormInfo, String taskId, String parentPageId, IFormView mainView, String progressPageId) {
		this.jobFormInfo = jobFormInfo;
		this.taskId = taskId;
		this.parentPageId = parentPageId;
		this.mainView = mainView;
		this.progressPageId = progressPageId;
	}

	public void click(ClickEventArgs e) {
	}

	public TaskInfo queryTask() {
		return ScheduleServiceHelper.queryTask(taskId);
	}

	public IFormView getParentView() {
		return SessionManager.getCurrent().getView(parentPageId);
	}

	public IFormView getMainView() {
		return mainView;
	}

	public boolean isExistProgressForm() {
		return SessionManager.getCurrent().getView(progressPageId) != null;
	}

	public JobFormInfo getJobFormInfo() {
		return jobFormInfo;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getProgressPageId() {
		return progressPageId;
	}

	public void setProgressPageId(String progressPageId) {
		this.progressPageId = progressPageId;
	}
}
