package kd.bos.form.unittest;

import java.util.List;
import java.util.Map;

/**
 * @Title:IKDTestLoader
 */
public interface IKDTestLoader {

    /**
     * @param pluginInfos
     * @param runner
     * @return IKDTestReference[]
     * @Title:loadTests
     */
    IKDTestReference[] loadTests(List<Map<String,Object>> pluginInfos, KDUnitTestRunner runner);
}
