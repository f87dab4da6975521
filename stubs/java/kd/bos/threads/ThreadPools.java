// Stand-in for the platform: runs work once on a new thread that carries the caller's context.
package kd.bos.threads;

import kd.bos.context.RequestContext;

public class ThreadPools {
	public static void executeOnceIncludeRequestContext(String poolName, Runnable runnable) {
		RequestContext rc = RequestContext.get();
		Thread thread = new Thread(() -> {
			RequestContext.set(rc);
			runnable.run();
		}, poolName);
		thread.setDaemon(true);
		thread.start();
	}
}
