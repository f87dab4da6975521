/*
 * Runs one plug-in info of a case and hands its results to the listener. It is its own
 * identifier: the plug-in class name and its kind. Each test method runs on a thread of its own
 * that carries the caller's RequestContext and is given up after the per-method timeout.
 */
package kd.bos.unittest.runner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.unittest.IKDTestIdentifier;
import kd.bos.form.unittest.IKDTestReference;
import kd.bos.form.unittest.IKDUnitTestClientView;
import kd.bos.form.unittest.KDCaseMethodResult;
import kd.bos.form.unittest.KDTestReferenceFailure;
import kd.bos.form.unittest.KDUnitTestPluginRunner;
import kd.bos.form.unittest.KDUnitTestRunner;

/**
 * Subclasses supply runTests and turn each test into a KDCaseMethodResult through result().
 */
abstract class KDTestReference implements IKDTestReference, IKDTestIdentifier {
	/**
	 * System property holding the per-method timeout in milliseconds; callWithTimeout defaults to
	 * 180000 (three minutes).
	 */
	static final String METHOD_TIMEOUT = "unit_test_case_method_timeOut";

	protected final Map<String, Object> pluginInfo;
	protected final KDUnitTestRunner runner;

	KDTestReference(Map<String, Object> pluginInfo, KDUnitTestRunner runner) {
		this.pluginInfo = pluginInfo;
		this.runner = runner;
	}

	protected abstract void runTests(KDUnitTestPluginRunner pluginRunner, List<KDCaseMethodResult> results) throws Throwable;

	@Override
	public void run(KDUnitTestPluginRunner pluginRunner) {
		List<KDCaseMethodResult> results = new ArrayList<>();
		pluginRunner.getListener().notifyTestStarted(this);
		try {
			runTests(pluginRunner, results);
		} catch (Throwable t) {
			results.add(result(pluginRunner, getName(), getName(), new Date(), t, false));
		}
		pluginRunner.getListener().notifyTestEnded(this);
		pluginRunner.getListener().notifyRunFinished(results);
	}

	protected IFormView getFormView() {
		return (IFormView) runner.getRunnerParams().get(KDUnitTestRunner.CASE_FORM_VIEW);
	}

	@SuppressWarnings("unchecked")
	protected Map<String, Object> getParam() {
		return (Map<String, Object>) runner.getRunnerParams().get("param");
	}

	/** The result of one test; a failure is reported to the listener and kept as the message. */
	protected KDCaseMethodResult result(KDUnitTestPluginRunner pluginRunner, String name, String methodName, Date start,
			Throwable failure, boolean hasassert) {
		// Without a start time, start and end are both "now". Completed is true exactly when there
		// is no failure.
		KDCaseMethodResult result = new KDCaseMethodResult();
		result.setName(name);
		result.setMethodName(methodName);
		result.setStartTime(start == null ? new Date() : start);
		result.setEndTime(new Date());
		result.setCompleted(failure == null);
		result.setHasassert(hasassert);
		if (failure == null) {
			result.setMessage(ResManager.loadKDString("执行成功", "KDTestReference_0", "bos-unittest"));
		} else {
			String trace = pluginRunner.getClassifier().getTrace(failure);
			// An AssertionError is reported as FAILED, and any other throwable as ERROR. The
			// message is the full stack trace.
			reportFailure(pluginRunner, failure instanceof AssertionError ? KDTestReferenceFailure.STATUS_FAILED
					: KDTestReferenceFailure.STATUS_ERROR, trace);
			result.setMessage(trace);
		}
		return result;
	}

	protected void reportFailure(KDUnitTestPluginRunner pluginRunner, String status, String trace) {
		pluginRunner.getListener().notifyTestFailed(new KDTestReferenceFailure(this, status, trace));
	}

	interface Step<T> {
		T run() throws Throwable;
	}

	/** Runs one test method on its own thread with the caller's context, within the timeout. */
	@SuppressWarnings("unchecked")
	protected <T> T callWithTimeout(Step<T> step) throws Throwable {
		// Long.getLong also falls back to the default when the property is not a valid long.
		long timeout = Long.getLong(METHOD_TIMEOUT, 180000L);
		RequestContext rc = runner.getRequestContext();
		// Slot 0 holds the step's return value and slot 1 what it threw. They are read only after
		// join, which makes the worker's writes visible.
		Object[] outcome = new Object[2];
		Thread thread = new Thread(() -> {
			// A new thread needs the caller's RequestContext set explicitly before the step runs.
			RequestContext.set(rc);
			try {
				outcome[0] = step.run();
			} catch (Throwable t) {
				outcome[1] = t;
			}
		}, "unittest-method");
		// As a daemon, a step abandoned after its timeout cannot keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		thread.join(timeout);
		// A thread still alive after the wait is interrupted but not awaited. The TimeoutException
		// message includes the timeout in ms.
		if (thread.isAlive()) {
			thread.interrupt();
			throw new TimeoutException(ResManager.loadKDString("方法执行超时(%sms)", "KDTestReference_1", "bos-unittest", timeout));
		}
		if (outcome[1] != null) {
			throw (Throwable) outcome[1];
		}
		return (T) outcome[0];
	}

	@Override
	public int countTestCases() {
		// Each plug-in info is one entry in the test tree, however many methods it runs.
		return 1;
	}

	@Override
	public void sendTree(IKDUnitTestClientView client) {
		client.visitTreeEntry(this, false, countTestCases());
	}

	@Override
	public IKDTestIdentifier getIdentifier() {
		return this;
	}

	@Override
	public String getName() {
		return (String) pluginInfo.get("class");
	}

	@Override
	public Object getDescription() {
		return pluginInfo.get("type");
	}
}
