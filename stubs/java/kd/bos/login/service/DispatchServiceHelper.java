// Stand-in for the platform: calls a registered service by name.
package kd.bos.login.service;

import kd.bos.service.ServiceFactory;

public class DispatchServiceHelper {
	public static Object invokeBOSService(String serviceName, String methodName, Object... args) {
		return ServiceFactory.invoke(serviceName, methodName, args);
	}
}
