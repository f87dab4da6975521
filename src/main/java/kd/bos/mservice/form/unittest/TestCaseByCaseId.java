/*
 * Runs a stored test case by its number. It loads the case record, builds a KDCase and picks the
 * ITestCase implementation that matches the case type. It executes that implementation and returns
 * the JSON text that the implementation produces. When no record exists, it returns a serialized
 * not-run result instead, naming the tenant and account it searched under.
 */
package kd.bos.mservice.form.unittest;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.unittest.KDCase;
import kd.bos.unittest.UnitTestDao;

public class TestCaseByCaseId {
    public TestObjectResult testResult = new TestObjectResult();

    /**
     * Holds the executed case object after a successful lookup, so callers can read its state. It
     * stays null when the case is missing.
     */
    public TestCase tcase;

    public String execute(String casenumber, boolean oneUser)
    {
        Map<String, Object> caseInfo = UnitTestDao.getTestCase(casenumber);
        if(caseInfo != null)
        {
            ITestCase tc = null;
            KDCase kcase = KDCase.build(caseInfo);
            KDCase.CaseType tp = kcase.getCaseType();
            if(tp == KDCase.CaseType.JavaClass  )
            {
                tc = new JavaClassTestCase();
            }
            else if(tp == KDCase.CaseType.JavaClassWithform )
            {
                tc = new JavaClassWithFormTestCase();
            }
            else if(tp == KDCase.CaseType.HttpActionFrame )
            {
                tc = new HttpActionFrameTestCase();
            }
            // An unrecognized case type throws with the whole case serialized into the message.
            if(tc == null)
                throw new KDException(BosErrorCode.bOS,"测试用例类型非法!" + SerializationUtils.toJsonString(kcase));
            String ret = tc.execute(kcase);

            // The cast requires the chosen implementation to be a TestCase.
            tcase = (TestCase)tc;
            return ret;
        }
        else
        {
            // 记录开始时间
            testResult.setStartTime(new Date());
            // 标记为执行结果失败
            testResult.setCompleted(false);
            // 标记为未执行测试方法
            testResult.setStatus(1);
            // 记录结束时间，此处认为开始与结束时间相同
            testResult.setEndTime(new Date());
            // 设置输出信息
			testResult.setMessage(String.format(
					ResManager.loadKDString("未找到当前用例 caseNumber=(%s):RequestContext.tenantid=%s,RequestContext.accountid=%s",
							"TestCaseByCaseId_0", "bos-unittest"),
					casenumber, RequestContext.get().getTenantId(), RequestContext.get().getAccountId()));
            // Status 1 marks that no test method ran. Start and end times are equal, so the
            // consumed time is 0.
            return SerializationUtils.toJsonString(testResult);
        }
    }
}
