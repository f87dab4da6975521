// Stand-in for the platform: calls a registered service by name (every app is served here).
package kd.bos.servicehelper;

import kd.bos.service.ServiceFactory;

public class DispatchServiceHelper {
	public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
		return ServiceFactory.invoke(serviceName, methodName, args);
	}
}
