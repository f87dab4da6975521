// Stand-in for the platform: multi-language texts. Only the default (zh_CN) text is held, so a
// text comes back as written; with arguments it is formatted.
package kd.bos.dataentity.resource;

public class ResManager {
	public static String loadKDString(String text, String key, String group, Object... args) {
		if (args == null || args.length == 0) {
			return text;
		}
		return String.format(text, args);
	}
}
