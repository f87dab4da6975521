/*
 * The common unit-test plug-in: put first in every form-bound case, it receives the form view and
 * the case params and has no test of its own. Script and HTTP action plug-ins build on it.
 */
package kd.bos.unittest;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.unittest.IUnitTestPlugIn;
import kd.bos.form.unittest.UnitTestContext;

public class UnitTestCommonPlugIn implements IUnitTestPlugIn {
	private IFormView view;
	private Map<String, Object> params;
	private int pluginType = 1;
	private final List<String> unitTestResult = new ArrayList<>();

	@Override
	public boolean IsAborted() {
		return false;
	}

	@Override
	public void OnCreatePlugIn(UnitTestContext context) {
	}

	@Override
	public void Initialize(IFormView formView) {
		this.view = formView;
	}

	@Override
	public void destory() {
		this.view = null;
	}

	@Override
	public void initParams(Map<String, Object> mapParam) {
		this.params = mapParam;
	}

	@Override
	public int getPluginType() {
		return pluginType;
	}

	@Override
	public void setPluginType(int pluginType) {
		this.pluginType = pluginType;
	}

	/** Calls this plug-in's public method of that name and argument count. */
	@Override
	public Object invoke(String sMethodName, Object... args) {
		for (Method method : getClass().getMethods()) {
			if (method.getName().equals(sMethodName) && method.getParameterCount() == args.length) {
				try {
					return method.invoke(this, args);
				} catch (ReflectiveOperationException e) {
					throw new KDException(e, BosErrorCode.systemError);
				}
			}
		}
		throw new KDException(BosErrorCode.systemError, getClass().getName() + "." + sMethodName);
	}

	/** What the steps asserted, one entry per assertion. */
	@Override
	public List<String> getUnitTestResult() {
		return unitTestResult;
	}

	public IFormView getView() {
		return view;
	}

	public Map<String, Object> getParams() {
		return params;
	}
}
