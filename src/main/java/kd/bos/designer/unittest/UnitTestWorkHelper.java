/*
 * Opens modal dialogs for checking in or deleting unit-test records and looks up per-app test
 * settings. The three action methods share one pattern: query the selected ids, group them by
 * business app into a map keyed by app id, then pass that map and form-specific parameters to a
 * modal form. Each grouped entry holds the app id, app number and a JSONArray of record ids. The
 * two lookups read a single ut_app_set record by app id, one optionally also filtering by git
 * user.
 */
package kd.bos.designer.unittest;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.util.DevportalCommonUtil;

public class UnitTestWorkHelper {
    private static final String APP_ID = "appid";
    private static final String APP_NUMBER = "appnumber";
    private static final String NUMBER = "number";
    private static final String MAP_IDS = "mapids";
    private static final String FORM_NUMBER = "ide_unit_test_detail";

    /**
     * Shows the check-in login form for the selected test cases. For example, cases 1 and 3 in app
     * A and case 2 in app B give mapids {A: {appid A, appnumber of A, ids [1,3]}, B: {appid B,
     * appnumber of B, ids [2]}}.
     */
    public static void doCheckIn(AbstractFormPlugin plugin,JSONArray caseIds){
        ORM orm = ORM.create();
        QFilter[] filter = new QFilter[1];
        filter[0] = new QFilter( "id", "in", caseIds );
        String selectFields = "id,bizappid,bizappid.number";
        Map<String, Map<String,Object>> mapIds = new HashMap<>();
        DynamicObjectCollection itemCollection = orm.query(FORM_NUMBER,
                selectFields, filter);
        for (DynamicObject item : itemCollection) {
            String appId = item.getString("bizappid.id");
            String caseId = item.getString("id");
            String appNumber = item.getString("bizappid.number");
            // Cases with no business app are skipped, so they never reach the dialog.
            if (StringUtils.isBlank(appId)) {
                continue;
            }
            // The first case seen for an app creates its entry; later cases from the same app only
            // append their id to it.
            Map<String,Object> mapItem = mapIds.get( appId );
            if (mapItem == null) {
                mapItem = new HashMap<>();
                JSONArray itemIds = new JSONArray();
                mapItem.put(APP_ID,appId);
                mapItem.put(APP_NUMBER,appNumber);
                mapItem.put("ids",itemIds );
                mapIds.put(appId,mapItem);
                mapItem = mapIds.get( appId );
            }
                ((JSONArray )mapItem.get("ids")).add( caseId );

        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("unit_test_svn_login");
        // These custom parameters are read by the opened form; "issave" is true and
        // "deletePageFlag" is false for both check-in methods.
        parameter.setCustomParam("type", "dataset");
        parameter.setCustomParam(NUMBER,FORM_NUMBER );
        parameter.setCustomParam(MAP_IDS, mapIds);
        parameter.setCustomParam("deletePageFlag", false);
        parameter.setCustomParam("issave", true);
        plugin.getView().showForm(parameter);
    }

    /**
     * Shows a delete confirmation dialog and registers a close callback on the calling plugin. The
     * grouping is the same as in doCheckIn.
     */
    public static void doDelete(AbstractFormPlugin plugin,JSONArray caseIds){
        // Caches the full selection as JSON before grouping, so cases without an app are kept here
        // even though the map below leaves them out.
        plugin.getPageCache().put("ids",caseIds.toJSONString());
        ORM orm = ORM.create();
        QFilter[] filter = new QFilter[1];
        filter[0] = new QFilter( "id", "in", caseIds );
        String selectFields = "id,bizappid,bizappid.number";
        Map<String, Map<String,Object>> mapIds = new HashMap<>();
        DynamicObjectCollection itemCollection = orm.query(FORM_NUMBER,
                selectFields, filter);
        for (DynamicObject item : itemCollection) {
            String appId = item.getString("bizappid.id");
            String caseId = item.getString("id");
            String appNumber = item.getString("bizappid.number");
            if (StringUtils.isBlank(appId)) {
                continue;
            }
            Map<String,Object> mapItem = mapIds.get( appId );
            if (mapItem == null) {
                mapItem = new HashMap<>();
                JSONArray itemIds = new JSONArray();
                mapItem.put(APP_ID,appId);
                mapItem.put(APP_NUMBER,appNumber);
                mapItem.put("ids",itemIds );
                mapIds.put(appId,mapItem);
                mapItem = mapIds.get( appId );
            }
                ((JSONArray )mapItem.get("ids")).add( caseId );

        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("unit_test_delete_confirm");
        parameter.setCaption( ResManager.loadKDString("单元测试用例删除确认对话框","UnitTestWorkHelper_0","bos-unittest", new Object[0]));
        parameter.setCustomParam("message", ResManager.loadKDString("确认要删除所选中的单元测试用例吗？","UnitTestWorkHelper_1","bos-unittest",new Object[0]));
        parameter.setCustomParam(NUMBER,FORM_NUMBER);
        parameter.setCustomParam(MAP_IDS,mapIds);
        // Tells the dialog which field holds the case number and which holds the app.
        parameter.setCustomParam("numbername","txt_number");
        parameter.setCustomParam("appname","bizappid");
        // The plugin receives the dialog result through the callback action
        // "deleteUnitTestCaseCloseCallBack".
        parameter.setCloseCallBack(new CloseCallBack(plugin, "deleteUnitTestCaseCloseCallBack"));
        plugin.getView().showForm(parameter);
    }

    /**
     * Works like doCheckIn but on any form given by formNumber. Records are grouped by an "appid"
     * field instead of "bizappid".
     */
    public static void doUTAppSetCheckIn(AbstractFormPlugin plugin,JSONArray ids,String formNumber){
        ORM orm = ORM.create();
        QFilter[] filter = new QFilter[1];
        filter[0] = new QFilter( "id", "in", ids );
        String selectFields = "id,appid,appid.number";
        Map<String, Map<String,Object>> mapIds = new HashMap<>();
        DynamicObjectCollection itemCollection = orm.query(formNumber,
                selectFields, filter);
        for (DynamicObject item : itemCollection) {
            String appId = item.getString("appid.id");
            String id = item.getString("id");
            String appNumber = item.getString("appid.number");
            if (StringUtils.isBlank(appId)) {
                continue;
            }
            Map<String,Object> mapItem = mapIds.get( appId );
            if (mapItem == null) {
                mapItem = new HashMap<>();
                JSONArray itemIds = new JSONArray();
                mapItem.put(APP_ID,appId);
                mapItem.put(APP_NUMBER,appNumber);
                mapItem.put("ids",itemIds );
                mapIds.put(appId,mapItem);
                mapItem = mapIds.get( appId );
            }
            ((JSONArray )mapItem.get("ids")).add( id );

        }
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("unit_test_svn_login");
            parameter.setCustomParam("type", "dataset");
        parameter.setCustomParam(NUMBER,formNumber);
        parameter.setCustomParam(MAP_IDS,mapIds);
            parameter.setCustomParam("deletePageFlag",false);
            parameter.setCustomParam("issave",true);
            // The prefix, suffix and operator class name are passed only by this method, not by
            // doCheckIn.
            parameter.setCustomParam("preffix","ut_");
            parameter.setCustomParam("suffix","_setting.SQL");
            parameter.setCustomParam("classname","kd.bos.designer.baserecordset.UtAppSetDataSetOperator");
            plugin.getView().showForm(parameter);
    }

    /**
     * Returns the responser of the app's ut_app_set record. If no record matches, it returns an
     * empty string, never null.
     */
    public static String getAppSetResponser(String appid){
        String responser = "";
        ORM orm = ORM.create();
        QFilter filter = new QFilter( "appid", "=", appid );
        QFilter[] filters = {filter};
        // queryOne yields one record, so if several records share the app id, only one responser
        // is returned.
        DynamicObject item = orm.queryOne("ut_app_set",filters);
        if(null != item){
            responser = item.getString("responser");
        }

        return responser;
    }

    /**
     * Looks up an app's ut_app_set record, also filtering on gitusername. The record from queryOne
     * is returned with no null check.
     */
    public static DynamicObject getAppSetInfo(String appid,String gitUserName){
        ORM orm = ORM.create();
        QFilter filter = new QFilter( "appid", "=", appid );
        QFilter[] filters = {filter};
        // The user's own gitusername is matched only when a name is given and git multi-parallel
        // mode is on; otherwise the filter matches a single space character.
        if(!StringUtils.isBlank(gitUserName) && DevportalCommonUtil.isGitMultiParallel()){
            QFilter userFilter = new QFilter("gitusername","=",gitUserName);
            // ArrayUtils.add returns a new array, so filters must be reassigned to keep the added
            // user filter.
            filters = ArrayUtils.add(filters,userFilter);

        }else{
            QFilter userFilter = new QFilter("gitusername","=",' ');
            filters = ArrayUtils.add(filters,userFilter);
        }
        return orm.queryOne("ut_app_set",filters);
    }
}
