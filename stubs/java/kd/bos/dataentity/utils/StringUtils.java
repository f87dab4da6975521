// Stand-in for the platform: string checks (any object is checked by its text).
package kd.bos.dataentity.utils;

public class StringUtils {
	public static boolean isBlank(Object obj) {
		return obj == null || obj.toString().trim().isEmpty();
	}

	public static boolean isNotBlank(Object obj) {
		return !isBlank(obj);
	}

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}
}
