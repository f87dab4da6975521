// Stand-in for the platform: resolves a class by its full name.
package kd.bos.dataentity;

public class TypesContainer {
	public static Class<?> getOrRegister(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("class not found: " + className, e);
		}
	}
}
