/*
 * Handles the toolbar of the unit-test whitelist list. "lstcheckin" collects the selected primary
 * keys and opens a modal check-in form keyed by the app of the selected records. "lstdel" opens a
 * confirm dialog after storing the selected ids in the page cache. closedCallBack is the shared
 * return point. The delete callback reads the cached ids back, deletes the matching
 * "ut_report_form_white_list" rows through ORM and refreshes the list. The export and import
 * callbacks run AbstractDataSetOperater against the list's bill form and report its JSON result.
 */
package kd.bos.designer.unittest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.baserecordset.exportandimport.BaseDataSetDao;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.baserecordset.AbstractDataSetOperater;
import kd.bos.designer.baserecordset.IDataSetOperater;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class UnitTestFormWhiteListPlugin extends AbstractFormPlugin implements ItemClickListener {
	
	private static final String NUMBER = "number";
	private static final String NUMBER_NAME = "numbername";
	/**
	 * PREF_FIX and SUF_FIX name the params that always carry the fixed "ut_" prefix and
	 * WHITE_NAME_PRE_INS_SQL suffix to each opened form.
	 */
	private static final String PREF_FIX = "preffix";
	private static final String SUF_FIX = "suffix";
	private static final String WHITE_NAME_PRE_INS_SQL = "_white_name_pre_ins.SQL";
	/**
	 * Result keys that closedCallBack reads from the JSON returned by export and import.
	 */
	private static final String ERROR = "error";
	private static final String NOTIFICATION = "notification";

	@Override
    public void initialize() {
        // 绑定监听 
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Super runs first; only the two keys below get extra handling, and other keys fall
        // through to the default.
        super.itemClick(evt);
        String key = evt.getItemKey(); 
        switch (key) {
            case "lstcheckin":
            	checkIn();
                break;
            case "lstdel":
            	deleteUnitTestConfirm();
                break;
            default:
                break;
        }
    }
    
    private void checkInDataSet() {
    	
    	// Unlike checkIn, this takes the app from the list's bill form id rather than from
    	// selected rows, and it passes no "mapids".
    	String number = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
		String bizAppId = BaseDataSetDao.getBizAppIdByFormId(number);
		
		FormShowParameter parameter = new FormShowParameter();
	    parameter.getOpenStyle().setShowType(ShowType.Modal);
	    parameter.setFormId("bos_devportal_svn_login");
	    parameter.setCustomParam("type", "dataset");
	    parameter.setCustomParam(NUMBER, number);
	    parameter.setCustomParam(NUMBER_NAME, NUMBER);
	    parameter.setCustomParam("bizappid", bizAppId);
	    parameter.setCustomParam(PREF_FIX, "ut_");
	    parameter.setCustomParam(SUF_FIX, WHITE_NAME_PRE_INS_SQL);
	    parameter.setCustomParam("deletePageFlag", Boolean.FALSE);
	    parameter.setCustomParam("issave", Boolean.TRUE);
	    this.getView().showForm(parameter);
    }
    
    private void checkIn() {
        IListView iListView = (IListView)this.getView();
        ListSelectedRowCollection rows = iListView.getSelectedRows();
       
        // A null or empty selection shows a tip and stops before any query or form is opened.
        if (rows == null || rows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未选中任何记录~", "UnitTestFormWhiteListPlugin_0", "bos-unittest"));
            return;
        }
        String number = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();

		List<Long> ids = new ArrayList<>();
		for (ListSelectedRow listSelectedRow : rows) {
			// Each key is kept as a Long for the query. A non-numeric key would make Long.valueOf
			// throw NumberFormatException.
			String caseId = listSelectedRow.getPrimaryKeyValue().toString();
			ids.add(Long.valueOf(caseId));
		}
		
		ORM orm = ORM.create();
		QFilter[] filter = new QFilter[]{
		        new QFilter("id", "in", ids),
        }; 
		// queryOne returns a single record, and its "appid" reference supplies the app for the
		// bizappid and numbername params. mapids below files each id under its own record's app.
		DynamicObject dynamicObject = orm.queryOne(number, filter);
        DynamicObject dyBizApp = (DynamicObject) dynamicObject.get("appid");
		String bizAppId = dyBizApp.getString("id");
		String bizAppName = dyBizApp.getString("name");
		FormShowParameter parameter = new FormShowParameter();
	    parameter.getOpenStyle().setShowType(ShowType.Modal);
	    parameter.setFormId("unit_test_svn_login");
	    
	    parameter.setCustomParam("type", "dataset");
	    parameter.setCustomParam(NUMBER, number);
	    parameter.setCustomParam(NUMBER_NAME, bizAppName);
	    parameter.setCustomParam("bizappid", bizAppId);
	    // mapids is keyed by app id. Example: ids 1 and 2 of app X and id 3 of app Y give {X:
	    // {appid: X, appnumber: X's number, ids: ["1","2"]}, Y: {appid: Y, ..., ids: ["3"]}}.
	    parameter.setCustomParam("mapids", mapIdsByApp(number, filter));
	    parameter.setCustomParam(PREF_FIX, "ut_");
	    parameter.setCustomParam(SUF_FIX, WHITE_NAME_PRE_INS_SQL);
	    parameter.setCustomParam("deletePageFlag", Boolean.FALSE);
	    parameter.setCustomParam("issave", Boolean.TRUE);
	    this.getView().showForm(parameter);
    }
    
    private void deleteUnitTestConfirm() {
        IListView iListView = (IListView)this.getView();
        ListSelectedRowCollection rows = iListView.getSelectedRows();
       
        if (rows == null || rows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未选中任何测试用例~", "UnitTestFormWhiteListPlugin_1", "bos-unittest"));
            return;
        }
        JSONArray ids = new JSONArray();
        for (ListSelectedRow listSelectedRow : rows) {
            ids.add(listSelectedRow.getPrimaryKeyValue().toString());
        }
        
        // The ids go into the page cache as well as the dialog param, because the close callback
        // reads them from the cache and not from the dialog's return data.
        this.getPageCache().put("ids", ids.toJSONString());
		FormShowParameter parameter = new FormShowParameter();
	    parameter.getOpenStyle().setShowType(ShowType.Modal);
	    parameter.setFormId("unit_test_delete_confirm");
	    parameter.setCaption(ResManager.loadKDString("单元测试用例删除确认对话框", "UnitTestFormWhiteListPlugin_2", "bos-unittest"));
	    parameter.setCustomParam("message", ResManager.loadKDString("确认要删除所选中的单元测试用例吗？", "UnitTestFormWhiteListPlugin_3", "bos-unittest"));
	    parameter.setCustomParam("ids", ids.toJSONString());
	    parameter.setCustomParam(PREF_FIX, "ut_");
	    parameter.setCustomParam(SUF_FIX, WHITE_NAME_PRE_INS_SQL);
	    String number = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
	    parameter.setCustomParam(NUMBER, number);
	    parameter.setCustomParam(NUMBER_NAME, NUMBER);
	    parameter.setCustomParam("appname", "appid");
	    // The files are deleted per app, as the check-in files them: each id under the app of its
	    // own record.
	    parameter.setCustomParam("mapids", mapIdsByApp(number, new QFilter[]{new QFilter("id", "in", ids)}));
	    // This action id must match the "deleteUnitTestCaseCloseCallBack" branch in
	    // closedCallBack, or the delete never runs.
	    parameter.setCloseCallBack(new CloseCallBack(this, "deleteUnitTestCaseCloseCallBack"));
	    this.getView().showForm(parameter);
    }
    
    private static Map<String, Map<String, Object>> mapIdsByApp(String number, QFilter[] filter) {
	    Map<String, Map<String, Object>> mapIds = new HashMap<>(8);
	    for (DynamicObject record : ORM.create().query(number, filter)) {
	        DynamicObject dyApp = (DynamicObject) record.get("appid");
	        Map<String, Object> mapItem = mapIds.computeIfAbsent(dyApp.getString("id"), k -> new HashMap<>(8));
	        mapItem.put("appid", dyApp.getString("id"));
	        mapItem.put("appnumber", dyApp.getString("number"));
	        ((JSONArray) mapItem.computeIfAbsent("ids", k -> new JSONArray())).add(record.getPkValue().toString());
	    }
	    return mapIds;
    }
    
    private void deleteUnitTestCase(String sIds) {
		JSONArray ids = JSONArray.parseArray(sIds);
		ORM orm = ORM.create();
		QFilter[] filter = new QFilter[]{
		        new QFilter("id", "in", ids),
        }; 
		// The delete always targets "ut_report_form_white_list", whatever bill form id the list
		// was opened with. The list control is then refreshed so the removed rows disappear.
		orm.delete("ut_report_form_white_list", filter);
		this.getView().updateView("billlistap");
		this.getView().showSuccessNotification(ResManager.loadKDString("单元测试用例删除成功！", "UnitTestFormWhiteListPlugin_4", "bos-unittest"));
    }

	@Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The export and import branches share one pattern. A non-null return data is treated as a
        // file path, and an "error" key stops with an error notification. A "notification" key is
        // shown as-is; otherwise a success message is shown.
        if("exportCallBack".equals(e.getActionId()) && e.getReturnData() != null) {
            final Object expPath = e.getReturnData();
            final String number = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
            IDataSetOperater dbOperator = new AbstractDataSetOperater(number);
            JSONObject jsonRet = dbOperator.expBaseData(expPath.toString());
            
            if (jsonRet.get(ERROR) != null) {
                this.getView().showErrorNotification(jsonRet.get(ERROR).toString());
                return;
            }
            if (jsonRet.get(NOTIFICATION) != null) {
                this.getView().showMessage(jsonRet.get(NOTIFICATION).toString());
            } else {
                // On export success, the "flist" entry of the result is appended after a line
                // break.
                this.getView().showMessage(ResManager.loadKDString("导出数据集成功", "UnitTestFormWhiteListPlugin_5", "bos-unittest") + "\r\n" + 
                        jsonRet.get("flist"));
            }
            
        } else if("importCallBack".equals(e.getActionId()) && e.getReturnData() != null) {
            final Object impPath = e.getReturnData();
            final String number = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
            IDataSetOperater dbOperator = new AbstractDataSetOperater(number);
            JSONObject jsonRet = dbOperator.impBaseData(number, impPath.toString());
            
            if (jsonRet.get(ERROR) != null) {
                this.getView().showErrorNotification(jsonRet.get(ERROR).toString());
                return;
            }
            if (jsonRet.get(NOTIFICATION) != null) {
                this.getView().showMessage(jsonRet.get(NOTIFICATION).toString());
            } else {
                this.getView().showMessage(ResManager.loadKDString("导入数据集成功", "UnitTestFormWhiteListPlugin_6", "bos-unittest"));
                BillList list = (BillList)this.getView().getControl("billlistap");
                // Only a successful import refreshes the list; the error and notification paths
                // leave it as it was.
                list.refresh();
            }
            
        } else if("deleteUnitTestCaseCloseCallBack".equals(e.getActionId()) && e.getReturnData() != null) {
        	// The delete runs only when the dialog returns non-null data. The cache entry is
        	// removed before deleting, so a later callback cannot reuse these ids.
        	String ids = this.getPageCache().get("ids");
        	this.getPageCache().remove("ids");
        	deleteUnitTestCase(ids);
        }
    }  
}
