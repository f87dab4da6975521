/*
 * Collects a unit-test plugin's test steps and runs them one at a time. Search turns either
 * annotated Java methods or the list returned by a JS plugin's sort function into PlugInTestAction
 * objects ordered by executeSeq. Execute invokes one step and records the outcome as a
 * KDCaseMethodResult. All actions call into the static PlugIn field, which each Search overwrites.
 * So Search must run before Execute, and actions from an earlier Search run against the most
 * recently searched plugin.
 */
package kd.bos.mservice.form.unittest;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.IUnitTestPlugIn;
import kd.bos.form.unittest.KDCaseMethodResult;
import kd.bos.form.unittest.TestMethod;

public class PlugInTestAction implements Comparator<PlugInTestAction> {
	private static final String JS_PLUGIN_SORT_NAME = "sort";

	/**
	 * Holds either a reflected method, called with no arguments on PlugIn, or a function name
	 * passed to PlugIn.invoke for script plugins. When both are set, the reflected method is used.
	 */
	public static class MyMethod {
		public Method method = null;
		public String methodName;

		public String getName() {
			if (method != null)
				return method.getName();
			return methodName;
		}

		public void invoke() throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
			if (method != null)
				method.invoke(PlugIn);
			else
				PlugIn.invoke(methodName);
		}
	}

	private static void addTestActionFromMethod(List<PlugInTestAction> actions, Method[] ms, IUnitTestPlugIn plugin) {
		for (Method method : ms) {
			Annotation[] methodAnnotations = method.getDeclaredAnnotations();
			// Methods with fewer than two annotations cannot carry both TestMethod and
			// DisplayName, so they are skipped early. Only methods with both become actions, and
			// TestMethod's value becomes the sort key.
			if (methodAnnotations.length < 2)
				continue;

			boolean bHaveTestmethod = false;
			boolean bHaveDisplayName = false;
			int iExecuteSeq = 0;
			String sDisplayName = null;
			for (Annotation anno : methodAnnotations) {
				if (anno.annotationType() == TestMethod.class) {
					iExecuteSeq = ((TestMethod) anno).value();
					bHaveTestmethod = true;
				} else if (anno.annotationType() == DisplayName.class) {
					sDisplayName = ((DisplayName) anno).value();
					bHaveDisplayName = true;
				}
			}

			if (bHaveTestmethod && bHaveDisplayName) {
				PlugInTestAction action = new PlugInTestAction();
				action.displayName = sDisplayName;
				action.executeSeq = iExecuteSeq;
				PlugIn = plugin;
				action.method = new MyMethod();
				action.method.method = method;
				actions.add(action);
			}
		}
	}

	public static List<PlugInTestAction> Search(IUnitTestPlugIn plugin, boolean bSearchParent) {
		List<PlugInTestAction> actions = new ArrayList<PlugInTestAction>();
		if (plugin == null)
			return null;

		if (bSearchParent) {
			// 获取父类函数定义
			Method[] msParent = plugin.getClass().getSuperclass().getDeclaredMethods();
			addTestActionFromMethod(actions, msParent, plugin);
		}

		// JS支持sort函数定义
		if (plugin.getPluginType() == 0) {
			try {
				@SuppressWarnings("unchecked")
				List<List<Object>> lst = (List<List<Object>>) plugin.invoke(JS_PLUGIN_SORT_NAME);
				for (int i = 0; i < lst.size(); ++i) {
					List<Object> innerList = lst.get(i);
					PlugInTestAction action = new PlugInTestAction();
					action.displayName = innerList.get(0).toString();
					action.executeSeq = i;
					PlugIn = plugin;

					action.method = new MyMethod();
					action.method.methodName = innerList.get(1).toString();
					actions.add(action);
				}
			} catch (Exception e) {
				throw new RuntimeException("Unit test js plugin have not function " + JS_PLUGIN_SORT_NAME + "()", e);
			}
			return actions;
		}

		// 获取控件定义
		Method[] ms = plugin.getClass().getDeclaredMethods();
		addTestActionFromMethod(actions, ms, plugin);

		// 按顺序排列
		if (actions.size() > 1) {
			PlugInTestAction comp = new PlugInTestAction();
			Collections.sort(actions, comp);
		}
		return actions;
	}

	public static IUnitTestPlugIn PlugIn;
	private MyMethod method;
	private String displayName;
	private int executeSeq;

	public String getDisplayName() {
		return displayName;
	}

	public String getMethodName() {
		return method.getName();
	}

	// 执行
	public KDCaseMethodResult Execute() {
		KDCaseMethodResult ret = new KDCaseMethodResult();
		try {
			ret.setCompleted(false);
			ret.setName(this.displayName);
			ret.setMethodName(this.method.getName());
			ret.setStartTime(new Date());

			method.invoke();

			ret.setEndTime(new Date());
			ret.setCompleted(true);
		} catch (Exception e) {
			// A failure returns here with completed still false, so the finally block leaves the
			// stack-trace message in place. Only Exceptions are caught; Errors propagate to the
			// caller.
			ret.setEndTime(new Date());
			ret.setCompleted(false);
			// 用getMessage会丢失详细信息
			String errorInfo = getErrorInfoFromException(e);
			ret.setMessage(errorInfo);
			return ret;
		} finally {
			// 执行成功
			if (ret.getCompleted()) {
				ret.setMessage(ResManager.loadKDString("执行成功", "PlugInTestAction_0",
                        "bos-unittest", new Object[0]));
			}
		}
		return ret;
	}

	@Override
	public int compare(PlugInTestAction o1, PlugInTestAction o2) {
		return Integer.compare(o1.executeSeq, o2.executeSeq);
	}

	/**
	 * Keeps the full stack trace, including the cause chain of an InvocationTargetException from a
	 * reflected call, framed by CRLF line breaks.
	 */
	private String getErrorInfoFromException(Exception e) {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			return "\r\n" + sw + "\r\n";
		} catch (Exception e2) {
			return "bad getErrorInfoFromException";
		}
	}
}
