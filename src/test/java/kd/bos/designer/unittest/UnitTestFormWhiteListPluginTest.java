/*
 * Exercises the whitelist of forms left out of unit-test coverage, through its list view. A tree
 * of the cloud and its apps filters the list and decides whether adding is allowed, and an entry's
 * app follows the form it names. The whitelisted forms then show up in the service's coverage
 * statistics. The second test checks entries in to a local SVN repository and deletes them,
 * configured through system properties that @After clears. Each test starts from the apps, cloud,
 * units and forms stored in @Before, and opens a fresh list with list().
 */
package kd.bos.designer.unittest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.mservice.form.unittest.UnitTestServiceImpl;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.unittest.TestData;

/** The form whitelist: its tree list, entry bill, check-in and delete, and what it leaves out. */
public class UnitTestFormWhiteListPluginTest {
	/**
	 * Bill form id of whitelist entries; list() looks up the matching list form id from this
	 * entity's list config.
	 */
	private static final String WHITE_LIST = "ut_report_form_white_list";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String appA;
	private String appB;
	private String cloudId;

	/**
	 * Two apps under one cloud, each with one unit and one bill form, so each form number belongs
	 * to one app: ut_bill to appA and other_bill to appB.
	 */
	@Before
	public void storeAppsAndForms() {
		TestData.reset();
		appA = TestData.app("ut_app", "单测应用");
		appB = TestData.app("other_app", "其它应用");
		cloudId = TestData.cloud("ut_cloud", "单测云", appA, appB);
		TestData.unit("unit_1", "orders", appA, null);
		TestData.unit("unit_2", "stock", appB, null);
		TestData.form("ut_bill", appA, "unit_1", "BillFormModel");
		TestData.form("other_bill", appB, "unit_2", "BillFormModel");
	}

	/**
	 * Clears the git switch and SVN paths set by the check-in test, so they do not carry into
	 * later tests in the same JVM.
	 */
	@After
	public void clearSettings() {
		System.clearProperty("kd.devportal.git");
		System.clearProperty("kd.svn.unittest.url");
		System.clearProperty("kd.svn.workdir");
	}

	private static ListView list() {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId(FormMetadataCache.getListFormConfig(WHITE_LIST).getListFormId());
		parameter.setBillFormId(WHITE_LIST);
		return (ListView) TestData.show(parameter);
	}

	/** A new entry from the list's add button, with its form chosen, saved and closed. */
	private static Object add(ListView list, String formNumber, String expectedApp) {
		list.itemClick("toolbarap", "lstadd");
		FormView entry = list.getChild(WHITE_LIST);
		entry.getModel().setValue("number", formNumber);
		// The caller passes the app it expects, because the app does not always follow the form.
		// Under a selected tree app, a new other_bill entry still takes appA, as the first test
		// shows.
		assertEquals(expectedApp, entry.getModel().getValue("appid_id"));
		entry.invokeOperation("save");
		entry.close();
		// The primary key is read after save and close, so callers can reopen or select the entry
		// later.
		return entry.getModel().getDataEntity().getPkValue();
	}

	/**
	 * Saves straight to the entity without the entry form, so no plug-in derives the app. This
	 * lets the check-in test pair other_bill with appA as well as with appB.
	 */
	private Object store(String formNumber, String appId) {
		DynamicObject entry = BusinessDataServiceHelper.newDynamicObject(WHITE_LIST);
		entry.set("number", formNumber);
		entry.set("appid", appId);
		return TestData.save(entry);
	}

