package kd.bos.form.unittest;

import java.util.List;
import java.util.Map;

/**
 * @Title:IKDTestLoader
 */
public interface IKDTestLoader {

    /**
     * @param querySqlFilter
     * @param leaveStlFsUnitTestsRunner
     * @return IKDTestReference[]
     * @Title:loadTests
     */
    IKDTestReference[] loadTests(List<Map<String,Object>> querySqlFilter, KDUnitTestRunner leaveStlFsUnitTestsRunner);
}
