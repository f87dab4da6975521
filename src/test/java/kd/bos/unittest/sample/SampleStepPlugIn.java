package kd.bos.unittest.sample;

import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.unittest.UnitTestCommonPlugIn;

/** A user's step plug-in: the first step asserts, the second fails. */
public class SampleStepPlugIn extends UnitTestCommonPlugIn {
	@TestMethod(1)
	@DisplayName("检查")
	public void check() {
		getUnitTestResult().add("checked");
	}

	@TestMethod(2)
	@DisplayName("失败")
	public void fail() {
		throw new IllegalStateException("step failed");
	}
}
