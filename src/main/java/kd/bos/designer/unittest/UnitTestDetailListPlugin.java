/*
 * Drives a unit test case list: toolbar clicks go through itemClick to check-in, export, delete,
 * result history, level setup and execution. Execution joins the selected cases' numbers into a
 * comma string and dispatches a realtime job through JobForm. The job form's close callback,
 * "taskcloseback", reaches taskCallBack, which appends one row per case result to the execaselist
 * entry grid. The page cache carries state between requests: IS_SHOW_EXEC_LIST keeps the result
 * panel's visibility, and "ids" holds selected case ids from opening a dialog until its close
 * callback. closedCallBack routes every dialog result by action id and skips any that returned
 * null.
 */
package kd.bos.designer.unittest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.baserecordset.AbstractDataSetOperater;
import kd.bos.designer.baserecordset.IDataSetOperater;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

/**
 * 单元测试用例列表
 */
public class UnitTestDetailListPlugin extends AbstractFormPlugin implements ItemClickListener, RowClickEventListener, HyperLinkClickListener {
    /**
     * Key of the entry grid that receives per-case execution results; it is also the source of the
     * hyperlink clicks handled in hyperLinkClick.
     */
    private static final String EXEC_CASES_LIST_NAME = "execaselist";
    private static final String KEY_JOBDISPATCH = "btnjobdispatch";
    /**
     * Action id handled by handleSetupTagCloseCallback, which expects the closed form to return a
     * ListSelectedRowCollection of tags.
     */
    private static final String SETUP_TAG_CLOSE_CALLBACK = "setup_tag_close_callback";
    private static final String SETUP_LEVEL_CLOSE_CALLBACK = "setup_level_close_callback";
    /**
     * Page cache key for the result panel state: "1" means shown, "0" means hidden.
     */
    private static final String IS_SHOW_EXEC_LIST = "isShowExecList";
    private static final String FLEX_EXE_CASE_LIST = "flex_execaselist";
    /**
     * Default text for the no-selection tip; it is always paired with the resource key
     * UNIT_TEST_DETAIL_LIST_PLUGIN_6.
     */
    private static final String DESCRIPTION = "未选中任何测试用例~";
    private static final String UNIT_TEST_DETAIL_LIST_PLUGIN_6 = "UnitTestDetailListPlugin_6";
    private static final String ERROR = "error";
    private static final String BILL_LIST_AP = "billlistap";
    private static final String CASE_STATUS = "casestatus";

