/*
 * Runs plug-in classes through KDUnitTestRunnerManager.RunUnitTest and checks the per-method
 * results it returns. The helper run builds the run map the manager reads: one plug-in info with
 * its type, class name and optional script, the loader class, and the params "k"="v". The tests
 * cover a JUnit class, a step plug-in ordered by TestMethod, a script plug-in ordered by its sort
 * function, a run map without a loader name, and a method cut off by the timeout system property.
 */
package kd.bos.unittest.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.IJUnitTestPlugIn;
import kd.bos.form.unittest.KDCase;
import kd.bos.form.unittest.KDCaseMethodResult;
import kd.bos.form.unittest.KDUnitTestRunnerManager;
import kd.bos.form.unittest.TestMethod;
import kd.bos.unittest.KDUnitTestScriptPlugIn;
import kd.bos.unittest.UnitTestCommonPlugIn;

public class KDUnitTestLoaderTest {

	/**
	 * The runner hands it the run map's param map through initParams before its tests. passes also
	 * checks that the user id set in the request context reaches the thread running it. The
	 * ignored method gives no result, so two results come back.
	 */
	public static class JUnitCase implements IJUnitTestPlugIn {
		private Map<String, Object> params;

		@Override
		public void initParams(Map<String, Object> mapParam) {
			params = mapParam;
		}

		@Test
		public void passes() {
			Assert.assertEquals("v", params.get("k"));
			Assert.assertEquals("7", RequestContext.get().getUserId());
		}

		@Test
		public void fails() {
			Assert.assertEquals(1, 2);
		}

		@Ignore
		@Test
		public void ignored() {
		}
	}

	/**
	 * Steps run by their TestMethod number, not by source order: asserts (1) comes first and
	 * breaks (2) second. Adding to the unit test result is what marks a step as having asserted;
	 * the throwing step has none.
	 */
	public static class StepPlugIn extends UnitTestCommonPlugIn {
		@TestMethod(2)
		@DisplayName("second")
		public void breaks() {
			throw new IllegalStateException("broken step");
		}

		@TestMethod(1)
		@DisplayName("first")
		public void asserts() {
			getUnitTestResult().add("checked " + getParams().get("k"));
		}
	}

	/**
	 * Sleeps far longer than the 200 ms timeout set in methodOutlivingTimeoutFails, whose result
	 * must come back in under 5 s.
	 */
	public static class SlowCase {
		@Test
		public void sleeps() throws InterruptedException {
			Thread.sleep(5000);
		}
	}

	@Before
	public void context() {
		RequestContext.create(true).setUserId("7");
	}

	@After
	public void clearTimeout() {
		// The timeout is a system property, so it is cleared after each test to keep it from
		// reaching the next.
		System.clearProperty(KDTestReference.METHOD_TIMEOUT);
	}

	private static List<KDCaseMethodResult> run(KDCase.CasePluginType type, Class<?> clazz, String context) throws Throwable {
		Map<String, Object> info = new HashMap<>();
		info.put("type", type);
		info.put("class", clazz.getName());
		// The context carries the script source; only the js case passes one.
		if (context != null) {
			info.put("context", context);
		}
		HashMap<String, Object> runMap = new HashMap<>();
		runMap.put("pluginInfos", new ArrayList<>(Collections.singletonList(info)));
		runMap.put("testloaderclass", "kd.bos.unittest.runner.KDUnitTestLoader");
		runMap.put("param", Collections.singletonMap("k", "v"));
		return KDUnitTestRunnerManager.RunUnitTest(runMap);
	}

	private static KDCaseMethodResult byMethod(List<KDCaseMethodResult> results, String method) {
		// get throws when no result has that method name, which fails the test.
		return results.stream().filter(r -> method.equals(r.getMethodName())).findFirst().get();
	}

	@Test
	public void junitClassGivesOneResultPerRunTest() throws Throwable {
		List<KDCaseMethodResult> results = run(KDCase.CasePluginType.javaclass, JUnitCase.class, null);
		assertEquals(2, results.size());
		KDCaseMethodResult passed = byMethod(results, "passes");
		assertTrue(passed.getMessage(), passed.getCompleted());
		assertEquals("执行成功", passed.getMessage());
		assertTrue(passed.getHasassert());
		assertTrue(passed.getConsumeTime() >= 0);
		KDCaseMethodResult failed = byMethod(results, "fails");
		assertFalse(failed.getCompleted());
		assertTrue(failed.getMessage().contains("AssertionError"));
	}

	@Test
	public void runWithoutLoaderNameUsesTheDefaultLoader() throws Throwable {
		Map<String, Object> info = new HashMap<>();
		info.put("type", KDCase.CasePluginType.javaclass);
		info.put("class", StepPlugIn.class.getName());
		HashMap<String, Object> runMap = new HashMap<>();
		runMap.put("pluginInfos", new ArrayList<>(Collections.singletonList(info)));
		assertEquals(2, KDUnitTestRunnerManager.RunUnitTest(runMap).size());
	}

	@Test
	public void unitTestPlugInRunsOrderedSteps() throws Throwable {
		List<KDCaseMethodResult> results = run(KDCase.CasePluginType.javaclass, StepPlugIn.class, null);
		assertEquals(2, results.size());
		assertEquals("first", results.get(0).getName());
		assertTrue(results.get(0).getCompleted());
		assertTrue(results.get(0).getHasassert());
		assertEquals("second", results.get(1).getName());
		assertFalse(results.get(1).getCompleted());
		assertFalse(results.get(1).getHasassert());
		assertTrue(results.get(1).getMessage().contains("broken step"));
	}

	@Test
	public void scriptPlugInRunsItsSortedFunctions() throws Throwable {
		// sort returns [display name, function name] pairs in run order. The functions read the
		// plug-in and the params as script globals, and a thrown string becomes the failed step's
		// message.
		String script = "function sort() { return [['打开', 'open'], ['保存', 'save']]; }\n"
				+ "function open() { plugin.getUnitTestResult().add('opened ' + params.get('k')); }\n"
				+ "function save() { throw 'save refused'; }";
		List<KDCaseMethodResult> results = run(KDCase.CasePluginType.js, KDUnitTestScriptPlugIn.class, script);
		assertEquals(2, results.size());
		assertEquals("open", results.get(0).getMethodName());
		assertTrue(results.get(0).getCompleted());
		assertTrue(results.get(0).getHasassert());
		assertEquals("保存", results.get(1).getName());
		assertFalse(results.get(1).getCompleted());
		assertTrue(results.get(1).getMessage().contains("save refused"));
	}

	@Test
	public void methodOutlivingTimeoutFails() throws Throwable {
		// The value is in milliseconds and appears in the timeout message as "(200ms)".
		System.setProperty(KDTestReference.METHOD_TIMEOUT, "200");
		List<KDCaseMethodResult> results = run(KDCase.CasePluginType.javaclass, SlowCase.class, null);
		assertEquals(1, results.size());
		assertFalse(results.get(0).getCompleted());
		assertTrue(results.get(0).getMessage().contains("方法执行超时(200ms)"));
		assertTrue(results.get(0).getConsumeTime() < 5000);
	}

}
