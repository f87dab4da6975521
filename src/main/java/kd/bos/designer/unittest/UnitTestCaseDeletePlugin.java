/*
 * Confirmation dialog for deleting a unit test case. On OK, if the "isdelsvnmetadata" box is
 * ticked, it opens the "unit_test_svn_login" form modally and passes on the caller's custom
 * params. It then waits in closedCallBack for that form to close. If the box is not ticked, it
 * returns "ok" to the parent and closes. The callback either shows the returned error and keeps
 * this dialog open, or passes the "success" value up and closes. Cancel closes without returning
 * any data.
 */
package kd.bos.designer.unittest;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class UnitTestCaseDeletePlugin extends AbstractFormPlugin implements ClickListener {

    private static final String NUMBER_NAME = "numbername";

    @Override
    public void initialize() {
        // Both buttons are handled in click below, so these keys must match the button keys on the
        // form.
        this.addClickListeners("btncancel", "btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Under git management only the checkbox caption changes; the field key and the logic in
        // confirm stay the same.
        if (UnitTestUtils.isGitManageType()) {
            FieldEdit isdelsvnmetadata = this.getView().getControl("isdelsvnmetadata");
            isdelsvnmetadata.setCaption(new LocaleString("是否删除git用例文件"));
        }
        // getControl can give null when the form has no "message" label, so the text is set only
        // when the label exists; the text comes from the caller's "message" custom param.
        Label msg = this.getControl("message");
        if (msg != null) {
            msg.setText((String) this.getView().getFormShowParameter().getCustomParams().get("message"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        // Only the close of the login form opened in confirm carries this action id. If that form
        // closes without return data, nothing happens and this dialog stays open.
        if ("UnitTestCaseAndSvnFileDeleteCallBack".equals(evt.getActionId())) {
            if (evt.getReturnData() != null) {
                @SuppressWarnings("unchecked")
                Map<String, String> map = (Map<String, String>) evt.getReturnData();
                // A non-null "msg" means failure: the error is shown and the dialog stays open, so
                // the user can retry or cancel.
                if (map.get("msg") != null) {
                    this.getView().showErrorNotification(map.get("msg"));
                    return;
                } else {
                    getView().returnDataToParent(map.get("success"));
                    getView().close();
                }
            }

        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btnok":
                this.confirm();
                break;
            case "btncancel":
                this.cancel();
                break;
        }
    }

    private void cancel() {

        this.getView().close();
    }

    private void confirm() {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // An unset (null) value counts as false and leads to the plain "ok" path.
        Boolean isDelSVNMetaData = (Boolean) this.getView().getModel().getValue("isdelsvnmetadata");
        if (isDelSVNMetaData != null && isDelSVNMetaData) {
            // The identifying params are copied from this dialog's own show parameter, so whoever
            // opens this dialog must supply them.
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("unit_test_svn_login");
            parameter.setCustomParam("type", "dataset");
            parameter.setCustomParam(NUMBER_NAME, formShowParameter.getCustomParam(NUMBER_NAME));
            parameter.setCustomParam("mapids", formShowParameter.getCustomParam("mapids"));
            parameter.setCustomParam("deletePageFlag", Boolean.TRUE);
            parameter.setCustomParam("issave", Boolean.TRUE);
            parameter.setCustomParam("number", formShowParameter.getCustomParam("number"));
            parameter.setCustomParam("preffix", formShowParameter.getCustomParam("preffix"));
            parameter.setCustomParam("suffix", formShowParameter.getCustomParam("suffix"));
            // This action id must match the one checked in closedCallBack.
            parameter.setCloseCallBack(new CloseCallBack(this, "UnitTestCaseAndSvnFileDeleteCallBack"));
            this.getView().showForm(parameter);
        } else {
            // On this path the parent receives the literal "ok"; after the login form it receives
            // the "success" value instead.
            this.getView().returnDataToParent("ok");
            this.getView().close();
        }
    }

}
