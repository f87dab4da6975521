/*
 * Drives the app settings page through the TestData form runtime. Each test resets the data and
 * stores two apps under one cloud. It then clicks tree nodes, toolbar items and dialogs, and
 * checks the embedded ut_app_set bill, the page messages and the rows stored in ut_app_set. System
 * properties switch the page between svn check-in and git-login modes; clearSettings removes them
 * after each test so one test's mode never carries into the next.
 */
package kd.bos.designer.unittest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.jgit.api.Git;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.unittest.TestData;

/** The app settings page: its tree, the embedded ut_app_set bill, search, check-in and git login. */
public class UTAppSettingEditTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String appId;
	private String otherId;
	private String cloudId;

	@Before
	public void storeApps() {
		TestData.reset();
		appId = TestData.app("ut_app", "单测应用");
		otherId = TestData.app("other_app", "其它应用");
		cloudId = TestData.cloud("ut_cloud", "单测云", appId, otherId);
	}

	@After
	public void clearSettings() {
		System.clearProperty("kd.devportal.git");
		System.clearProperty("kd.devportal.gitParallel");
		System.clearProperty("kd.devportal.gitUrl");
		System.clearProperty("kd.svn.workdir");
	}

	/**
	 * Reads every stored ut_app_set row with no filter; the tests expect at most one.
	 */
	private static DynamicObjectCollection stored() {
		return ORM.create().query("ut_app_set", null);
	}

	/**
	 * The URL and working-copy values carry surrounding spaces, so the save test can check that
	 * stored fields come back trimmed.
	 */
	private static void fillGit(IDataModel bill, String branch, String rootPath) {
		bill.setValue("giturl", " file:///remote.git ");
		bill.setValue("gitbranch", branch);
		bill.setValue("gitrootpath", rootPath);
		bill.setValue("gitrepository", " /work/copy ");
	}

	/**
	 * The most recent message shown by the view; earlier messages are ignored.
	 */
	private static String last(FormView view) {
		return view.getMessages().get(view.getMessages().size() - 1);
	}

	/**
	 * The tree enables and loads the bill per app, saves validate before storing, and search steps
	 * between apps.
	 */
	@Test
	public void appNodesLoadAndSaveTheirSettingsAndSearchStepsThroughThem() {
		FormView page = TestData.show("ut_app_setting");
		FormView bill = page.getChild("ut_app_set");
		IDataModel model = bill.getModel();
		TreeView tree = page.getControl("apptree");
		assertEquals(cloudId, tree.getNode(appId).getParentid());
		// The git fields stay disabled until an app node is chosen.
		assertFalse(bill.isEnable("giturl"));
		tree.treeNodeClick(cloudId, appId);
		assertTrue(bill.isEnable("giturl") && page.isEnable("btnsave"));
		assertEquals(appId, model.getValue("appid_id"));

		// A blank branch, then a root path ending in the 版本号 segment, are each refused with an
		// error on the bill, and nothing is stored until the third save.
		fillGit(model, " ", "unittest");
		page.itemClick("toolbarap", "btnsave");
		assertEquals("error: Git远程分支不能为空。", last(bill));
		fillGit(model, "release ", " unittest/版本号");
		page.itemClick("toolbarap", "btnsave");
		assertEquals("error: git远程根目录中，版本号需要指定。", last(bill));
		assertTrue(stored().isEmpty());
		fillGit(model, "release ", " unittest");
		page.itemClick("toolbarap", "btnsave");
		assertEquals("success: 保存成功", last(page));
		DynamicObject saved = stored().get(0);
		// Every git field is stored with its surrounding spaces removed.
		assertEquals("file:///remote.git|release|unittest|/work/copy", String.join("|", saved.getString("giturl"),
				saved.getString("gitbranch"), saved.getString("gitrootpath"), saved.getString("gitrepository")));

		// Clicking the cloud node clears and disables the bill, and clicking the app again reloads
		// the saved row.
		tree.treeNodeClick("", cloudId);
		assertEquals("", model.getValue("giturl"));
		assertFalse(bill.isEnable("giturl"));
		tree.treeNodeClick(cloudId, appId);
		assertEquals("release", model.getValue("gitbranch"));
		model.setValue("responser", "张三");
		page.itemClick("toolbarap", "btnsave");
		// Saving again updates the one stored row instead of inserting a second one.
		assertEquals(1, stored().size());
		assertEquals("张三", stored().get(0).getString("responser"));

		Search search = page.getControl("searchap");
		// The first search jumps to the matching app and loads its empty settings; repeating the
		// same text reports that the search is finished, and a text that matches nothing reports
		// no result.
		search.search("其它");
		assertEquals(otherId, model.getValue("appid_id"));
		assertEquals("", model.getValue("giturl"));
		search.search("其它");
		assertEquals("tip: 已完成搜索", last(page));
		search.search("没有的应用");
		assertEquals("tip: 已完成搜索,没有找到搜索项", last(page));
	}

	@Test
	public void checkInWritesTheAppsSettingsFileOnceSaved() throws Exception {
		// With git mode off, check-in goes to the svn repository TestData builds, through the
		// working-copy folder set below.
		System.setProperty("kd.devportal.git", "false");
		String url = TestData.svnRepository(tmp.newFolder("svn"), "ut_app");
		System.setProperty("kd.svn.workdir", tmp.newFolder("wc").getPath());
		FormView page = TestData.show("ut_app_setting");
		TreeView tree = page.getControl("apptree");
		tree.treeNodeClick(cloudId, appId);
		page.itemClick("toolbarap", "checkin");
		// Check-in is refused while the app has no saved settings.
		assertEquals("error: 准备签入的应用配置还未保存过，请先保存再进行签入！", last(page));

		IDataModel bill = page.getChild("ut_app_set").getModel();
		bill.setValue("svnpath", url + "/ut_app");
		bill.setValue("responser", "张三");
		page.itemClick("toolbarap", "btnsave");
		page.itemClick("toolbarap", "checkin");
		// Once the login dialog is confirmed it closes, and the checked-in settings file contains
		// the saved responser.
		assertTrue(TestData.confirmLogin(page).isClosed());
		assertTrue(TestData.svnFile(url, "ut_app/ut_ut_app_setting.SQL").contains("张三"));
	}

	@Test
	public void gitParallelModeLogsInBeforeTheAppLoads() throws Exception {
		// Parallel git mode with a configured remote URL makes the tree click open a login dialog
		// before the app is loaded.
		System.setProperty("kd.devportal.gitParallel", "true");
		File remote = tmp.newFolder("remote.git");
		Git.init().setBare(true).setDirectory(remote).call().close();
		String url = "file://" + remote.getAbsolutePath();
		System.setProperty("kd.devportal.gitUrl", url);
		FormView page = TestData.show("ut_app_setting");
		FormView bill = page.getChild("ut_app_set");
		((TreeView) page.getControl("apptree")).treeNodeClick(cloudId, appId);
		// The bill stays empty until the login is confirmed.
		assertNull(bill.getModel().getValue("appid_id"));

		FormView login = page.getChild("unit_test_svn_login");
		assertEquals(url, login.getModel().getValue("giturl"));
		login.getModel().setValue("username", "alice");
		login.getModel().setValue("password", "secret");
		login.click("btnok");
		assertEquals(appId, bill.getModel().getValue("appid_id"));
		// The user name entered in the dialog is copied into the bill and later saved with it.
		assertEquals("alice", bill.getModel().getValue("gitusername"));
		assertTrue(bill.isEnable("giturl") && page.isEnable("btnsave"));
		fillGit(bill.getModel(), "master", "unittest");
		page.itemClick("toolbarap", "btnsave");
		assertEquals("alice", stored().get(0).getString("gitusername"));
	}
}
