// Stand-in for the platform: this node's identity, from system properties.
package kd.bos.instance;

public class Instance {
	public static String getAppName() {
		return System.getProperty("appName", "mservice");
	}

	public static String getInstanceId() {
		return System.getProperty("instanceId", "local");
	}

	public static String[] getAppIds() {
		return System.getProperty("appIds", "bos").split(",");
	}

	public static String[] getDeployedAppIds() {
		return getAppIds();
	}
}
