/*
 * Handles a click on a scheduled task: a finished task is flagged for clearing, a running task
 * opens a modal progress form on the page that launched it, and if that page has closed the main
 * view shows a message instead. The progress form gets the app id, the job form info serialized to
 * JSON and the task id as custom params, and its page id is stored after the form is shown.
 */
package kd.bos.designer.unittest;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.sample.MyTaskClick;

public class CaseTaskClick extends MyTaskClick {
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = this.queryTask();
        IFormView parentView = this.getParentView();
        // Task end is checked first, so a finished task is cleared even when the launching page is
        // already gone.
        if (taskInfo.isTaskEnd()) {
            e.setClearTask(true);
        } else if (parentView == null) {
            this.getMainView().showMessage("启动任务的页面已经关闭，不能再打开进度界面");
        } else {
            this.showProgressForm(parentView);
        }
    }

    private void showProgressForm(IFormView view) {
        // Nothing is opened while a progress form is already recorded, so repeated clicks do not
        // stack dialogs.
        if (!this.isExistProgressForm()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("sch_taskprogress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            if (!StringUtils.isBlank(this.getJobFormInfo().getCaption())) {
                showParameter.setCaption(this.getJobFormInfo().getCaption());
            }

            showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
            String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
            showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
            showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
            showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
            view.showForm(showParameter);
            this.getMainView().sendFormAction(view);
            this.setProgressPageId(showParameter.getPageId());
        }
    }
}
