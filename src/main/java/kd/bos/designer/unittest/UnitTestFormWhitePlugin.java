/*
 * Runs on a single whitelist entry form. After binding, it presets "appid" from the "appinfo" map
 * that the tree list passes when a new bill is opened, then locks that field. When "number"
 * changes, it reads the metadata database to find the object's app. It writes that app into
 * "appid" when the field is blank or when the parent list has no current node or the root
 * selected. Otherwise it keeps the app taken from the selected tree node.
 */
package kd.bos.designer.unittest;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;

public class UnitTestFormWhitePlugin extends AbstractFormPlugin implements ItemClickListener, ClickListener, IConfirmCallBack{
    public  static final String KEY_FORM_OBJECT = "number";
    public  static final String KEY_APP = "appid";
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initApp();
    }
    
    private void initApp() {
        // The map is only present when the parent tree list set it for a "func" or "sunit" node.
        // Without it, appid stays as bound but is still locked.
        Map<String, String> appAndUnitId = (Map<String, String>)this.getView().getFormShowParameter().getCustomParam("appinfo");
        if(appAndUnitId != null) {
            this.getModel().setValue(KEY_APP, appAndUnitId.get("appid"));
        }
        // appid不可编辑
        this.getView().setEnable(Boolean.FALSE, new String[]{KEY_APP});
    }
    
    @Override
    public void initialize() {
        // 绑定监听 
        this.addClickListeners(KEY_FORM_OBJECT);
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if(e.getProperty().getName().equals(KEY_FORM_OBJECT)) {
            // The value under "number_Id" is the key passed to getAppInfo and written back into
            // "number" afterwards.
            String number = this.getModel().getValue(KEY_FORM_OBJECT + "_Id").toString();
            Map<String, Object> mapAppInfo = this.getAppInfo(number);
            // 应用为空时按业务对象所属应用设置
            if (StringUtils.isBlank(this.getModel().getValue(KEY_APP))) {
                this.getModel().setValue(KEY_APP, mapAppInfo.get("appid"));
            } else {
                // 处理规则：在顶层已经选择了节点，就不要修改了
                String currentNodeId = (String)((ListView)this.getView().getParentView()).getTreeListView().getTreeModel().getCurrentNodeId();
                // Example: with func node F under app A current, appid keeps A even if the chosen
                // object belongs to another app. With no current node or the root node, the
                // looked-up app replaces it.
                if (currentNodeId == null || (currentNodeId != null && currentNodeId.equals(UnitTestFormWhiteTreeListPlugin.ROOT_NODE_ID))) {
                    this.getModel().setValue(KEY_APP, mapAppInfo.get("appid"));
                }
            }
            this.getModel().setValue(KEY_FORM_OBJECT, number);
            return;
        }
    }
    
    private Map<String, Object> getAppInfo(final String number) {
        final SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FNUMBER", Types.VARCHAR, number);
        final String sql = "select a.fbizappid,fbizunitid,b.fmodeltype from t_meta_bizunitrelform a LEFT JOIN t_meta_formdesign b on a.fformid = b.fid where b.fnumber = ?";
        try {
            return DB.query(DBRoute.meta, sql, params, new ResultSetHandler<Map<String, Object>>() {
                @Override
                public Map<String, Object> handle(final ResultSet rs) throws SQLException {
                    final Map<String, Object> map = new HashMap<String, Object>();
                    // Only the first row is read. When the number has no match, the map is empty,
                    // so the caller's get("appid") returns null.
                    if (rs.next()) {
                        map.put("appid", rs.getObject(1));
                        map.put("unitid", rs.getObject(2));
                        map.put("modeltype", rs.getObject(3));
                    }
                    return map;
                }
            });
        }
        catch (Exception e) {
            // Any failure is rethrown as a KDException with the SQL error code. Its message
            // carries the original error text and the SQL statement.
            final String msg = String.format("error:%s;  sql:%s", e.getMessage(), sql);
            throw new KDException(e, BosErrorCode.sQL, new Object[] { msg });
        }
    }
}
