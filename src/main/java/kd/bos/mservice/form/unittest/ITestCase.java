/*
 * Contract for runnable cases: execute runs a KDCase to a result string, and createRuntimeParams
 * builds its runner parameters.
 */
package kd.bos.mservice.form.unittest;

import java.util.HashMap;

import kd.bos.form.unittest.KDCase;

public interface ITestCase {
	/**
	 * 执行测试用例
	 * 
	 * @param kcase 测试用例
	 * @return 测试结果
	 */
	public String execute(KDCase kcase);
    
	HashMap<String, Object> createRuntimeParams(KDCase kcase);

}
