/*
 * Edits case parameters in a dialog. On load, name/value pairs from the caller's "params" custom
 * param fill an entry grid, and the start parameter goes into a text field. When the OK button is
 * clicked, the same nested map shape is rebuilt from the grid and the field, returned to the
 * parent view, and the dialog closes. The map has two keys: casepluginparam, which maps names to
 * values, and caseformparam, whose caseformparamstart entry holds the start parameter.
 */
package kd.bos.designer.unittest;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DefineParamsListPlugin extends AbstractFormPlugin {
    public static final String ENTRY_PARAMS = "entryentity";
    public static final String PARAM_NAME = "paramname";
    public static final String PARAM_VALUE = "paramvalue";

    /**
     * These are keys of the map exchanged with the parent view; afterCreateNewData reads them and
     * close writes them, so both sides must use the same names.
     */
    public static final String CASE_PLUGIN_PARAM_NAME = "casepluginparam";
    public static final String CASE_FORM_PARAM_NAME = "caseformparam";
    public static final String CASE_FORM_PARAM_START_NAME = "caseformparamstart";
    public static final String FIELD_START_PARAM_NAME = "txtformparam";

    @Override
    public void initialize() {
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        if ("btnok".equalsIgnoreCase(c.getKey())) {
            // 关闭,传值
            close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> mapParams = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParams().get("params");
        // Without a params entry the grid and the start field stay empty.
        if (mapParams == null) {
            return;
        }
        Map<String, Object> mapCasePluginParams = (Map<String, Object>) mapParams.get(CASE_PLUGIN_PARAM_NAME);
        if (mapCasePluginParams != null && !mapCasePluginParams.keySet().isEmpty()) {
            // All rows are created in one batch up front, so each map entry can be written by
            // position: {a=1, b=2} puts a/1 in row 0 and b/2 in row 1, in the map's iteration
            // order.
            this.getModel().batchCreateNewEntryRow(ENTRY_PARAMS, mapCasePluginParams.size());
            int index = 0;
            for (Map.Entry<String, Object> kv : mapCasePluginParams.entrySet()) {
                this.getModel().setValue(PARAM_NAME, kv.getKey(), index);
                this.getModel().setValue(PARAM_VALUE, kv.getValue(), index);
                index++;
            }
        }
        // 启动item的参数
        Map<String, Object> mapCaseFormParams = (Map<String, Object>) mapParams.get(CASE_FORM_PARAM_NAME);
        if (mapCaseFormParams != null) {
            // The stored start parameter is shown as its toString text, and close parses that text
            // back as JSON into a map.
            String formStartParam = mapCaseFormParams.get(CASE_FORM_PARAM_START_NAME).toString();
            this.getModel().setValue(FIELD_START_PARAM_NAME, formStartParam);
        }
    }

    private void close() {
        DynamicObjectCollection dyc = this.getModel().getEntryEntity(ENTRY_PARAMS);
        Map<String, Object> map = new HashMap<String, Object>(16);
        Map<String, Object> mapCasePlugin = new HashMap<String, Object>(dyc.size());
        for (DynamicObject dyItem : dyc) {
            // Rows with both name and value blank are dropped; a row with only one of them is
            // kept, and a repeated name keeps the value of the last such row.
            if (StringUtils.isBlank(dyItem.get(PARAM_NAME)) && StringUtils.isBlank(dyItem.get(PARAM_VALUE))) {
                continue;
            }
            mapCasePlugin.put((String) dyItem.get(PARAM_NAME), dyItem.get(PARAM_VALUE));
        }
        map.put(CASE_PLUGIN_PARAM_NAME, mapCasePlugin);
        // 启动item的参数
        Map<String, Object> mapFormParam = new HashMap<String, Object>();
        Map<String, Object> mapStartParam = new HashMap<String, Object>();
        Object startParamValue = this.getModel().getValue(FIELD_START_PARAM_NAME);
        // An empty field yields an empty start-parameter map rather than none; any other text is
        // parsed as JSON into a map.
        if (startParamValue != null && !ObjectUtils.isEmpty(startParamValue)) {
            mapStartParam = (Map<String, Object>) SerializationUtils.fromJsonString(startParamValue.toString(), Map.class);
        }
        mapFormParam.put(CASE_FORM_PARAM_START_NAME, mapStartParam);
        // 不处理其他item参数
        map.put(CASE_FORM_PARAM_NAME, mapFormParam);
        // The result is handed to the parent before the view is closed.
        this.getView().returnDataToParent(map);
        this.getView().close();
    }
}
