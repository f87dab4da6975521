// Stand-in for the platform: a task the scheduler runs.
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public interface Task {
	void execute(RequestContext rc, Map<String, Object> params) throws KDException;

	void setTaskId(String taskId);

	void stop() throws KDException;
}
