/*
 * Shows the detail of one stored test run. The "result" show parameter holds the run as a JSON
 * map. When the form's data is created, its "testCaseResults" are written to the "entryresult"
 * entry, one row per case with name, method, status, raw message, time and assert flag.
 */
package kd.bos.designer.unittest;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class UnitTestResultShow extends AbstractFormPlugin implements ClickListener {
	public static final String KEY_ENTRY_TEST_RESULT = "entryresult";
	public static final String NUMBER = "number";
	public static final String SUBSYSNAME = "subsysname";
	private static final String MESSAGE = "message";

	@Override
	public void initialize() {
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	private void showResultDetail(String result) {
		@SuppressWarnings("unchecked")
		Map<String, Object> mapResult = (Map<String, Object>) SerializationUtils.fromJsonString(result, Map.class);
		boolean bCompleted = (boolean) mapResult.get("completed");
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> lstCaseResult = (List<Map<String, Object>>) mapResult.get("testCaseResults");
		IDataModel model = this.getModel();
		// An incomplete run gets an extra first row for the run-level message, and i starts at 1
		// so the case rows follow it. For example, with no existing rows and 3 cases, row 0 holds
		// the run and rows 1 to 3 hold the cases. A completed run writes only case rows, starting
		// at the current row count.
		int count = 0;
		int i = 0;
		count = model.getEntryRowCount(KEY_ENTRY_TEST_RESULT);
		if (bCompleted) {
			model.batchCreateNewEntryRow(KEY_ENTRY_TEST_RESULT, lstCaseResult.size());
		} else {
			i++;
			model.batchCreateNewEntryRow(KEY_ENTRY_TEST_RESULT, lstCaseResult.size() + 1);
			model.setValue("fucname", mapResult.get("name"), count);
			model.setValue("testcase", "******", count);
			model.setValue("function", ResManager.loadKDString("异常检测", "UnitTestResultShow_0", "bos-unittest"), count);
			model.setValue("testinfo", getMessageFromResult(mapResult.get(MESSAGE)), count);
			model.setValue("testinfo_tag", mapResult.get(MESSAGE), count);
			model.setValue("usetime", mapResult.get("consumeTime") + " ms", count);
			model.setValue("assert", mapResult.get("hasassert"), count);
		}

		for (Map<String, Object> caseResult : lstCaseResult) {
			model.setValue("fucname", mapResult.get("name"), i + count);
			model.setValue("testcase", caseResult.get("name"), i + count);
			model.setValue("function", caseResult.get("methodName"), i + count);
			model.setValue("testinfo", getMessageFromResult(caseResult.get(MESSAGE)), i + count);
			model.setValue("testinfo_tag", caseResult.get(MESSAGE), i + count);
			model.setValue("usetime", caseResult.get("consumeTime") + " ms", i + count);
			model.setValue("assert", caseResult.get("hasassert"), i + count);
			i++;
		}
	}

	/**
	 * Reduces a message to the localized success or failure label by its first line; the full
	 * message goes to "testinfo_tag".
	 */
	private Object getMessageFromResult(Object result) {
		String strRet = (String) result;
		Object ret = null;
		String[] s = strRet.split("\n");

		if (s.length >= 1 && !s[0]
				.equalsIgnoreCase(ResManager.loadKDString("执行成功", "UnitTestResultShow_1", "bos-unittest"))) {
			ret = ResManager.loadKDString("执行失败", "UnitTestResultShow_2", "bos-unittest");
		} else {
			ret = ResManager.loadKDString("执行成功", "UnitTestResultShow_1", "bos-unittest");
		}
		return ret;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// A blank or missing parameter leaves the entry empty.
		String result = (String) this.getView().getFormShowParameter().getCustomParam("result");
		if (StringUtils.isNotBlank(result))
			showResultDetail(result);
	}
}
