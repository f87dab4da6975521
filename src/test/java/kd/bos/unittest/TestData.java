package kd.bos.unittest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.unittest.ExcelDataObject;
import kd.bos.form.unittest.JMXForAnalysis;
import kd.bos.framework.Host;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Host data and cases for the tests, stored the way the host and the forms store them. */
public class TestData {
	private static final String[] TABLES = {"t_meta_bizapp", "t_meta_bizapp_l", "t_meta_bizunit", "t_meta_formdesign",
			"t_meta_formdesign_l", "t_meta_bizunitrelform", "t_meta_entitydesign", "t_meta_pluginscript", "t_sec_user", "t_meta_bizcloud", "t_meta_bizcloud_l", "t_ut_test_bill",
			"t_bas_unittestdetail", "t_bas_unittestdetail_l", "t_bas_unittestdetail_a", "t_bas_unittestdetail_tag",
			"t_bas_unittestresult", "t_bas_unitestresultdetail", "t_bas_unittesthttpdatasets", "t_ut_app_set",
			"t_ut_report_form_white_list", "t_ut_group_type", "t_ut_group_type_l", "t_ut_group_type_case", "t_ut_app_tag_l"};

	/**
	 * Boots the host (its request context on this thread), empties the module's and apps' tables
	 * and forgets the version-control login kept in the session.
	 */
	public static void reset() {
		Host.boot();
		for (String table : TABLES) {
			DB.execute(DBRoute.basedata, "delete from " + table);
		}
		SessionManager.getCurrent().put("smgusername", null);
		SessionManager.getCurrent().put("smgpassword", null);
	}

	public static void sql(String sql, Object... params) {
		DB.execute(DBRoute.meta, sql, params);
	}

	/** An app with its zh_CN name; its id is "app_" + number. */
	public static String app(String number, String name) {
		String id = "app_" + number;
		sql("insert into t_meta_bizapp (FID, FNUMBER) values (?, ?)", id, number);
		sql("insert into t_meta_bizapp_l (FPKID, FID, FLOCALEID, FNAME) values (?, ?, 'zh_CN', ?)", id + "_l", id, name);
		return id;
	}

	/** A cloud with its zh_CN name; its id is "cloud_" + number. */
	public static String cloud(String number, String name, String... appIds) {
		String id = "cloud_" + number;
		sql("insert into t_meta_bizcloud (FID, FNUMBER) values (?, ?)", id, number);
		sql("insert into t_meta_bizcloud_l (FPKID, FID, FLOCALEID, FNAME) values (?, ?, 'zh_CN', ?)", id + "_l", id, name);
		for (String appId : appIds) {
			sql("update t_meta_bizapp set FBIZCLOUDID = ? where FID = ?", id, appId);
		}
		return id;
	}

	/** A function unit of an app (a sub-unit when it has a parent). */
	public static void unit(String id, String number, String appId, String parentId) {
		sql("insert into t_meta_bizunit (FID, FNUMBER, FNAME, FBIZAPPID, FPARENTID) values (?, ?, ?, ?, ?)", id, number, number, appId, parentId);
	}

	/** A form design of that app in a unit; its id is "form_" + number. */
	public static String form(String number, String appId, String unitId, String modelType) {
		String id = "form_" + number;
		sql("insert into t_meta_formdesign (FID, FNUMBER, FBIZAPPID, FMODELTYPE, FDATA) values (?, ?, ?, ?, '<Plugins/>')", id, number, appId, modelType);
		sql("insert into t_meta_formdesign_l (FPKID, FID, FLOCALEID, FNAME) values (?, ?, 'zh_CN', ?)", id + "_l", id, number);
		sql("insert into t_meta_bizunitrelform (FID, FFORMID, FBIZAPPID, FBIZUNITID) values (?, ?, ?, ?)", id + "_r", id, appId, unitId);
		return id;
	}

	/** A saved case of an app whose one plug-in is that sample class (kd.bos.unittest.sample). */
	public static Object storeCase(String number, String appId, String sample) {
		DynamicObject kase = newCase(number, number, appId);
		kase.set("txt_test_plugin", plugins("kd.bos.unittest.sample." + sample));
		return save(kase);
	}

	/** A new case of an app, not yet saved. */
	public static DynamicObject newCase(String number, String name, String appId) {
		DynamicObject kase = BusinessDataServiceHelper.newDynamicObject("ide_unit_test_detail");
		kase.set("txt_number", number);
		kase.set("multi_txt_name", name);
		kase.set("bizappid", appId);
		return kase;
	}

