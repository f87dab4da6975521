/*
 * Form plugin for a unit-test app settings form. It shows either a Git panel or an SVN panel,
 * depending on UnitTestUtils.isGitManageType(). It lets the user pick responsible users from a
 * user list and writes them back as one space-separated string. It checks the Git fields before a
 * save. Save results go to the parent view when one exists, and Git validation stops at the first
 * bad field, trimming each field in the model once it passes.
 */
package kd.bos.designer.unittest;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class UTAppSet extends AbstractFormPlugin implements ClickListener {

    /**
     * Serves as the clickable control key, the model field key and the close-callback action id,
     * so the picker result is matched back by this same value.
     */
    public static final String RESPONSER_KEY = "responser";
    public static final String APPSETID_KEY = "appsetid";
    public static final String APPID_KEY = "appid";
    public static final String SAVE_KEY = "save";
    /**
     * Form id of the list opened by the responser picker.
     */
    public static final String USER_KEY = "bos_user";
    public static final String SVNPATH_KEY = "svnpath";

    public static final String GITURL = "giturl";
    public static final String GITBRANCH = "gitbranch";
    public static final String GITROOTPATH = "gitrootpath";
    public static final String GITREPOSITORY = "gitrepository";
    public static final String GITUSERNAME = "gitusername";

    @Override
    public void initialize() {
        super.initialize();

        // Without this registration, click() is not called for the responser control.
        this.addClickListeners(RESPONSER_KEY);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);


        // Exactly one of the two panels is visible, since both calls use the same flag with
        // opposite values.
        this.getView().setVisible(UnitTestUtils.isGitManageType(),new String[]{"flexpanelap_git"});
        this.getView().setVisible(! UnitTestUtils.isGitManageType(),new String[]{"flexpanelap_svn"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        boolean isGit = UnitTestUtils.isGitManageType();
        this.getView().setVisible(isGit,new String[]{"flexpanelap_git"});
        this.getView().setVisible(! isGit,new String[]{"flexpanelap_svn"});

        // Only the four Git fields are marked required; gitusername is neither marked here nor
        // checked on save.
        if(isGit){
            ((TextEdit)this.getControl(GITURL)).setMustInput(true);
            ((TextEdit)this.getControl(GITBRANCH)).setMustInput(true);
            ((TextEdit)this.getControl(GITROOTPATH)).setMustInput(true);
            ((TextEdit)this.getControl(GITREPOSITORY)).setMustInput(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Messages go to the parent view, so a form opened with no parent view shows nothing here.
        if (this.getView().getParentView() != null) {
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            if (result.isSuccess()) {
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "UTAppSet_0", "bos-unittest", new Object[0]));
            } else {
                // Each message is appended followed by a newline; for example, infos "A" and "B"
                // give "A\nB\n".
                List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
                StringBuilder sb = new StringBuilder();
                if (infos.size() > 0) {
                    for (IOperateInfo iOperateInfo : infos) {
                        sb.append(iOperateInfo.getMessage()).append('\n');
                    }
                }
                // Falls back to the generic failure text when no info message was collected.
                if (sb.length() > 0) {
                    this.getView().getParentView().showErrorNotification(sb.toString());
                } else {
                    this.getView().getParentView().showErrorNotification(ResManager.loadKDString("保存失败", "UTAppSet_1", "bos-unittest", new Object[0]));
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (source.getKey().equalsIgnoreCase(RESPONSER_KEY)) {
            ListShowParameter para = ShowFormHelper.createShowListForm(USER_KEY, true);
            // The action id RESPONSER_KEY is how closedCallBack recognises this picker's return.
            CloseCallBack callback = new CloseCallBack(this, RESPONSER_KEY);
            para.setCloseCallBack(callback);
            this.getView().showForm(para);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (RESPONSER_KEY.equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            // A null or empty selection returns early and leaves the responser field unchanged.
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (rows == null || rows.isEmpty()) {
                return;
            }

            StringBuilder responser = new StringBuilder();
            // Names are joined with single spaces and the trailing space is trimmed afterwards;
            // for example, rows "A" and "B" build "A B " and store "A B".
            for (ListSelectedRow row : rows) {
                responser.append(row.getName()).append(' ');
            }
            responser = new StringBuilder(responser.toString().trim());
            this.getModel().setValue(RESPONSER_KEY, responser.toString());
        }
    }

    /**
     * Does nothing and does not call super, so property changes get no handling from this plugin.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Runs only for the save operation under Git management; SVN saves pass through unchecked
        // here.
        if (SAVE_KEY.equalsIgnoreCase(operate.getOperateKey()) && UnitTestUtils.isGitManageType()) {

            String gitUrl = (String) this.getView().getModel().getValue(GITURL);
            // The check runs on the trimmed value, so a whitespace-only URL counts as empty.
            if(gitUrl.trim().length() == 0 ){
                // Cancelling with a message and a notification, then returning, means only the
                // first failing field is reported per save.
                args.setCancel(true);
                String msg = ResManager.loadKDString("git地址不能为空。", "GITManagePlugin_0", "bos-devportal-plugin", new Object[0]);
                args.setCancelMessage(msg);
                this.getView().showErrorNotification(msg);
                return ;
            }

            // Writes the trimmed value back so the saved URL has no surrounding spaces; for
            // example, " u " is stored as "u".
            this.getView().getModel().setValue(GITURL,gitUrl.trim());


            // The branch is checked only after the URL has passed, following the same
            // cancel-and-return pattern.
            String gitbranch = (String) this.getView().getModel().getValue(GITBRANCH);
            if(gitbranch.trim().length() == 0 ){
                args.setCancel(true);
                String msg = ResManager.loadKDString("Git远程分支不能为空。", "GITManagePlugin_2", "bos-devportal-plugin", new Object[0]);
                args.setCancelMessage(msg);
                this.getView().showErrorNotification(msg);
                return ;
            }

            this.getView().getModel().setValue(GITBRANCH,gitbranch.trim());

            String gitrootpath = (String) this.getView().getModel().getValue(GITROOTPATH);
            if(gitrootpath.trim().length() == 0 ){
                args.setCancel(true);
                String msg = ResManager.loadKDString("Git远程根目录不能为空。", "GITManagePlugin_3", "bos-devportal-plugin", new Object[0]);
                args.setCancelMessage(msg);
                this.getView().showErrorNotification(msg);
                return ;
            }
            // Rejects a root path that still contains the literal text 版本号, which the message asks
            // the user to replace with a real version.
            if(gitrootpath.contains("版本号")){
                args.setCancel(true);
                String msg = ResManager.loadKDString("git远程根目录中，版本号需要指定。", "GITManagePlugin_7", "bos-devportal-plugin", new Object[0]);
                args.setCancelMessage(msg);
                this.getView().showErrorNotification(msg);
                return ;
            }

            // Trimming happens only after both the empty check and the 版本号 check pass.
            this.getView().getModel().setValue(GITROOTPATH,gitrootpath.trim());


            // The repository is checked last, so its error appears only when the three earlier
            // fields are valid.
            String repository = (String) this.getView().getModel().getValue(GITREPOSITORY);
            if(repository.trim().length() == 0 ){
                args.setCancel(true);
                String msg = ResManager.loadKDString("仓库地址不能为空。", "GITManagePlugin_1", "bos-devportal-plugin", new Object[0]);
                args.setCancelMessage(msg);
                this.getView().showErrorNotification(msg);
                return ;
            }

            this.getView().getModel().setValue(GITREPOSITORY,repository.trim());

        }
    }
}
