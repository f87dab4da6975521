/*
 * Every test starts from app_a and app_b with one case each, stored in @Before. The git test
 * points each app's ut_app_set settings at a bare remote and a working copy in temp folders. The
 * SVN test turns git off through system properties, which @After clears. Helpers open the case
 * manager list, delete a case together with its files through the confirm dialog, and read a file
 * from a git branch to see what reached the remote.
 */
package kd.bos.designer.unittest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.unittest.TestData;

/**
 * Check-in and delete of cases from the case list through the version-control login form: git on
 * a bare repository (file: URL), SVN on a local repository; and the form's login-only mode.
 */
public class UnitTestSVNLoginPluginTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String appA;
	private String appB;
	private Object caseA;
	private Object caseB;

	@Before
	public void storeCases() {
		TestData.reset();
		appA = TestData.app("app_a", "应用A");
		appB = TestData.app("app_b", "应用B");
		caseA = TestData.save(TestData.newCase("caseA", "用例A", appA));
		caseB = TestData.save(TestData.newCase("caseB", "用例B", appB));
	}

	@After
	public void clearSettings() {
		System.clearProperty("kd.devportal.git");
		System.clearProperty("kd.svn.unittest.url");
		System.clearProperty("kd.svn.workdir");
	}

	private static ListView list() {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("ide_unit_test_manager");
		parameter.setBillFormId("ide_unit_test_detail");
		return (ListView) TestData.show(parameter);
	}

	/** The delete confirm dialog, after it asked to delete the case's files and its login was confirmed. */
	private static FormView deleteWithFiles(ListView list, Object kase) {
		list.getBillList().select(kase);
		list.itemClick("toolbarap", "btn_delete");
		FormView confirm = list.getChild("unit_test_delete_confirm");
		confirm.getModel().setValue("isdelsvnmetadata", true);
		confirm.click("btnok");
		// The login opened from the confirm dialog is confirmed here. The confirm is returned so
		// callers can check its messages, since it stays open when removing files fails.
		assertTrue(TestData.confirmLogin(confirm).isClosed());
		return confirm;
	}

	private File bareRemote() throws Exception {
		File remote = tmp.newFolder("remote.git");
		// A bare remote with master as initial branch, so pushes have a repository to land in.
		Git.init().setBare(true).setInitialBranch("master").setDirectory(remote).call().close();
		return remote;
	}

	/**
	 * One settings row per app: remote URL, branch, the unittest root folder inside the repository
	 * and the local working copy path. Checked-in files therefore land under unittest/.
	 */
	private static void storeSettings(String appId, String url, String branch, File copy) {
		DynamicObject settings = BusinessDataServiceHelper.newDynamicObject("ut_app_set");
		settings.set("appid", appId);
		settings.set("giturl", url);
		settings.set("gitbranch", branch);
		settings.set("gitrootpath", "unittest");
		settings.set("gitrepository", copy.getAbsolutePath());
		TestData.save(settings);
	}

	/** The text of a file on a branch of a git repository, or null when there is none. */
	private static String gitFile(File gitDir, String branch, String path) throws IOException {
		// The branch is resolved to its commit and the path looked up in that commit's tree.
		// TreeWalk.forPath gives null when the path is absent, and the helper then returns null.
		try (Repository repository = new FileRepositoryBuilder().setGitDir(gitDir).build(); RevWalk walk = new RevWalk(repository)) {
			try (TreeWalk tree = TreeWalk.forPath(repository, path, walk.parseCommit(repository.resolve(branch)).getTree())) {
				return tree == null ? null : new String(repository.open(tree.getObjectId(0)).getBytes(), StandardCharsets.UTF_8);
			}
		}
	}

	@Test
	public void gitCheckInPushesEachAppsFileOnTheConfiguredBranchAndDeleteRemovesIt() throws Exception {
		File remote = bareRemote();
		String url = "file://" + remote.getAbsolutePath();
		File seed = tmp.newFolder("seed");
		// Seeds the remote with one commit pushed to both master and release, so the configured
		// release branch exists.
		try (Git git = Git.init().setInitialBranch("master").setDirectory(seed).call()) {
			Files.writeString(new File(seed, "README").toPath(), "cases");
			git.add().addFilepattern("README").call();
			git.commit().setMessage("seed").call();
			git.push().setRemote(url).setRefSpecs(new RefSpec("master:master"), new RefSpec("master:release")).call();
		}
		File copy = tmp.newFolder("copy");
		// The clone becomes the working copy named in the settings, with an extra local prerelease
		// branch.
		try (Git git = Git.cloneRepository().setURI(url).setDirectory(copy).call()) {
			git.branchCreate().setName("prerelease").call();
		}
		storeSettings(appA, url, "release", copy);
		ListView list = list();
		list.getBillList().select(caseA, caseB);
		list.itemClick("toolbarap", "btn_checkin");
		// The login form lists one row per app among the selected cases, so two rows.
		assertEquals(2, list.getChild("unit_test_svn_login").getModel().getEntryRowCount("appsvnentry"));
		FormView login = TestData.confirmLogin(list);
		// app_b has no settings yet, so confirming fails with an empty-path error naming app_b.
		assertEquals("error: [应用(app_b)的路径为空\r\n]", login.getMessages().get(login.getMessages().size() - 1));

		// With both apps configured, each app's SQL file reaches release while master stays
		// without it.
		storeSettings(appB, url, "release", copy);
		list.itemClick("toolbarap", "btn_checkin");
		login = TestData.confirmLogin(list);
		assertTrue(login.getMessages().toString(), login.isClosed());
		assertTrue(gitFile(remote, "release", "unittest/ide_unit_test_detail_app_a_pre_ins.SQL").contains("caseA"));
		assertTrue(gitFile(remote, "release", "unittest/ide_unit_test_detail_app_b_pre_ins.SQL").contains("caseB"));
		assertNull(gitFile(remote, "master", "unittest/ide_unit_test_detail_app_a_pre_ins.SQL"));
		// Checking in again with no changed cases still closes the login without error.
		list.itemClick("toolbarap", "btn_checkin");
		login = TestData.confirmLogin(list);
		assertTrue(login.getMessages().toString(), login.isClosed());
		// Check-in left the working copy on release. It is switched to master and the remote URL
		// broken, so the next push fails.
		try (Git git = Git.open(copy)) {
			assertEquals("release", git.getRepository().getBranch());
			git.checkout().setName("master").call();
			git.getRepository().getConfig().setString("remote", "origin", "url", url + ".missing");
			git.getRepository().getConfig().save();
		}
		FormView confirm = deleteWithFiles(list, caseA);
		// The failed push reports an error naming app_a, and the list still shows both cases.
		assertTrue(last(confirm), last(confirm).startsWith("error: 应用(app_a)："));
		assertEquals(2, list.getBillList().getRows().size());
		// With the URL restored, OK on the same confirm removes app_a's file from release, keeps
		// app_b's file and leaves one case row.
		try (Git git = Git.open(copy)) {
			git.getRepository().getConfig().setString("remote", "origin", "url", url);
			git.getRepository().getConfig().save();
		}
		confirm.click("btnok");
		assertTrue(TestData.confirmLogin(confirm).isClosed());
		assertTrue(confirm.isClosed());
		assertNull(gitFile(remote, "release", "unittest/ide_unit_test_detail_app_a_pre_ins.SQL"));
		assertTrue(gitFile(remote, "release", "unittest/ide_unit_test_detail_app_b_pre_ins.SQL").contains("caseB"));
		assertEquals(1, list.getBillList().getRows().size());
	}

	@Test
	public void svnCheckInAndDeleteEndInTheRepository() throws Exception {
		System.setProperty("kd.devportal.git", "false");
		// The repository has a folder for app_a only, so the login asks to create a missing path.
		// After Yes, both apps' files exist under their own folders.
		String url = TestData.svnRepository(tmp.newFolder("svn"), "app_a");
		System.setProperty("kd.svn.unittest.url", url);
		System.setProperty("kd.svn.workdir", tmp.newFolder("wc").getPath());
		ListView list = list();
		list.getBillList().select(caseA, caseB);
		list.itemClick("toolbarap", "btn_checkin");
		FormView login = TestData.confirmLogin(list);
		assertEquals("confirm: SVN路径不存在，是否创建?", last(login));
		login.answerConfirm(MessageBoxResult.Yes);
		assertTrue(login.isClosed());
		assertTrue(TestData.svnFile(url, "app_a/ide_unit_test_detail_app_a_pre_ins.SQL").contains("caseA"));
		assertTrue(TestData.svnFile(url, "app_b/ide_unit_test_detail_app_b_pre_ins.SQL").contains("caseB"));

		assertTrue(deleteWithFiles(list, caseA).isClosed());
		assertNull(TestData.svnFile(url, "app_a/ide_unit_test_detail_app_a_pre_ins.SQL"));
		assertEquals(1, list.getBillList().getRows().size());
	}

	@Test
	public void loginOnlyChecksTheAccountAndReturnsIt() throws Exception {
		// Login-only mode takes the app from the appid custom param and fills giturl from that
		// app's settings.
		String url = "file://" + bareRemote().getAbsolutePath();
		storeSettings(appA, url, "master", tmp.newFolder("copy"));
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("unit_test_svn_login");
		parameter.setCustomParam("type", "loginonly");
		parameter.setCustomParam("appid", appA);
		FormView login = TestData.show(parameter);
		assertEquals(url, login.getModel().getValue("giturl"));
		login.getModel().setValue("username", "alice");
		login.getModel().setValue("password", "secret");

		// Three attempts follow. A missing repository gives a connection error. A server answering
		// 401 gives the wrong-credentials message and keeps the form open. The real URL closes the
		// form.
		login.getModel().setValue("giturl", url + ".missing");
		login.click("btnok");
		assertTrue(login.getMessages().toString(), last(login).startsWith("message: 远程仓库连接异常："));
		// Port 0 lets the system pick a free port; stop in finally shuts the server down even when
		// the click throws.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"git\"");
			// A length of -1 sends the 401 with no body; the Basic challenge header is what makes
			// it read as an authentication failure.
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
		});
		server.start();
		try {
			login.getModel().setValue("giturl", "http://localhost:" + server.getAddress().getPort() + "/cases.git");
			login.click("btnok");
		} finally {
			server.stop(0);
		}
		assertEquals("message: 用户名或密码不正确，请确认后重试！", last(login));
		assertFalse(login.isClosed());

		login.getModel().setValue("giturl", url);
		login.click("btnok");
		assertTrue(login.isClosed());
		// The return data carries the entered username, password and URL plus the app id.
		Map<?, ?> account = (Map<?, ?>) login.getReturnData();
		assertEquals(List.of("alice", "secret", url, appA),
				List.of(account.get("username"), account.get("password"), account.get("giturl"), account.get("appid")));
	}

	private static String last(FormView view) {
		return view.getMessages().get(view.getMessages().size() - 1);
	}
}