	/** The plug-in list of a case: enabled Java classes. */
	public static String plugins(String... classNames) {
		StringBuilder json = new StringBuilder("{\"value\":[");
		for (int i = 0; i < classNames.length; i++) {
			json.append(i == 0 ? "" : ",").append("{\"Enabled\":true,\"ClassName\":\"").append(classNames[i])
					.append("\",\"Type\":\"0\",\"FPK\":").append(i).append('}');
		}
		return json.append("]}").toString();
	}

	/**
	 * Runs a call that waits on a dispatched job (the service polls its task once a minute and
	 * polls again when woken) and wakes it until it answers.
	 */
	public static <T> T callWaitingOnJob(Callable<T> call) throws Exception {
		RequestContext rc = RequestContext.get();
		FutureTask<T> task = new FutureTask<>(() -> {
			RequestContext.set(rc);
			return call.call();
		});
		Thread caller = new Thread(task);
		caller.start();
		for (int i = 0; i < 600 && !task.isDone(); i++) {
			Thread.sleep(100);
			caller.interrupt();
		}
		return task.get(1, TimeUnit.SECONDS);
	}

	/** The host shows a form from its menu: opened and loaded, with no parent. */
	public static FormView show(FormShowParameter parameter) {
		FormView view = FormView.open(parameter, null);
		view.loadData();
		return view;
	}

	public static FormView show(String formId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		return show(parameter);
	}

	/** A file in the attachment service, as an upload hands it to a form: {url, name}. */
	public static Map<String, String> upload(String name, byte[] content) {
		Map<String, String> file = new HashMap<>();
		file.put("url", FileServiceFactory.getAttachmentFileService().upload(name, new ByteArrayInputStream(content)));
		file.put("name", name);
		return file;
	}

	public static byte[] resource(String path) {
		try (InputStream in = TestData.class.getResourceAsStream(path)) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The stored (URL-encoded) HTTP plan of a test .jmx. */
	public static String plan(String jmx) {
		return URLEncoder.encode((String) JMXForAnalysis.analysisJMXFile(new ByteArrayInputStream(resource("/jmx/" + jmx))).get("result"),
				StandardCharsets.UTF_8);
	}

	/** The app's released entry case (prepare index "0"): it opens and loads the test bill. */
	public static void storeEntryCase(String appId) {
		DynamicObject entry = newCase("entry", "进入应用", appId);
		entry.set("framechose", "1");
		entry.set("checkreleasetype", true);
		entry.set("prepareindex", "0");
		entry.set("jmxcontext", plan("entry.jmx"));
		save(entry);
	}

	/** A local SVN repository in that folder holding those folders; its file: URL. */
	public static String svnRepository(File dir, String... folders) throws SVNException {
		SVNURL url = SVNRepositoryFactory.createLocalRepository(dir, true, true);
		SVNURL[] paths = new SVNURL[folders.length];
		for (int i = 0; i < folders.length; i++) {
			paths[i] = url.appendPath(folders[i], false);
		}
		SVNClientManager.newInstance().getCommitClient().doMkDir(paths, "folders");
		return url.toString();
	}

	/** The text of a file at the head of an SVN repository, or null when there is none. */
	public static String svnFile(String repositoryUrl, String path) throws SVNException {
		FSRepositoryFactory.setup();
		SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(repositoryUrl));
		if (repository.checkPath(path, -1) != SVNNodeKind.FILE) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		repository.getFile(path, -1, null, out);
		return out.toString(StandardCharsets.UTF_8);
	}

	/** The app's entry case and the HTTP case "greet" (greet.jmx) whose data source holds those rows; its key. */
	public static Object storeGreetCase(String appId, List<HashMap<String, String>> rows) {
		storeEntryCase(appId);
		ExcelDataObject data = new ExcelDataObject();
		data.setCaseGroupName("问候");
		data.setCaseName("问候");
		data.setDataList(rows);
		DynamicObject greet = newCase("greet", "问候", appId);
		greet.set("framechose", "1");
		greet.set("jmxcontext", plan("greet.jmx"));
		greet.set("datasourcecontent", SerializationUtils.toJsonString(Collections.singletonMap("data.xlsx", Arrays.asList(data))));
		return save(greet);
	}

	/** The version-control login form the opener showed last, filled in (user alice) and confirmed. */
	public static FormView confirmLogin(FormView opener) {
		FormView login = opener.getChild("unit_test_svn_login");
		login.getModel().setValue("username", "alice");
		login.getModel().setValue("password", "secret");
		login.getModel().setValue("annotation", "check-in");
		login.click("btnok");
		return login;
	}

	public static Object save(DynamicObject object) {
		return BusinessDataServiceHelper.save(object.getDynamicObjectType(), new Object[] {object})[0];
	}
}