    @Override
    public void initialize() {
        this.addItemClickListeners("toolbarap");
        this.addClickListeners(KEY_JOBDISPATCH);
        // The execution grid is optional: when getControl returns null, the hyperlink listener,
        // the hide and clear buttons and the panel visibility are all left alone.
        Control exec = this.getControl(EXEC_CASES_LIST_NAME);
        if (exec != null) {
            this.addClickListeners(EXEC_CASES_LIST_NAME);
            ((EntryGrid) this.getView().getControl(EXEC_CASES_LIST_NAME)).addHyperClickListener(this);
            this.addClickListeners("btn_hide", "btn_clear");
            // Visibility is read back from the page cache. Only the exact value "1" shows the
            // panel, so a missing or blank entry hides it.
            String isShowExecList = this.getPageCache().get(IS_SHOW_EXEC_LIST);
            if (StringUtils.isNotBlank(isShowExecList) && "1".equals(isShowExecList)) {
                this.getView().setVisible(Boolean.TRUE, FLEX_EXE_CASE_LIST);
            } else {
                this.getView().setVisible(Boolean.FALSE, FLEX_EXE_CASE_LIST);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Hides the standard new, edit and delete buttons once data is bound; deletion goes
        // through the toolbar's btn_delete path instead.
        this.getView().setVisible(Boolean.FALSE, "btnnew", "btnedit", "btndel");
        super.afterBindData(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Unknown item keys fall to default and do nothing, so new toolbar items need a case here.
        String key = evt.getItemKey();
        switch (key) {
            case "btn_checkin":
                checkIn();
                break;
            case "btn_export":
                exportDataSet();
                break;
            case "btn_delete":
                deleteUnitTestConfirm();
                break;
            case "btn_history":
                getHistoryResult();
                break;
            case "btn_execute":
                startExecuteTestCase();
                break;
            case "btn_level":
                setupLevel();
                break;
            default:
                break;
        }
    }

    /**
     * The selected ids are stored under "ids" before the modal opens, because
     * handleSetupLevelCloseCallback runs in a later request and reads them back from the cache.
     * With no selection it returns quietly, since getSelectedRowIds has already shown the tip.
     */
    private void setupLevel() {
        JSONArray ids = getSelectedRowIds();
        if (ids == null) {
            return;
        }
        this.getPageCache().put("ids", ids.toJSONString());
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ut_batch_setup_case_level");
        parameter.setCloseCallBack(new CloseCallBack(this, SETUP_LEVEL_CLOSE_CALLBACK));
        this.getView().showForm(parameter);
    }

    @Override
    public void click(EventObject evt) {
        // btn_hide both hides the panel and records "0" so later requests keep it hidden;
        // btn_clear only empties the grid and leaves visibility unchanged.
        Control c = (Control) evt.getSource();
        if ("btn_hide".equalsIgnoreCase(c.getKey())) {
            this.getView().setVisible(Boolean.FALSE, FLEX_EXE_CASE_LIST);
            this.getPageCache().put(IS_SHOW_EXEC_LIST, "0");

        } else if ("btn_clear".equalsIgnoreCase(c.getKey())) {
            this.getView().getModel().deleteEntryData(EXEC_CASES_LIST_NAME);

        }
    }

    /**
     * Builds a realtime job that runs as the current user and org. The case numbers go to the
     * task under "ids", in line with the tasktype value "number".
     */
    private void dispatch(String caseNumbers) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("bos");
        jobInfo.setJobType(JobType.REALTIME);
        // The user id from the request context must be numeric; Long.parseLong throws
        // NumberFormatException otherwise.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());

        jobInfo.setName("启用并发大任务执行测试用例");
        jobInfo.setTaskClassname("kd.bos.mservice.form.unittest.task.CaseRunnerTask");
        Map<String, Object> params = new HashMap<>(16);
        params.put("ids", caseNumbers);
        params.put("tasktype", "number");
        jobInfo.setParams(params);
        // This action id brings the job form's result back through closedCallBack to taskCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption("测试任务的执行");
        jobFormInfo.setCloseCallBack(closeCallBack);
        // The job may be sent to the background or stopped by the user from the progress form.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        //自定义操作
        jobFormInfo.setClickClassName("kd.bos.designer.unittest.CaseTaskClick");

        JobForm.dispatch(jobFormInfo, this.getView());
    }

    /**
     * Expects a Map whose "taskinfo" entry is a serialized TaskInfo. Only ended tasks are
     * processed; a null map, a missing or blank taskinfo, or an unfinished task leaves the grid
     * untouched. The task data is JSON with a boolean success plus either result, a JSON list of
     * case maps, or error.
     */
    @SuppressWarnings("unchecked")
    private void taskCallBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            Object taskinfoObj = result.get("taskinfo");
            if (taskinfoObj == null) {
                return;
            }

            String taskInfoStr = (String) taskinfoObj;
            if (StringUtils.isNotBlank(taskInfoStr)) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                if (taskInfo.isTaskEnd()) {
                    String data = taskInfo.getData();
                    Map<String, Object> mapData = SerializationUtils.fromJsonString(data, Map.class);
                    // The task data must contain a boolean success, because the cast unboxes it
                    // directly.
                    boolean success = (boolean) mapData.get("success");
                    if (success) {
                        String casesResult = (String) mapData.get("result");
                        List<Map<String, Object>> caseResults = SerializationUtils.fromJsonString(casesResult, List.class);
                        // New rows go after the existing ones. For example, with 2 rows already in
                        // the grid and 3 results, appendEntryRow adds rows at 2, 3 and 4, and
                        // count + i addresses them as i runs from 0 to 2.
                        int i = 0;
                        int count = this.getModel().getEntryRowCount(EXEC_CASES_LIST_NAME);
                        this.getModel().appendEntryRow(EXEC_CASES_LIST_NAME, count, caseResults.size());

                        for (Map<String, Object> caseResult : caseResults) {

                            this.getModel().setValue("casename", caseResult.get("name"), count + i);
                            // The whole case map is kept as JSON in detail so that hyperLinkClick
                            // can later show the full result for this row.
                            this.getModel().setValue("detail", SerializationUtils.toJsonString(caseResult), count + i);
                            // Each case map needs a boolean completed. An incomplete case gets the
                            // failure label; a completed one gets the all-success label only when
                            // status equals Integer 0, and any other status gets the
                            // partial-failure label.
                            boolean bCompleted = (boolean) caseResult.get("completed");

                            if (!bCompleted) {
                                this.getModel().setValue(CASE_STATUS, ResManager.loadKDString("执行失败", "UnitTestDetailListPlugin_2", "bos-unittest"), count + i);
                            } else {
                                if (caseResult.get("status").equals(0)) {
                                    this.getModel().setValue(CASE_STATUS, ResManager.loadKDString("全部成功", "UnitTestDetailListPlugin_3", "bos-unittest"), count + i);
                                } else {
                                    this.getModel().setValue(CASE_STATUS, ResManager.loadKDString("存在失败", "UnitTestDetailListPlugin_4", "bos-unittest"), count + i);
                                }
                            }
                            i++;
                        }
                    } else {
                        this.getView().showErrMessage("执行用例任务异常", (String) mapData.get(ERROR));
                    }
                }
            }

        }
    }

    /**
     * The panel is shown and "1" recorded before the selection is checked, so the panel opens even
     * when the run is refused for lack of a selection.
     */
    private void startExecuteTestCase() {
        this.getView().setVisible(Boolean.TRUE, FLEX_EXE_CASE_LIST);
        this.getPageCache().put(IS_SHOW_EXEC_LIST, "1");
        BillList list = (BillList) getView().getControl(BILL_LIST_AP);
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // Empty selection is checked twice: a null collection here and zero primary keys below,
        // both showing the same error notification.
        if (selectedRows == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有选择任何用例执行，请先选择！", "UnitTestDetailListPlugin_0", "bos-unittest"));
        } else {
            Object[] pks = selectedRows.getPrimaryKeyValues();
            if (pks.length > 0) {
                // Results from the previous run are cleared before dispatching, and the list
                // selection is cleared afterwards so the next run starts from a fresh pick.
                this.getView().getModel().deleteEntryData(EXEC_CASES_LIST_NAME);
                addSelectCasesToExecList(selectedRows);
                BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
                billList.clearSelection();
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("没有选择任何用例执行，请先选择！", "UnitTestDetailListPlugin_0", "bos-unittest"));
            }
        }
    }

    private void addSelectCasesToExecList(ListSelectedRowCollection selectedRows) {
        doExecCases(selectedRows);

    }

    /**
     * Every number is prefixed with a comma and the first character is then dropped. For example,
     * A1 and A2 give ",A1,A2" and then "A1,A2". The selection must be non-empty, which
     * startExecuteTestCase guarantees through its pks.length check, or substring(1) would throw.
     */
    private void doExecCases(ListSelectedRowCollection selectedRows) {
        StringBuilder numbers = new StringBuilder();
        for (ListSelectedRow listSelectedRow : selectedRows) {
            numbers.append(',').append(listSelectedRow.getNumber());
        }
        numbers = new StringBuilder(numbers.substring(1));
        dispatch(numbers.toString());
    }

    /**
     * Opens the result records as a bos_list view of ide_unit_test_result in a new main tab.
     */
    private void getHistoryResult() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ide_unit_test_result");
        parameter.setFormId("bos_list");
        parameter.setCaption(ResManager.loadKDString("用例执行结果记录列表", "UnitTestDetailListPlugin_5", "bos-unittest"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey("tabap");
        this.getView().showForm(parameter);
    }

    /**
     * Collects each selected row's primary key as a string and hands the array to
     * UnitTestWorkHelper; with no selection it shows a tip and stops.
     */
    private void checkIn() {
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();

        if (rows == null || rows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString(DESCRIPTION, UNIT_TEST_DETAIL_LIST_PLUGIN_6, "bos-unittest"));
            return;
        }
        JSONArray ids = new JSONArray();

        for (ListSelectedRow listSelectedRow : rows) {
            String caseid = listSelectedRow.getPrimaryKeyValue().toString();
            ids.add(caseid);
        }

        UnitTestWorkHelper.doCheckIn(this, ids);

    }

    /**
     * Each selected row becomes a map holding caseid (the primary key as a string) and casenumber,
     * which is passed on to UnitTestUtils for export.
     */
    private void exportDataSet() {
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString(DESCRIPTION, UNIT_TEST_DETAIL_LIST_PLUGIN_6, "bos-unittest"));
            return;
        }
        List<Map<String, Object>> lstMapCaseInfo = new ArrayList<>();
        for (ListSelectedRow listSelectedRow : rows) {
            Map<String, Object> mapCaseInfo = new HashMap<>(16);
            mapCaseInfo.put("caseid", listSelectedRow.getPrimaryKeyValue().toString());
            mapCaseInfo.put("casenumber", listSelectedRow.getNumber());
            lstMapCaseInfo.add(mapCaseInfo);
        }
        UnitTestUtils.exportUnitTestCallBack(lstMapCaseInfo, this.getView());
    }

    private void deleteUnitTestConfirm() {
        JSONArray ids = getSelectedRowIds();
        if (ids == null) {
            return;
        }

        UnitTestWorkHelper.doDelete(this, ids);
    }

    /**
     * Returns null instead of an empty array when nothing is selected, after showing the tip
     * itself; callers only need to return on null.
     */
    private JSONArray getSelectedRowIds() {
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();

        if (rows == null || rows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString(DESCRIPTION, UNIT_TEST_DETAIL_LIST_PLUGIN_6, "bos-unittest"));
            return null;
        }
        JSONArray ids = new JSONArray();

        for (ListSelectedRow listSelectedRow : rows) {
            String caseId = listSelectedRow.getPrimaryKeyValue().toString();
            ids.add(caseId);
        }
        return ids;
    }

    /**
     * sIds must be a JSON array string of case ids. The rows are removed from ide_unit_test_detail
     * by id, and the list is then refreshed and a success message shown.
     */
    private void deleteUnitTestCase(String sIds) {
        JSONArray ids = JSON.parseArray(sIds);
        ORM orm = ORM.create();
        QFilter[] filter = new QFilter[]{new QFilter("id", "in", ids)};
        orm.delete("ide_unit_test_detail", filter);
        this.getView().updateView(BILL_LIST_AP);
        this.getView().showSuccessNotification(ResManager.loadKDString("单元测试用例删除成功！", "UnitTestDetailListPlugin_7", "bos-unittest"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Every handler below is skipped when the closed form returned no data.
        if (e.getReturnData() == null) {
            return;
        }
        switch (e.getActionId()) {
            case "exportCallBack":
                handleExportCallBack(e);
                break;
            case "importCallBack":
                handleImportCallBack(e);
                break;
            case "deleteUnitTestCaseCloseCallBack":
                handleDeleteUnitTestCaseCloseCallBack();
                break;
            case "taskcloseback":
                taskCallBack(e.getReturnData());
                break;
            case SETUP_TAG_CLOSE_CALLBACK:
                handleSetupTagCloseCallback(e);
                break;
            case SETUP_LEVEL_CLOSE_CALLBACK:
                handleSetupLevelCloseCallback(e);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the ids that setupLevel cached, loads only id and level for those cases, and writes
     * String.valueOf of the returned data as each case's level before saving them all in a single
     * update.
     */
    private void handleSetupLevelCloseCallback(ClosedCallBackEvent e) {
        ORM orm = ORM.create();
        String selectFields = "id,level";
        JSONArray caseIds = JSON.parseArray(this.getPageCache().get("ids"));
        QFilter[] filter = new QFilter[]{new QFilter("id", "in", caseIds)};
        DynamicObjectCollection cases = orm.query("ide_unit_test_detail", selectFields, filter);
        String level = String.valueOf(e.getReturnData());
        for (DynamicObject dynamicObj : cases) {
            dynamicObj.set("level", level);
        }
        orm.update(cases);
        this.getView().updateView(BILL_LIST_AP);
    }

    private void handleSetupTagCloseCallback(ClosedCallBackEvent e) {
        // The return data is cast to a ListSelectedRowCollection, and only each tag row's primary
        // key is kept.
        ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) e.getReturnData();
        List<Object> tagPrimaryKeys = listSelectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        JSONArray caseIds = JSON.parseArray(this.getPageCache().get("ids"));
        // The cached ids are removed as soon as they are read, so a later callback cannot reuse
        // them.
        this.getPageCache().remove("ids");
        batchUpdateCaseTags(tagPrimaryKeys, caseIds);
        this.getView().updateView(BILL_LIST_AP);
    }

    /**
     * 先删除用例原有标签，再批量插入新标签（同一事务）
     */
    private void batchUpdateCaseTags(List<Object> tagPrimaryKeys, JSONArray caseIds) {
        // Builds one placeholder per case id. For example, 3 ids give "where FID in (?,?,?)" with
        // 3 matching SqlParameters. caseIds must be non-empty for the parenthesis to be closed.
        String deleteSql = "delete from t_bas_unittestdetail_tag where FID in (";
        StringBuilder sb = new StringBuilder(deleteSql);
        List<Object> deleteParams = new ArrayList<>();
        for (int i = 0; i < caseIds.size(); i++) {
            sb.append('?');
            deleteParams.add(new SqlParameter("FID", java.sql.Types.NVARCHAR, caseIds.get(i)));
            if (i == caseIds.size() - 1) {
                sb.append(')');
            } else {
                sb.append(',');
            }
        }
        deleteSql = sb.toString();
        String insertSql = "insert into t_bas_unittestdetail_tag (FPKID,FID,FBASEDATAID) values (?,?,?)";
        List<Object[]> params = new ArrayList<>();

        // Inserts every case and tag pair with its own generated FPKID; 2 cases and 3 tags give 6
        // rows. An empty tag list leaves only the delete, which clears the cases' tags.
        for (Object caseId : caseIds) {
            for (Object tagId : tagPrimaryKeys) {
                params.add(new Object[]{new SqlParameter("FPKID", java.sql.Types.NVARCHAR, DB.genLongId("t_bas_unittestdetail_tag")), new SqlParameter("FID", java.sql.Types.NVARCHAR, caseId), new SqlParameter("FBASEDATAID", java.sql.Types.VARCHAR, tagId)});
            }
        }

        // The delete runs before the batch insert so the new tags replace the old ones instead of
        // being added to them. A failure rolls both back, so the cases keep their old tags.
        try (TXHandle tx = TX.beginRequired()) {
            try {
                DB.execute(DBRoute.basedata, deleteSql, deleteParams.toArray());
                DB.executeBatch(DBRoute.basedata, insertSql, params);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Expects the page cache key "ids" to hold a JSON array of case ids. The key is removed before
     * the delete runs.
     */
    private void handleDeleteUnitTestCaseCloseCallBack() {
        String caseIds = this.getPageCache().get("ids");
        this.getPageCache().remove("ids");
        deleteUnitTestCase(caseIds);
    }

    /**
     * The import form returns a JSONObject. A non-blank ERROR takes precedence over SUCCESS, and
     * only a success message refreshes the whole view.
     */
    private void handleImportCallBack(ClosedCallBackEvent e) {
        JSONObject message = (JSONObject) e.getReturnData();

        if (message != null) {
            String errorMessage = message.getString("ERROR");
            String successMessage = message.getString("SUCCESS");
            if (StringUtils.isNotBlank(errorMessage)) {
                this.getView().showErrorNotification(ResManager.loadKDString("导入失败!失败原因：", "UnitTestDetailListPlugin_9", "bos-unittest") + errorMessage);
            } else if (StringUtils.isNotBlank(successMessage)) {
                this.getView().showSuccessNotification(successMessage);
                this.getView().updateView();
            }
        }
    }

    /**
     * The return data is the export path, and the list's bill form id selects the data set. This
     * relies on the view having been opened with a ListShowParameter. Result keys are checked in
     * the order error, notification, then the flist file list for the success message.
     */
    private void handleExportCallBack(ClosedCallBackEvent e) {
        Object expPath = e.getReturnData();
        String number = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        IDataSetOperater dbOperator = new AbstractDataSetOperater(number);
        JSONObject jsonRet = dbOperator.expBaseData(expPath.toString());
        if (jsonRet.get(ERROR) != null) {
            this.getView().showErrorNotification(jsonRet.get(ERROR).toString());
        } else if (jsonRet.get("notification") != null) {
            this.getView().showMessage(jsonRet.get("notification").toString());
        } else {
            this.getView().showMessage(ResManager.loadKDString("导出数据集成功", "UnitTestDetailListPlugin_8", "bos-unittest") + "\r\n" + jsonRet.get("flist"));
        }

    }

    /**
     * Delegates straight to the interface's default behaviour.
     */
    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowDoubleClick(evt);
    }

    /**
     * Only hyperlinks in the status column react. The row's detail JSON, written by taskCallBack,
     * is passed as the custom parameter "result" to a modal result form.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        if (CASE_STATUS.equals(evt.getFieldName())) {
            String result = (String) this.getView().getModel().getValue("detail", evt.getRowIndex());
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("ut_show_case_result");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.getOpenStyle().setTargetKey("tabap");
            parameter.setCustomParam("result", result);
            this.getView().showForm(parameter);
        }
    }

}
