// Stand-in for the platform: settings of the developer portal, from system properties:
// kd.devportal.git ("true": git manages the files, else SVN; default true),
// kd.devportal.gitParallel (each user has their own git login; default false) and
// kd.devportal.gitUrl (the common remote; default none).
package kd.bos.servicehelper.util;

public class DevportalCommonUtil {
	public static boolean isGitManageType() {
		return Boolean.parseBoolean(System.getProperty("kd.devportal.git", "true"));
	}

	public static boolean isGitMultiParallel() {
		return Boolean.parseBoolean(System.getProperty("kd.devportal.gitParallel", "false"));
	}

	public static String getGitCommonRemoteUrl() {
		return System.getProperty("kd.devportal.gitUrl", "");
	}
}
