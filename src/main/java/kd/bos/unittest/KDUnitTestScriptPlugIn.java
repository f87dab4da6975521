/*
 * Runs a script plug-in (JavaScript, on the Nashorn engine). The script text comes in the param
 * "context"; the script sees the form view as "view", the params as "params" and this plug-in as
 * "plugin" (an assertion is recorded with plugin.getUnitTestResult().add(text)). Its sort()
 * answers [[displayName, functionName], ...], the steps PlugInTestAction runs.
 */
package kd.bos.unittest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.unittest.IKDUnitTestScriptPlugIn;

public class KDUnitTestScriptPlugIn extends UnitTestCommonPlugIn implements IKDUnitTestScriptPlugIn {
	private ScriptEngine engine;

	public KDUnitTestScriptPlugIn() {
		setPluginType(0);
	}

	@Override
	public void initParams(Map<String, Object> mapParam) {
		super.initParams(mapParam);
		engine = new NashornScriptEngineFactory().getScriptEngine();
		engine.put("view", getView());
		engine.put("params", mapParam);
		engine.put("plugin", this);
		try {
			engine.eval((String) mapParam.get("context"));
		} catch (ScriptException e) {
			throw new KDException(e, BosErrorCode.systemError);
		}
		initData();
	}

	@Override
	public Object invoke(String sMethodName, Object... args) {
		try {
			return toJava(((Invocable) engine).invokeFunction(sMethodName, args));
		} catch (ScriptException | NoSuchMethodException e) {
			throw new KDException(e, BosErrorCode.systemError);
		}
	}

	private static Object toJava(Object value) {
		if (value instanceof ScriptObjectMirror && ((ScriptObjectMirror) value).isArray()) {
			List<Object> list = new ArrayList<>();
			for (Object item : ((ScriptObjectMirror) value).values()) {
				list.add(toJava(item));
			}
			return list;
		}
		return value;
	}
}
