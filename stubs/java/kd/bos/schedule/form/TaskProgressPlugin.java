// Stand-in for the platform: the progress form of a task (sch_taskid). When the task ends it
// returns {taskinfo: <TaskInfo JSON>} and closes, unless the user sent it to the background
// (released the page) before.
package kd.bos.schedule.form;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class TaskProgressPlugin extends AbstractFormPlugin {
	@Override
	public void afterBindData(EventObject e) {
		String taskId = getView().getFormShowParameter().getCustomParam("sch_taskid");
		FormView view = (FormView) getView();
		RequestContext rc = RequestContext.get();
		Thread waiter = new Thread(() -> {
			RequestContext.set(rc);
			TaskInfo info = ScheduleServiceHelper.queryTask(taskId);
			while (!info.isTaskEnd() && !view.isClosed()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
					return;
				}
			}
			if (!view.isClosed()) {
				view.returnDataToParent(Collections.singletonMap("taskinfo", SerializationUtils.toJsonString(info)));
				view.close();
			}
		}, "task-progress-" + taskId);
		waiter.setDaemon(true);
		waiter.start();
	}
}
