/*
 * Runner for "group" requests. It loads cases by the given ids exactly as the base runner does and
 * keeps the base SINGLE run mode.
 */
package kd.bos.mservice.form.unittest.task;

import java.util.List;
import java.util.Map;

import kd.bos.unittest.UnitTestDao;

public class GroupCaseRunner extends AbstractCaseRunner {

	public GroupCaseRunner(){
		super();
	}
	
	public GroupCaseRunner(Integer threadNumbers){
		super(threadNumbers);
	}
	
	@Override
	public List<Map<String, Object>> buildCases(String ids) {
		cases = UnitTestDao.getAllTestCaseByNumbers(ids);
		return cases;
	}
}
