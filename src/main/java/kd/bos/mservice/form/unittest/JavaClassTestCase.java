/*
 * Runs a plain Java unit-test case without opening a form. execute copies the case's identity
 * fields into the shared testResult, calls testJunitFunction, and returns testResult serialized as
 * JSON. When anything is thrown, the returned JSON carries the stack trace and node information
 * instead. The page held in currentPageId is released in the finally block on every path.
 */
package kd.bos.mservice.form.unittest;

import java.util.Date;
import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.unittest.KDCase;

public class JavaClassTestCase extends TestCase implements ITestCase {

	@Override
	public String execute(KDCase kcase) {

		String appInfo = "";
		// 1.创建结果集，并设置初值
		testResult.setStartTime(new Date());
		testResult.setStatus(0);
		testResult.setCaseId(kcase.getId());
		testResult.setCaseNumber(kcase.getNumber());
		testResult.setCaseLevel(kcase.getLevel());
		testResult.setDeviceType(kcase.getDevicetype());
		testResult.setQueryListNumber(kcase.getQuerylistnumber());
		testResult.setName(kcase.getName());
		testResult.setCaseFrame(kcase.getFrame());
		testResult.setResponser(kcase.getResponser());
		testResult.setAppid(kcase.getAppid());
		testResult.setAppname(kcase.getAppname());

		String sRet = null;
		try {
			testJunitFunction(kcase);
			testResult.setEndTime(new Date());
			testResult.setMessage(ResManager.loadKDString("测试成功!", "JavaClassTestCase_0",
                    "bos-unittest", new Object[0]));
			testResult.setCompleted(true);
			sRet = SerializationUtils.toJsonString(testResult);

			return sRet;

		} catch (Throwable e) {
			// Any Throwable, Errors included, is caught here, so the case is reported as failed
			// with status 1 instead of escaping to the caller.
			testResult.setMessage(getTrace(e));
			testResult.setCompleted(false);
			testResult.setStatus(1);

			// 获取节点信息
			appInfo = this.getNodeInfo();
			testResult.setMessage((testResult.getMessage() + System.getProperty("line.separator")) + appInfo);
            
        } finally {
            // On success the returned JSON is already fixed before this block runs. The
            // serialization here therefore supplies only the failure path's string, which is
            // returned below.
            testResult.setEndTime(new Date());
			sRet = SerializationUtils.toJsonString(testResult);
			
			// 释放资源
			release(this.currentPageId);
        }
        return sRet;
	}

	@Override
	public HashMap<String, Object> createRuntimeParams(KDCase kcase) {
		// 动态表单控件单元测试中，无需特定参数
		return super.createRuntimeParams(kcase);
	}

}
