/*
 * Drives four designer dialogs through TestData forms: the define-params dialog, the case-level
 * dialog, the delete confirmation and the two result views. Each test opens a form, sets values or
 * clicks a button, then checks what the form returns or shows. The last test first stores a case
 * result through UnitTestDao, so the history bill has a record to load.
 */
package kd.bos.designer.unittest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.unittest.TestData;

public class DialogsTest {

	/**
	 * Opens a form with one custom param, which is how the tested dialogs receive their input.
	 */
	private static FormView show(String formId, String key, Object value) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.setCustomParam(key, value);
		return TestData.show(parameter);
	}

	@Test
	public void paramsDialogReturnsTheParamsMap() {
		// as UnitTestDetailPlugin.setDefineParams opens it: the case's txt_param parsed from JSON
		Map<String, Object> params = SerializationUtils.fromJsonString(
				"{\"casepluginparam\":{\"a\":\"1\"},\"caseformparam\":{\"caseformparamstart\":{\"pkId\":\"7\"}}}", Map.class);
		FormView unchanged = show("ide_define_params", "params", params);
		// Confirming without edits must return a map equal to the input, nested caseformparam
		// included.
		unchanged.click("btnok");
		assertTrue(unchanged.isClosed());
		assertEquals(params, JSON.toJSON(unchanged.getReturnData()));

		FormView edited = show("ide_define_params", "params", params);
		assertEquals("a", edited.getModel().getValue("paramname", 0));
		edited.getModel().setValue("paramvalue", "2", 0);
		// The second new row is left without a name, and the expected result has no entry for it,
		// so nameless rows are dropped.
		edited.getModel().createNewEntryRow("entryentity");
		edited.getModel().setValue("paramname", "b");
		edited.getModel().setValue("paramvalue", "3");
		edited.getModel().createNewEntryRow("entryentity");
		// Clearing the form-param text leaves caseformparamstart as an empty object rather than
		// removing the key.
		edited.getModel().setValue("txtformparam", "");
		edited.click("btnok");
		assertEquals(JSON.parseObject("{\"casepluginparam\":{\"a\":\"2\",\"b\":\"3\"},\"caseformparam\":{\"caseformparamstart\":{}}}"),
				JSON.toJSON(edited.getReturnData()));
	}

	@Test
	public void levelAndDeleteDialogsAnswerTheirChoice() {
		FormView level = TestData.show("ut_batch_setup_case_level");
		level.getModel().setValue("level", "3");
		level.click("btnok");
		assertEquals("3", level.getReturnData());

		// The confirmation shows the passed message. OK answers "ok", while cancel closes the
		// dialog with no return data.
		FormView delete = show("unit_test_delete_confirm", "message", "删除2个用例?");
		assertEquals("删除2个用例?", ((Label) delete.getControl("message")).getText());
		delete.click("btnok");
		assertEquals("ok", delete.getReturnData());
		assertTrue(delete.isClosed());
		FormView cancelled = show("unit_test_delete_confirm", "message", "x");
		cancelled.click("btncancel");
		assertTrue(cancelled.isClosed());
		assertNull(cancelled.getReturnData());
	}

	@Test
	public void storedResultsShowSummaryAndRawText() {
		TestData.reset();
		Map<String, Object> ok = new HashMap<>();
		ok.put("name", "a");
		ok.put("message", "执行成功");
		ok.put("startTime", "2026-12-16 10:00:00");
		ok.put("endTime", "2026-12-16 10:00:01");
		ok.put("consumeTime", 1000);
		ok.put("completed", true);
		// A copy of the passing method result that differs only in its message and completed flag.
		Map<String, Object> failed = new HashMap<>(ok);
		failed.put("message", "java.lang.AssertionError: boom\n\tat x");
		failed.put("completed", false);
		Map<String, Object> result = new HashMap<>();
		result.put("startTime", "2026-12-16 10:00:00");
		result.put("status", 2);
		result.put("completed", false);
		result.put("message", "case failed\nmore");
		result.put("name", "caseA");
		result.put("testCaseResults", java.util.Arrays.asList(ok, failed));
		// UnitTestDao.saveTestCaseResult stores the result, and the single stored record is
		// fetched so the history bill can be opened on its key.
		kd.bos.unittest.UnitTestDao.saveTestCaseResult(result);
		Object pk = kd.bos.orm.ORM.create().queryOne("ide_unit_test_result", null).getPkValue();

		kd.bos.bill.BillShowParameter bill = new kd.bos.bill.BillShowParameter();
		bill.setFormId("ide_unit_test_result");
		bill.setPkId(pk);
		FormView history = TestData.show(bill);
		assertEquals("执行成功", history.getModel().getValue("testresultlarge", 0));
		// A failed row shows a fixed prefix plus only the first line of the message. The full
		// multi-line message is kept in the _tag field.
		assertEquals("失敗（请点击右侧查看详情）：java.lang.AssertionError: boom", history.getModel().getValue("testresultlarge", 1));
		assertEquals(failed.get("message"), history.getModel().getValue("testresultlarge_tag", 1));

		FormView show = show("ut_show_case_result", "result", JSON.toJSONString(result));
		// Three rows: a leading summary row for the whole case, whose completed is false so it
		// reads as failed, then one row per method result.
		assertEquals(3, show.getModel().getEntryRowCount("entryresult"));
		assertEquals("异常检测", show.getModel().getValue("function", 0));
		assertEquals("执行失败", show.getModel().getValue("testinfo", 0));
		assertEquals("执行成功", show.getModel().getValue("testinfo", 1));
		assertEquals("执行失败", show.getModel().getValue("testinfo", 2));
		// The duration column is the method's consumeTime followed by " ms".
		assertEquals("1000 ms", show.getModel().getValue("usetime", 1));
	}
}
