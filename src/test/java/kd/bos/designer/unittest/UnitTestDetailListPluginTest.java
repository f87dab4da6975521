/*
 * Tests the unit test case list opened as ide_unit_test_manager over ide_unit_test_detail bills.
 * storeTreeAndCases builds two clouds, two apps, business units (one nested) and four cases. Case
 * A sits on unit_1, case B on its child unit_1a, case C uses framechose 1, and case X belongs to
 * the other app, so filters can be checked by the sorted set of case numbers shown. Each test then
 * works the list's tree, toolbar buttons and child forms. Execution runs as a scheduled job whose
 * progress form is polled until it closes.
 */
package kd.bos.designer.unittest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDException;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.schedule.form.JobForm;
import kd.bos.unittest.TestData;

public class UnitTestDetailListPluginTest {
	private String appId;
	private String cloudId;
	private Object caseA;
	private Object caseB;

	@Before
	public void storeTreeAndCases() {
		TestData.reset();
		appId = TestData.app("ut_app", "单测应用");
		String otherApp = TestData.app("other_app", "其它应用");
		cloudId = TestData.cloud("ut_cloud", "单测云", appId);
		TestData.cloud("other_cloud", "其它云", otherApp);
		TestData.unit("unit_1", "orders", appId, null);
		TestData.unit("unit_1a", "orders_sub", appId, "unit_1");
		TestData.unit("unit_2", "stock", appId, null);
		TestData.unit("unit_x", "other", otherApp, null);
		caseA = store("caseA", "SampleJUnitPlugIn", "unit_1", "0");
		caseB = store("caseB", "SampleStepPlugIn", "unit_1a", "0");
		store("caseC", "SampleJUnitPlugIn", "unit_2", "1");
		store("caseX", "SampleJUnitPlugIn", "unit_x", "0");
	}

	private Object store(String number, String plugin, String unit, String frame) {
		// caseX is given the literal app value shown instead of the stored app id, which places it
		// outside the ut_app tree.
		DynamicObject kase = TestData.newCase(number, number, unit.equals("unit_x") ? "app_other_app" : appId);
		kase.set("bizunitid", unit);
		kase.set("framechose", frame);
		// The plugin class chosen here decides how the run ends; caseB's SampleStepPlugIn is the
		// one later reported as failing.
		kase.set("txt_test_plugin", TestData.plugins("kd.bos.unittest.sample." + plugin));
		return TestData.save(kase);
	}

