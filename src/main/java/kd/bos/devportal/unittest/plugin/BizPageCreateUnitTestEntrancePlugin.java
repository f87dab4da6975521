/*
 * Entrance dialog that lets the user choose between two ways of adding a unit test. Clicking the
 * case image or label opens the ide_unit_test_detail bill in add-new mode. Clicking the script
 * image or label opens the bos_unittest_httppagenew form. Both child forms are modal and receive
 * an appinfo map built from this view's bizappid and bizunitid custom params. Whichever child
 * closes, closedCallBack closes this dialog as well, and only the script path can pass return data
 * on to this dialog's own parent.
 */
package kd.bos.devportal.unittest.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BizPageCreateUnitTestEntrancePlugin extends AbstractFormPlugin implements ClickListener{
	@Override
    public void initialize() {
		// These keys must match the lower-cased keys tested in click; a control left off this list
		// never raises a click here.
		this.addClickListeners(new String[] { "imagecase", "labelcase", "imagescript", "labelscript"});
    }

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		// The key is lower-cased before matching, so each image/label pair maps to the same
		// action. Any other key falls to default and does nothing.
		switch (c.getKey().toLowerCase()) {
			case "imagecase":
			case "labelcase":
				this.addCase();
				break;
			case "imagescript":
			case "labelscript":
				this.addHttpCase();
				break;
            default:break;
			}
	}
	@Override
    public void closedCallBack(ClosedCallBackEvent e){
        // Action ids pair with the CloseCallBack set in addHttpCase and addCase. For the script
        // form, returned data goes up only when its success value prints as "true" (Boolean.TRUE
        // does). Either way this dialog then closes, so the user does not land back on the
        // entrance.
        if ("entranceWindowClose".equals(e.getActionId())) {
            if(e.getReturnData()!=null) {
                Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
                if ("true".equals(returnData.get("success").toString())) {
                    this.getView().returnDataToParent(returnData);
                }
            }
            this.getView().close();
        } else if ("addNewUnitTestCloseCallBack".equals(e.getActionId())) {
           // The bill form's return data is not read here, so nothing is passed to the parent on
           // this path.
           this.getView().close();
        }
    }

    /**
     * 新增测试用例
     */
    private void addCase(){
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ide_unit_test_detail");
        String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
        String bizUnitId = (String)this.getView().getFormShowParameter().getCustomParam("bizunitid");
        parameter.setCaption(ResManager.loadKDString("新增测试用例", "BizPageCreateUnitTestEntrancePlugin_0", "bos-devportal-plugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_unit_test_detail");
        parameter.setStatus(OperationStatus.ADDNEW);

        // The child form receives the ids under appid and unitid inside one appinfo map, not under
        // the bizappid/bizunitid names this view was given.
        Map<String, String> info = new HashMap();
        info.put("appid", bizAppId);
        info.put("unitid", bizUnitId);
        parameter.setCustomParam("appinfo", info);
        parameter.setCloseCallBack(new CloseCallBack(this, "addNewUnitTestCloseCallBack"));
        this.getView().showForm(parameter);
    }

    /**
     * 新增jmx脚本测试用例
     */
    private void addHttpCase() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_unittest_httppagenew");
        String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
        String bizUnitId = (String)this.getView().getFormShowParameter().getCustomParam("bizunitid");
        Map<String, String> info = new HashMap();
        info.put("appid", bizAppId);
        info.put("unitid", bizUnitId);
        parameter.setCustomParam("appinfo", info);

        parameter.setCaption(ResManager.loadKDString("新建jmx用例", "BizPageCreateUnitTestEntrancePlugin_1", "bos-devportal-plugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        // The entranceWindowClose id is what routes the result of this form through the forwarding
        // branch of closedCallBack.
        CloseCallBack callBack = new CloseCallBack(this, "entranceWindowClose");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }
}
