// Stand-in for the platform: the designer's SVN helper, on SVNKit (file:, svn: and http(s): URLs).
// Settings (system properties):
//   kd.svn.unittest.url - the URL holding one unit-test folder per app, <url>/<app number>
//                         (the app's default SVN path; default none: no default path);
//   kd.svn.workdir      - where working copies go, each as <workdir>/<random>/<app number>
//                         (default <java.io.tmpdir>/unittest-svn).
// Commits use msg "username" and "password" (plain or Encrypters-encoded) and "annotation".
package kd.bos.designer.baserecordset;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SVNUtil {
	private static final Log log = LogFactory.getLog(SVNUtil.class);

	static {
		FSRepositoryFactory.setup();
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
	}

	/** The app's default unit-test SVN path: <kd.svn.unittest.url>/<app number>, or "" without that setting. */
	public static String getUnitTestSvnPathByAppId(String appId) {
		String root = System.getProperty("kd.svn.unittest.url", "");
		String appNumber = StringUtils.isBlank(appId) ? null : AbstractDataSetOperater.numberOf(AbstractDataSetOperater.APP_ENTITY, appId);
		if (StringUtils.isBlank(root) || StringUtils.isBlank(appNumber)) {
			return "";
		}
		return root.replaceAll("/+$", "") + "/" + appNumber;
	}

	/** {svnpath, localpath}: a new working-copy folder ending with the app number, checked out when the path exists. */
	public JSONObject getUnitTestSVNMsgByAppId(String path, String appNumber) {
		JSONObject msg = new JSONObject();
		msg.put("svnpath", path);
		File root = new File(System.getProperty("kd.svn.workdir", new File(System.getProperty("java.io.tmpdir"), "unittest-svn").getPath()));
		msg.put("localpath", new File(new File(root, UUID.randomUUID().toString()), appNumber).getAbsolutePath());
		try {
			updateWorkingCopy(msg);
		} catch (SVNException e) {
			log.error("SVN check-out of " + path + " failed: " + e.getMessage());
		}
		return msg;
	}

	/** As above for the app's default path, plus appid and appnumber; {error} when the app has none. */
	public JSONObject getUnitTestSVNMsgByAppId(String bizAppId) {
		String path = getUnitTestSvnPathByAppId(bizAppId);
		if (StringUtils.isBlank(path)) {
			JSONObject ret = new JSONObject();
			ret.put("error", ResManager.loadKDString("应用没有SVN路径", "SVNUtil_0", "bos-designer"));
			return ret;
		}
		String appNumber = AbstractDataSetOperater.numberOf(AbstractDataSetOperater.APP_ENTITY, bizAppId);
		JSONObject msg = getUnitTestSVNMsgByAppId(path, appNumber);
		msg.put("appid", bizAppId);
		msg.put("appnumber", appNumber);
		return msg;
	}

	/** Deletes the files of the forms (names or {number}, within msg preffix/suffix) and commits. */
	public JSONObject delete(JSONObject msg, JSONArray forms) {
		JSONObject ret = new JSONObject();
		try {
			if (updateWorkingCopy(msg) != null) {
				ret.put("notification", ResManager.loadKDString("SVN路径不存在：", "SVNUtil_1", "bos-designer") + msg.get("svnpath"));
				return ret;
			}
			List<String> flist = new ArrayList<>();
			for (Object form : forms == null ? new JSONArray() : forms) {
				String name = form instanceof JSONObject ? ((JSONObject) form).getString("number") : String.valueOf(form);
				File file = new File(msg.getString("localpath"), text(msg, "preffix") + name + text(msg, "suffix"));
				if (file.isFile()) {
					remove(msg, file);
					flist.add(file.getAbsolutePath());
				}
			}
			if (!flist.isEmpty()) {
				ret.put("revision", commit(msg, flist, false));
			}
			ret.put("flist", flist);
		} catch (SVNException e) {
			ret.put("error", e.getMessage());
		}
		return ret;
	}

	/** Creates msg svnpath in the repository, with its missing parent folders. */
	public void createSvnPath(JSONObject msg) throws SVNException {
		SVNClientManager client = client(msg);
		try {
			client.getCommitClient().doMkDir(new SVNURL[] {SVNURL.parseURIEncoded(msg.getString("svnpath"))}, text(msg, "annotation"), null, true);
		} finally {
			client.dispose();
		}
	}

	/** Deletes a file or a folder with everything in it. */
	public void delUnittestFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		try (Stream<Path> walk = Files.walk(file.toPath())) {
			for (Path path : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(path);
			}
		} catch (IOException e) {
			log.error("cannot delete " + file + ": " + e.getMessage());
		}
	}

	private static String text(JSONObject msg, String key) {
		return msg.getString(key) == null ? "" : msg.getString(key);
	}

	private static SVNClientManager client(JSONObject msg) {
		String user = msg.getString("username");
		String password = msg.getString("password");
		try {
			password = Encrypters.decode(password);
		} catch (RuntimeException e) {
			// a plain password
		}
		BasicAuthenticationManager auth = StringUtils.isBlank(user) ? BasicAuthenticationManager.newInstance(new SVNAuthentication[0])
				: BasicAuthenticationManager.newInstance(user, password == null ? new char[0] : password.toCharArray());
		return SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(true), auth);
	}

	/** Checks out msg svnpath into msg localpath, or updates it; {NOPATH: svnpath} when the path does not exist. */
	static JSONObject updateWorkingCopy(JSONObject msg) throws SVNException {
		SVNURL url = SVNURL.parseURIEncoded(msg.getString("svnpath"));
		File local = new File(msg.getString("localpath"));
		SVNClientManager client = client(msg);
		try {
			if (new File(local, ".svn").isDirectory()) {
				client.getUpdateClient().doUpdate(local, SVNRevision.HEAD, SVNDepth.INFINITY, false, false);
				return null;
			}
			if (client.createRepository(url, true).checkPath("", -1) != SVNNodeKind.DIR) {
				JSONObject ret = new JSONObject();
				ret.put("NOPATH", msg.getString("svnpath"));
				return ret;
			}
			client.getUpdateClient().doCheckout(url, local, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
			return null;
		} finally {
			client.dispose();
		}
	}

	/** Commits the files of the working copy (adding new ones first); the new revision, or -1 when nothing changed. */
	static long commit(JSONObject msg, List<String> files, boolean add) throws SVNException {
		SVNClientManager client = client(msg);
		try {
			File[] paths = files.stream().map(File::new).toArray(File[]::new);
			if (add) {
				for (File path : paths) {
					client.getWCClient().doAdd(path, true, false, false, SVNDepth.EMPTY, false, false);
				}
			}
			SVNCommitInfo info = client.getCommitClient().doCommit(paths, false, text(msg, "annotation"), null, null, false, false, SVNDepth.EMPTY);
			if (info.getErrorMessage() != null && info.getNewRevision() < 0) {
				throw new SVNException(info.getErrorMessage());
			}
			return info.getNewRevision();
		} finally {
			client.dispose();
		}
	}

	/** Schedules a working-copy file for deletion. */
	static void remove(JSONObject msg, File file) throws SVNException {
		SVNClientManager client = client(msg);
		try {
			client.getWCClient().doDelete(file, true, false);
		} finally {
			client.dispose();
		}
	}
}
