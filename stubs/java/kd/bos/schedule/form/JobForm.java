// Stand-in for the platform: runs a job behind the progress form sch_taskprogress, which closes
// with {taskinfo: <TaskInfo JSON>} to the job's close callback when the task ends. clickTask
// stands for the user clicking the task in the background list: the job's click class is created
// and asked.
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.sample.MyTaskClick;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class JobForm {
	private static final Map<String, MyTaskClick> TASKS = new ConcurrentHashMap<>();

	public static void dispatch(JobFormInfo info, IFormView view) {
		String taskId = ScheduleServiceHelper.dispatch(info.getJobInfo());
		FormShowParameter progress = new FormShowParameter();
		progress.setFormId("sch_taskprogress");
		progress.getOpenStyle().setShowType(ShowType.Modal);
		progress.setCaption(info.getCaption());
		progress.getCustomParams().put("ServiceAppId", info.getJobInfo().getAppId());
		progress.getCustomParams().put("sch_clientjobinfo", SerializationUtils.toJsonString(info));
		progress.getCustomParams().put("sch_taskid", taskId);
		progress.setCloseCallBack(info.getCloseCallBack());
		MyTaskClick click = (MyTaskClick) ServiceFactory.newInstance(info.getClickClassName() == null ? MyTaskClick.class.getName() : info.getClickClassName());
		IFormView main = view;
		while (main.getParentView() != null) {
			main = main.getParentView();
		}
		click.init(info, taskId, view.getPageId(), main, progress.getPageId());
		TASKS.put(taskId, click);
		view.showForm(progress);
	}

	/** The user clicks the task; answers whether the task is to be cleared from the list. */
	public static boolean clickTask(String taskId) {
		ClickEventArgs args = new ClickEventArgs();
		TASKS.get(taskId).click(args);
		return args.isClearTask();
	}
}