	@Test
	public void treeFiltersEntriesAndEntriesTakeTheirAppsAndLeaveCoverage() {
		ListView list = list();
		TreeView tree = list.getControl("treeview");
		// An app node under the cloud enables the add button; clicking the root node at the step
		// below disables it again.
		tree.treeNodeClick(cloudId, appA);
		assertTrue(list.isEnable("lstadd"));
		add(list, "other_bill", appA);
		Object second = add(list, "ut_bill", appA);
		assertEquals(2, list.getBillList().getRows().size());

		tree.treeNodeClick("", UnitTestFormWhiteTreeListPlugin.ROOT_NODE_ID);
		assertFalse(list.isEnable("lstadd"));
		// Reopens the ut_bill entry under appA, where the app field is locked. Changing its form
		// to other_bill moves the entry to appB.
		list.showBill(second);
		FormView entry = list.getChild(WHITE_LIST);
		assertFalse(entry.isEnable("appid"));
		entry.getModel().setValue("number", "other_bill");
		assertEquals(appB, entry.getModel().getValue("appid_id"));
		entry.invokeOperation("save");
		entry.close();

		// After the move appB shows one entry and the cloud node shows both.
		tree.treeNodeClick(cloudId, appB);
		assertEquals(1, list.getBillList().getRows().size());
		tree.treeNodeClick("", cloudId);
		assertEquals(2, list.getBillList().getRows().size());

		// Both entries now name other_bill, and the uncheck list holds that number twice, so
		// duplicates are not merged.
		assertEquals(List.of("other_bill", "other_bill"), UnitTestServiceImpl.getUnCheckControlFormNumberList());
		// appA's only form ut_bill is no longer whitelisted, giving 0/1 (0.00%). appB's only form
		// other_bill is whitelisted, so it has nothing to count and reports 0/0 as 100.00%.
		String stats = ((UnitTestServiceImpl) ServiceFactory.getService("UnitTestService")).getAppStaticsByResult("[]", "");
		for (Object app : JSON.parseArray(stats)) {
			String cover = ((JSONObject) app).getString("allCover");
			assertEquals(appA.equals(((JSONObject) app).getString("appid")) ? "0/1(0.00%)" : "0/0(100.00%)", cover);
		}
	}

	@Test
	public void checkInAndDeleteWithAndWithoutFilesEndInTheRepository() throws Exception {
		// Turns git off and points SVN at a fresh local repository with a working copy folder,
		// both in temp folders.
		System.setProperty("kd.devportal.git", "false");
		String url = TestData.svnRepository(tmp.newFolder("svn"), "ut_app");
		System.setProperty("kd.svn.unittest.url", url);
		System.setProperty("kd.svn.workdir", tmp.newFolder("wc").getPath());
		// kept and dropped belong to appA, and ofAppB to appB, so one selection can span two apps.
		Object kept = store("ut_bill", appA);
		Object dropped = store("other_bill", appA);
		Object ofAppB = store("other_bill", appB);
		ListView list = list();
		TreeView tree = list.getControl("treeview");
		tree.treeNodeClick("", cloudId);
		// Under the cloud node, check-in opens the login form with the chosen ids grouped per app
		// in the mapids custom param.
		list.getBillList().select(kept, ofAppB);
		list.itemClick("toolbarap", "lstcheckin");
		Map<String, Map<String, Object>> mapids = list.getChild("unit_test_svn_login").getFormShowParameter().getCustomParam("mapids");
		assertEquals(List.of(String.valueOf(kept)), mapids.get(appA).get("ids"));
		assertEquals(List.of(String.valueOf(ofAppB)), mapids.get(appB).get("ids"));
		// Delete hands the confirm dialog the same per-app grouping of ids in mapids.
		list.itemClick("toolbarap", "lstdel");
		mapids = list.getChild("unit_test_delete_confirm").getFormShowParameter().getCustomParam("mapids");
		assertEquals(List.of(String.valueOf(ofAppB)), mapids.get(appB).get("ids"));

		tree.treeNodeClick(cloudId, appA);
		list.itemClick("toolbarap", "lstcheckin");
		// After switching to the appA node nothing is selected, so check-in stops at the
		// no-selection tip.
		assertEquals("tip: 未选中任何记录~", list.getMessages().get(list.getMessages().size() - 1));
		list.getBillList().select(kept, dropped);
		list.itemClick("toolbarap", "lstcheckin");
		// Confirming the login writes appA's pre-insert SQL file, named after the app number. Both
		// appA entries are checked in, so the file holds other_bill.
		FormView login = TestData.confirmLogin(list);
		assertTrue(login.isClosed());
		String file = "ut_app/ut_ut_app_white_name_pre_ins.SQL";
		assertTrue(TestData.svnFile(url, file).contains("other_bill"));

		// Deleting without isdelsvnmetadata removes only the row and leaves the file untouched.
		// Deleting dropped with it set rewrites the file, so ut_bill stays and other_bill goes.
		list.getBillList().select(kept);
		list.itemClick("toolbarap", "lstdel");
		list.getChild("unit_test_delete_confirm").click("btnok");
		assertEquals(1, list.getBillList().getRows().size());
		list.getBillList().select(dropped);
		list.itemClick("toolbarap", "lstdel");
		FormView confirm = list.getChild("unit_test_delete_confirm");
		confirm.getModel().setValue("isdelsvnmetadata", true);
		confirm.click("btnok");
		assertTrue(TestData.confirmLogin(confirm).isClosed());
		assertTrue(list.getBillList().getRows().isEmpty());
		String left = TestData.svnFile(url, file);
		assertTrue(left, left.contains("ut_bill") && !left.contains("other_bill"));
	}
}
