/*
 * Runs a JUnit 4 class: one result per test run (ignored tests give none). An instance that is
 * an IJUnitTestPlugIn gets the form view and the case params before its test and destory() after.
 */
package kd.bos.unittest.runner;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.runner.Description;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

import kd.bos.form.unittest.IJUnitTestPlugIn;
import kd.bos.form.unittest.KDCaseMethodResult;
import kd.bos.form.unittest.KDUnitTestPluginRunner;
import kd.bos.form.unittest.KDUnitTestRunner;

class JUnitTestReference extends KDTestReference {

	JUnitTestReference(Map<String, Object> pluginInfo, KDUnitTestRunner runner) {
		super(pluginInfo, runner);
	}

	@Override
	protected void runTests(KDUnitTestPluginRunner pluginRunner, List<KDCaseMethodResult> results) throws Throwable {
		RunNotifier notifier = new RunNotifier();
		notifier.addListener(new RunListener() {
			// Reset in testStarted for each method. JUnit notifies sequentially, so one pair of
			// fields serves all methods.
			private Date start;
			private Throwable failure;

			@Override
			public void testStarted(Description description) {
				start = new Date();
				failure = null;
			}

			@Override
			public void testFailure(Failure f) {
				// A failure without a method name belongs to the class, e.g. a failing
				// @BeforeClass. It is recorded under the class name with hasassert false.
				if (f.getDescription().getMethodName() == null) {
					results.add(result(pluginRunner, getName(), getName(), new Date(), f.getException(), false));
				} else {
					failure = f.getException();
				}
			}

			@Override
			public void testFinished(Description description) {
				// testFinished follows any testFailure of the same method, so failure is already
				// set here. Every finished method counts as having asserted.
				results.add(result(pluginRunner, description.getDisplayName(), description.getMethodName(), start, failure, true));
			}
		});
		new CaseRunner((Class<?>) pluginInfo.get("clazz")).run(notifier);
	}

	private class CaseRunner extends BlockJUnit4ClassRunner {

		CaseRunner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected Object createTest() throws Exception {
			Object test = super.createTest();
			// Done before any @Before runs, so set-up code already sees the view and params.
			if (test instanceof IJUnitTestPlugIn) {
				((IJUnitTestPlugIn) test).Initialize(getFormView());
				((IJUnitTestPlugIn) test).initParams(getParam());
			}
			return test;
		}

		@Override
		protected Statement methodInvoker(FrameworkMethod method, Object test) {
			Statement invoker = super.methodInvoker(method, test);
			return new Statement() {
				@Override
				public void evaluate() throws Throwable {
					try {
						// Only the method body runs under the timeout, because @Before and @After
						// wrap this statement on the calling thread.
						callWithTimeout(() -> {
							invoker.evaluate();
							return null;
						});
					} finally {
						// Released even after a timeout or failure. A timed-out body may still be
						// running on its abandoned thread.
						if (test instanceof IJUnitTestPlugIn) {
							((IJUnitTestPlugIn) test).destory();
						}
					}
				}
			};
		}
	}
}
