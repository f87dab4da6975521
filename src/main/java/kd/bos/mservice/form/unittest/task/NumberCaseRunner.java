/*
 * Loads test cases through UnitTestDao by the case numbers passed in ids and reports the MULTI run
 * type to the base runner.
 */
package kd.bos.mservice.form.unittest.task;

import java.util.List;
import java.util.Map;

import kd.bos.mservice.form.unittest.concurrent.ICaseTaskConcurrentRun;
import kd.bos.unittest.UnitTestDao;

/**
 * 编号执行器
 *
 */
public class NumberCaseRunner extends AbstractCaseRunner {

    public NumberCaseRunner() {
        super();
    }

    public NumberCaseRunner(Integer threadNumbers) {
        super(threadNumbers);
    }

    @Override
    public List<Map<String, Object>> buildCases(String ids) {
        // The inherited cases field is overwritten on every call, so a later call replaces the
        // earlier list.
        this.cases = UnitTestDao.getAllTestCaseByNumbers(ids);
        return cases;
    }

    @Override
    public ICaseTaskConcurrentRun.RUN_TYPE getRunType() {
        return ICaseTaskConcurrentRun.RUN_TYPE.MULTI;
    }

}
