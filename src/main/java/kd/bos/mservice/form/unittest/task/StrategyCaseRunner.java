/*
 * Loads cases by number in the same way as NumberCaseRunner, but does not override getRunType, so
 * it keeps the base runner's run type.
 */
package kd.bos.mservice.form.unittest.task;

import java.util.List;
import java.util.Map;

import kd.bos.unittest.UnitTestDao;

public class StrategyCaseRunner extends AbstractCaseRunner {

    public StrategyCaseRunner(){}

    public StrategyCaseRunner(Integer threadNumbers){
        super(threadNumbers);
    }

    @Override
    public List<Map<String, Object>> buildCases(String ids) {
        this.cases = UnitTestDao.getAllTestCaseByNumbers(ids);
        return this.cases;
    }
}
