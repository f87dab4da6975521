// Stand-in for the platform: wraps work for a pool thread; the thread's context is cleared after.
package kd.bos.thread;

import kd.bos.context.RequestContext;

public class ThreadLifeCycleManager {
	public static Runnable wrapRunnable(Runnable runnable) {
		return () -> {
			try {
				runnable.run();
			} finally {
				RequestContext.set(null);
			}
		};
	}
}
