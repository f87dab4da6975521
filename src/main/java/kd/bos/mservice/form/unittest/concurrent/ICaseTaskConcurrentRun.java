/*
 * Declares how test cases are loaded by ids, which run mode to use, and how a run yields a JSON
 * result.
 */
package kd.bos.mservice.form.unittest.concurrent;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;

public interface ICaseTaskConcurrentRun {
	enum RUN_TYPE {
		SINGLE,MULTI,MULTI_BY_APP,MULTI_BY_UNIT
	}
	List<Map<String, Object>> buildCases(String ids);
	RUN_TYPE getRunType() ;
	String run(RequestContext rc);
}
