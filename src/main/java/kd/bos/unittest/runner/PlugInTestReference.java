/*
 * Runs an IUnitTestPlugIn (a Java plug-in, a script plug-in or an HTTP action plug-in): the
 * plug-in is created and initialised, then its steps, found by PlugInTestAction.Search, run in
 * order. A step asserted when it added to the plug-in's getUnitTestResult(). Script and action
 * plug-ins find their plug-in info (context, appEnv, ...) among the params. PlugInTestAction
 * keeps the searched plug-in in a static field, so plug-ins run one at a time.
 */
package kd.bos.unittest.runner;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.unittest.IUnitTestPlugIn;
import kd.bos.form.unittest.KDCase;
import kd.bos.form.unittest.KDCaseMethodResult;
import kd.bos.form.unittest.KDTestReferenceFailure;
import kd.bos.form.unittest.KDUnitTestPluginRunner;
import kd.bos.form.unittest.KDUnitTestRunner;
import kd.bos.form.unittest.UnitTestContext;
import kd.bos.mservice.form.unittest.PlugInTestAction;

class PlugInTestReference extends KDTestReference {

	PlugInTestReference(Map<String, Object> pluginInfo, KDUnitTestRunner runner) {
		super(pluginInfo, runner);
	}

	@Override
	protected void runTests(KDUnitTestPluginRunner pluginRunner, List<KDCaseMethodResult> results) throws Throwable {
		IUnitTestPlugIn plugin = (IUnitTestPlugIn) ((Class<?>) pluginInfo.get("clazz")).getDeclaredConstructor().newInstance();
		Map<String, Object> params = new HashMap<>();
		if (getParam() != null) {
			params.putAll(getParam());
		}
		if (pluginInfo.get("type") != KDCase.CasePluginType.javaclass) {
			params.putAll(pluginInfo);
		}
		plugin.OnCreatePlugIn(new UnitTestContext());
		plugin.Initialize(getFormView());
		plugin.initParams(params);
		try {
			synchronized (PlugInTestAction.class) {
				for (PlugInTestAction action : PlugInTestAction.Search(plugin, true)) {
					if (plugin.IsAborted()) {
						break;
					}
					results.add(execute(pluginRunner, plugin, action));
				}
			}
		} finally {
			plugin.destory();
		}
	}

	private KDCaseMethodResult execute(KDUnitTestPluginRunner pluginRunner, IUnitTestPlugIn plugin, PlugInTestAction action) {
		int asserts = countAsserts(plugin);
		Date start = new Date();
		try {
			KDCaseMethodResult result = callWithTimeout(action::Execute);
			result.setHasassert(countAsserts(plugin) > asserts);
			if (!result.getCompleted()) {
				reportFailure(pluginRunner, KDTestReferenceFailure.STATUS_ERROR, result.getMessage());
			}
			return result;
		} catch (Throwable t) {
			return result(pluginRunner, action.getDisplayName(), action.getMethodName(), start, t, countAsserts(plugin) > asserts);
		}
	}

	private static int countAsserts(IUnitTestPlugIn plugin) {
		List<String> asserts = plugin.getUnitTestResult();
		return asserts == null ? 0 : asserts.size();
	}
}
