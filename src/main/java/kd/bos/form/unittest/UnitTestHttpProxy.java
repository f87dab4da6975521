/*
 * Holds one HTTP step of a test case: its name and number, the invoke method, request parameters,
 * and lists of assertions, regex extractions and constant timers, with a link back to the owning
 * UnitTestCase.
 */
package kd.bos.form.unittest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 真正执行的HttpProxy
 * 
 *
 */
public class UnitTestHttpProxy {
	private String name;
	private String number;
	private List<AssertController> assertController;
	private List<RegularController> regularController;
	/**
	 * Back-reference to the owning case. Nothing here adds this proxy to that case's list, so the
	 * caller keeps the two in step.
	 */
	private UnitTestCase parentCase;
	private HTTPInvokeMethod invokeMethod;
	/**
	 * The only field with a default: an empty mutable map that getParams returns directly, so
	 * callers may add to it, while setParams swaps in the given map.
	 */
	private Map<String, Object> params = new HashMap<String, Object>();
	/**
	 * Like the other lists, this is null until set.
	 */
	private List<ConstantTimer> constantTimerList;

	public List<ConstantTimer> getConstantTimerList() {
		return constantTimerList;
	}

	public void setConstantTimerList(List<ConstantTimer> constantTimerList) {
		this.constantTimerList = constantTimerList;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public List<AssertController> getAssertController() {
		return assertController;
	}

	public void setAssertController(List<AssertController> assertController) {
		this.assertController = assertController;
	}

	public List<RegularController> getRegularController() {
		return regularController;
	}

	public void setRegularController(List<RegularController> regularController) {
		this.regularController = regularController;
	}

	public UnitTestCase getParentCase() {
		return parentCase;
	}

	public void setParentCase(UnitTestCase parentCase) {
		this.parentCase = parentCase;
	}

	public HTTPInvokeMethod getInvokeMethod() {
		return invokeMethod;
	}

	public void setInvokeMethod(HTTPInvokeMethod invokeMethod) {
		this.invokeMethod = invokeMethod;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

}