	private static ListView list(Object isJunitMenu) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("ide_unit_test_manager");
		parameter.setBillFormId("ide_unit_test_detail");
		// The parameter is set only when given, so list(null) shows every case while TRUE and
		// "false" filter by frame choice.
		if (isJunitMenu != null) {
			parameter.setCustomParam("isJunitMenu", isJunitMenu);
		}
		return (ListView) TestData.show(parameter);
	}

	private static List<String> numbers(ListView list) {
		List<String> numbers = new ArrayList<>();
		list.getBillList().getRows().forEach(row -> numbers.add(row.getNumber()));
		// Sorted so the assertions do not depend on the row order.
		numbers.sort(null);
		return numbers;
	}

	/** Waits until the list's progress form has closed; a quick task may have closed it already. */
	private static void awaitProgressClosed(ListView list) throws InterruptedException {
		// Polls at most 300 times with 100 ms sleeps, about 30 seconds in total, before the final
		// assertion fails.
		for (int i = 0; i < 300 && list.getChild("sch_taskprogress") != null; i++) {
			Thread.sleep(100);
		}
		assertNull(list.getChild("sch_taskprogress"));
	}

	@Test
	public void treeNodesFilterTheListAndPrefillNewCases() {
		ListView list = list(null);
		// With no node chosen, and again with the root node, all four cases show and adding is
		// disabled.
		assertEquals(4, list.getBillList().getRows().size());
		TreeView tree = list.getControl("treeview");
		tree.treeNodeClick("", "root");
		assertEquals(4, list.getBillList().getRows().size());
		assertFalse(list.isEnable("btn_add"));
		tree.treeNodeClick("root", cloudId);
		// The cloud node shows its app's three cases but not caseX from the other cloud.
		assertEquals(List.of("caseA", "caseB", "caseC"), numbers(list));
		tree.treeNodeClick(cloudId, appId);
		assertEquals(3, list.getBillList().getRows().size());
		assertTrue(list.isEnable("btn_checkin"));
		// A unit node also shows cases of its child unit, so unit_1 lists caseA and caseB.
		tree.treeNodeClick(appId, "unit_1");
		assertEquals(List.of("caseA", "caseB"), numbers(list));
		assertTrue(list.isEnable("btn_add"));
		// Adding from a unit node prefills the new case with that node's app and unit.
		list.itemClick("toolbarap", "btn_add");
		IDataModel bill = list.getChild("ide_unit_test_detail").getModel();
		assertEquals(appId, bill.getValue("bizappid_id"));
		assertEquals("unit_1", bill.getValue("bizunitid"));

		// TRUE picks framechose 0 cases across both apps, caseX included, while the string "false"
		// picks caseC alone.
		assertEquals(List.of("caseA", "caseB", "caseX"), numbers(list(Boolean.TRUE)));
		assertEquals(List.of("caseC"), numbers(list("false")));
	}

	@Test
	public void selectedCasesRunAsAJobAndShowTheirResults() throws Exception {
		ListView list = list(null);
		list.getBillList().select(caseA, caseB);
		list.itemClick("toolbarap", "btn_execute");
		// The selection is cleared as soon as execution starts; the results arrive once the job is
		// done.
		assertTrue(list.getBillList().getSelectedRows().isEmpty());
		awaitProgressClosed(list);
		IDataModel model = list.getModel();
		assertEquals(2, model.getEntryRowCount("execaselist"));
		// Result rows have no fixed order, so the failed row's index is taken from the name in row
		// 0: if row 0 is caseB, failed is 0, otherwise 1.
		int failed = "caseB".equals(model.getValue("casename", 0)) ? 0 : 1;
		assertEquals("存在失败", model.getValue("casestatus", failed));
		assertEquals("全部成功", model.getValue("casestatus", 1 - failed));
		// The status hyperlink on the failed row opens the result form, which holds two entry
		// rows.
		list.hyperLinkClick("execaselist", "casestatus", failed);
		assertEquals(2, list.getChild("ut_show_case_result").getModel().getEntryRowCount("entryresult"));

		// A slow case is stored and the list refreshed, so the new row can be selected.
		Object slow = store("slow", "SlowJUnitPlugIn", "unit_2", "0");
		list.getBillList().refresh();
		list.getBillList().select(slow);
		list.itemClick("toolbarap", "btn_execute");
		FormView progress = list.getChild("sch_taskprogress");
		// The task id is read from the progress form before the form is released.
		String taskId = progress.getFormShowParameter().getCustomParam("sch_taskid");
		progress.release();
		// While the task still runs, clickTask returns false and a new progress form is opened in
		// place of the released one.
		assertFalse(JobForm.clickTask(taskId));
		FormView reopened = list.getChild("sch_taskprogress");
		assertTrue(reopened != progress);
		awaitProgressClosed(list);
		assertEquals("slow", model.getValue("casename", 0));
		// After the job has finished, clickTask returns true.
		assertTrue(JobForm.clickTask(taskId));
	}

	@Test
	public void selectedCasesGetALevelAreDeletedAndCheckedIn() {
		ListView list = list(null);
		list.getBillList().select(caseA, caseB);
		// Only the two selected cases get level 3; every other stored case keeps an empty level.
		list.itemClick("toolbarap", "btn_level");
		FormView level = list.getChild("ut_batch_setup_case_level");
		level.getModel().setValue("level", "3");
		level.click("btnok");
		for (DynamicObject kase : ORM.create().query("ide_unit_test_detail", null)) {
			assertEquals(kase.getPkValue().equals(caseA) || kase.getPkValue().equals(caseB) ? "3" : "", kase.getString("level"));
		}

		list.getBillList().select(caseA);
		// Check-in opens the login form with a map keyed by app id that carries the app number and
		// the selected case ids.
		list.itemClick("toolbarap", "btn_checkin");
		@SuppressWarnings("unchecked")
		Map<String, Map<String, Object>> mapids = list.getChild("unit_test_svn_login").getFormShowParameter().getCustomParam("mapids");
		assertEquals("ut_app", mapids.get(appId).get("appnumber"));
		assertEquals(List.of(caseA), mapids.get(appId).get("ids"));

		list.getBillList().select(caseB);
		list.itemClick("toolbarap", "btn_delete");
		// Deleting goes through a confirmation form, after which caseB is gone from the list.
		list.getChild("unit_test_delete_confirm").click("btnok");
		assertEquals(List.of("caseA", "caseC", "caseX"), numbers(list));
		list.itemClick("toolbarap", "btn_history");
		// History opens a list of ide_unit_test_result bills.
		assertEquals("ide_unit_test_result", ((ListView) list.getChild("bos_list")).getBillFormId());
	}

	@Test
	public void aFailedTagUpdateKeepsTheCasesOldTags() {
		// caseA starts with a single tag row, tag1.
		TestData.sql("insert into t_bas_unittestdetail_tag (FPKID, FID, FBASEDATAID) values ('p1', ?, 'tag1')", String.valueOf(caseA));
		ListView list = list(null);
		// The list's own plugin instance is fetched so closedCallBack can be called directly.
		UnitTestDetailListPlugin plugin = (UnitTestDetailListPlugin) list.getPlugins().stream().filter(UnitTestDetailListPlugin.class::isInstance).findFirst().get();
		// The page cache entry "ids" names the cases that the callback updates.
		plugin.getPageCache().put("ids", JSON.toJSONString(List.of(String.valueOf(caseA))));
		ListSelectedRowCollection tags = new ListSelectedRowCollection();
		// The tag id is longer than its column, so storing it fails; the test expects the
		// exception and caseA's old tag1 row to remain.
		tags.add(new ListSelectedRow("a tag id longer than the 36 characters of its column", "t2", "t2"));
		assertThrows(KDException.class, () -> plugin.closedCallBack(new ClosedCallBackEvent(list, "setup_tag_close_callback", tags)));
		assertEquals("tag1", DB.query(DBRoute.basedata, "select max(FBASEDATAID) from t_bas_unittestdetail_tag where FID = ?",
				new Object[] {String.valueOf(caseA)}, rs -> rs.next() ? rs.getString(1) : null));
	}

	@Test
	public void selectedCasesExportAsZipOfPresetSql() throws Exception {
		ListView list = list(null);
		list.getBillList().select(caseA, caseB);
		list.itemClick("toolbarap", "btn_export");
		// Export reports its result as a "download: " message followed by a key into the temp file
		// cache.
		String download = list.getMessages().get(list.getMessages().size() - 1);
		assertTrue(download, download.startsWith("download: "));
		List<String> entries = new ArrayList<>();
		String sqlA = null;
		try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(download.substring("download: ".length()));
				ZipInputStream zip = new ZipInputStream(in)) {
			// Every entry is read to its end so the stream moves on, but only caseA's script text
			// is kept.
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				entries.add(entry.getName());
				String text = new String(zip.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
				if (entry.getName().equals("unittest_caseA_pre_ins.SQL")) {
					sqlA = text;
				}
			}
		}
		assertTrue(entries.toString(), entries.contains("unittest_caseA_pre_ins.SQL"));
		assertTrue(entries.toString(), entries.contains("unittest_caseB_pre_ins.SQL"));
		assertNotNull(sqlA);
		// caseA's script names caseA and not caseB, so each case gets its own file.
		assertTrue(sqlA, sqlA.contains("caseA") && !sqlA.contains("caseB"));
	}
}
