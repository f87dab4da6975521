// Stand-in for the platform: array helpers.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {
	public static boolean isNotEmpty(Object[] array) {
		return array != null && array.length > 0;
	}

	public static <T> T[] add(T[] array, T element) {
		T[] grown = Arrays.copyOf(array, array.length + 1);
		grown[array.length] = element;
		return grown;
	}
}
