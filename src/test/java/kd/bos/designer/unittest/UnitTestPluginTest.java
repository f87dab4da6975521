/*
 * Runs the unit-test runner form over two cases of one app: one stored with a sample plug-in, the
 * other with CountPlugIn below. It checks the case grid, run-all, run-selected, and the history
 * and manager lists the toolbar opens.
 */
package kd.bos.designer.unittest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.unittest.TestData;

public class UnitTestPluginTest {

	/** A user's JUnit plug-in: one test passes, one fails its assertion. */
	public static class CountPlugIn {
		@Test
		public void counts() {
			assertEquals(2, 1 + 1);
		}

		@Test
		public void miscounts() {
			assertEquals(7, 6);
		}
	}

	@Test
	public void runnerFormListsRunsAndOpensCases() {
		TestData.reset();
		String appId = TestData.app("ut_app", "单测应用");
		TestData.storeCase("caseA", appId, "SampleJUnitPlugIn");
		DynamicObject caseB = TestData.newCase("caseB", "caseB", appId);
		caseB.set("txt_test_plugin", TestData.plugins(CountPlugIn.class.getName()));
		TestData.save(caseB);
		FormView runner = TestData.show("ide_unit_test");
		IDataModel model = runner.getModel();
		assertEquals(2, model.getEntryRowCount("entryentity"));
		assertEquals("单测应用", model.getValue("subsysname", 0));

		runner.itemClick("toolbarap", "btntest");
		// Run-all gives four result rows, two per case. The loop keeps the index of the last row
		// not reporting success, which is expected to be miscounts.
		assertEquals(4, model.getEntryRowCount("entryresult"));
		int failed = -1;
		for (int i = 0; i < 4; i++) {
			if (!"执行成功".equals(model.getValue("testinfo", i))) {
				failed = i;
			}
		}
		assertEquals("失敗（请点击右侧查看详情）：java.lang.AssertionError: expected:<7> but was:<6>", model.getValue("testinfo", failed));

		// Without a current case row, run-selected shows an error; with row 0 current it runs only
		// that case, giving two result rows.
		runner.itemClick("toolbarap", "btntestselect");
		assertTrue(runner.getMessages().contains("error: 请选择测试用例！"));
		model.setEntryCurrentRowIndex("entryentity", 0);
		runner.itemClick("toolbarap", "btntestselect");
		assertEquals(2, model.getEntryRowCount("entryresult"));
		assertEquals(model.getValue("number", 0), model.getValue("fucname", 0));

		// Three history rows match the case runs so far: two from run-all and one from
		// run-selected.
		runner.itemClick("toolbarap", "btnhistory");
		assertEquals(3, ((ListView) runner.getChild("bos_list")).getBillList().getRows().size());
		runner.itemClick("toolbarap", "btnunitmanager");
		assertEquals(2, ((ListView) runner.getChild("ide_unit_test_manager")).getBillList().getRows().size());
	}
}
