/*
 * Drives test references by passing itself to each one. A reference reads the listener and the
 * classifier back through the getters. ThreadRunTest runs a single reference on another thread
 * after installing the RequestContext captured when the task was built.
 */
package kd.bos.form.unittest;

import kd.bos.context.RequestContext;

public class KDUnitTestPluginRunner {

	private IKDListensToTestExecutions fExecutionListener;
	private IKDClassifiesThrowables fClassifier;
	public KDUnitTestPluginRunner(IKDListensToTestExecutions listener, IKDClassifiesThrowables classifier) {
		this.fClassifier = classifier;
		this.fExecutionListener = listener;
	}
	public void run(IKDTestReference[] suites) {
		// An empty array runs nothing, while a null array throws NullPointerException at the
		// length check.
		if (suites.length > 0) {
			for (IKDTestReference suite : suites) {
				suite.run(this);
			}
		}
	}
	public IKDListensToTestExecutions getListener() {
		return this.fExecutionListener;
	}
	public IKDClassifiesThrowables getClassifier() {
		return this.fClassifier;
	}
	
	static class ThreadRunTest implements Runnable
	{
		private IKDTestReference testReference;
		private KDUnitTestPluginRunner pluginRunner;
		private RequestContext rc;
		public ThreadRunTest(IKDTestReference testReference, KDUnitTestPluginRunner pluginRunner, RequestContext rc)
		{
			this.testReference = testReference;
			this.pluginRunner = pluginRunner;
			this.rc = rc;
		}
		@Override
		public void run() {
			// 设置当前线程RequsetContext
			RequestContext.set(this.rc);
			// The context is set before the reference runs, so the test code executed on this
			// thread sees rc.
			testReference.run(this.pluginRunner);
		}
		
	}
}
