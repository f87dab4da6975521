/*
 * One case group of an HTTP (JMX) script: its name and the test cases it holds.
 */
package kd.bos.form.unittest;

import java.util.List;

/**
 * 用例分组
 */
public class UnitTestGroup {
	private String name;
	private List<UnitTestCase> unitTestCases;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<UnitTestCase> getUnitTestCases() {
		return unitTestCases;
	}

	public void setUnitTestCases(List<UnitTestCase> unitTestCases) {
		this.unitTestCases = unitTestCases;
	}
}
