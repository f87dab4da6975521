// Stand-in for the platform: installs a saved request context on the current thread.
package kd.bos.context;

public class RequestContextCreator {
	public static void restoreForMQ(RequestContext rc) {
		RequestContext.set(rc);
	}
}
