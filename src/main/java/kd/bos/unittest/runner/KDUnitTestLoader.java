/*
 * The test loader a case run names by class: one test reference per plug-in info, by kind. A
 * Java class that is an IUnitTestPlugIn, a script plug-in and an HTTP action plug-in run their
 * steps through PlugInTestAction; any other Java class runs as a JUnit 4 class.
 */
package kd.bos.unittest.runner;

import java.util.List;
import java.util.Map;

import kd.bos.form.unittest.IKDTestLoader;
import kd.bos.form.unittest.IKDTestReference;
import kd.bos.form.unittest.IUnitTestPlugIn;
import kd.bos.form.unittest.KDCase;
import kd.bos.form.unittest.KDUnitTestRunner;

public class KDUnitTestLoader implements IKDTestLoader {

	@Override
	public IKDTestReference[] loadTests(List<Map<String, Object>> pluginInfos, KDUnitTestRunner runner) {
		IKDTestReference[] references = new IKDTestReference[pluginInfos.size()];
		for (int i = 0; i < references.length; i++) {
			Map<String, Object> pluginInfo = pluginInfos.get(i);
			Class<?> clazz = (Class<?>) pluginInfo.get("clazz");
			if (pluginInfo.get("type") != KDCase.CasePluginType.javaclass || IUnitTestPlugIn.class.isAssignableFrom(clazz)) {
				references[i] = new PlugInTestReference(pluginInfo, runner);
			} else {
				references[i] = new JUnitTestReference(pluginInfo, runner);
			}
		}
		return references;
	}
}
