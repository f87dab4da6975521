// Stand-in for the platform: reflection helpers.
package kd.bos.orm.util;

import java.lang.reflect.AccessibleObject;

public class ReflectionUtils {
	public static void makeAccessible(AccessibleObject object) {
		object.setAccessible(true);
	}
}
