// Stand-in for the platform: the services by name. The host registers its own in
// host/services.properties, each module in its services.properties ("service.<name>=<class>");
// a call by name takes the public method of that name whose parameters fit the arguments.
package kd.bos.service;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class ServiceFactory {
	private static Map<String, Object> services;

	/** Every registration entry of the host and the modules, in load order. */
	public static synchronized Properties registrations() {
		Properties all = new Properties();
		try {
			List<URL> files = new ArrayList<>();
			files.add(ServiceFactory.class.getClassLoader().getResource("host/services.properties"));
			files.addAll(Collections.list(ServiceFactory.class.getClassLoader().getResources("services.properties")));
			for (URL file : files) {
				try (InputStream in = file.openStream()) {
					all.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return all;
	}

	private static synchronized Map<String, Object> services() {
		if (services == null) {
			services = new LinkedHashMap<>();
			Properties all = registrations();
			for (String key : all.stringPropertyNames()) {
				if (key.startsWith("service.")) {
					services.put(key.substring("service.".length()), newInstance(all.getProperty(key)));
				}
			}
		}
		return services;
	}

	public static Object newInstance(String className) {
		try {
			return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new KDException(e, BosErrorCode.systemError, className);
		}
	}

	public static <T> T getService(Class<T> type) {
		for (Object service : services().values()) {
			if (type.isInstance(service)) {
				return type.cast(service);
			}
		}
		throw new KDException(BosErrorCode.systemError, "no service " + type.getName());
	}

	public static Object getService(String name) {
		Object service = services().get(name);
		if (service == null) {
			throw new KDException(BosErrorCode.systemError, "no service " + name);
		}
		return service;
	}

	/** Calls the named service's public method whose parameters fit the arguments. */
	public static Object invoke(String serviceName, String methodName, Object... args) {
		Object service = getService(serviceName);
		for (Method method : service.getClass().getMethods()) {
			if (method.getName().equals(methodName) && fits(method.getParameterTypes(), args)) {
				try {
					return method.invoke(service, args);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
							: new KDException(e.getCause(), BosErrorCode.systemError, methodName);
				} catch (IllegalAccessException e) {
					throw new KDException(e, BosErrorCode.systemError, methodName);
				}
			}
		}
		throw new KDException(BosErrorCode.systemError, "no method " + serviceName + "." + methodName);
	}

	private static boolean fits(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> type = types[i].isPrimitive() ? java.lang.invoke.MethodType.methodType(types[i]).wrap().returnType() : types[i];
			if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}
}
