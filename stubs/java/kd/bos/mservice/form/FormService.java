// Stand-in for the platform: the form service the client calls (open a form, run its actions).
package kd.bos.mservice.form;

import java.util.List;
import java.util.Map;

public interface FormService {
	String getConfig(Map<String, Object> params);

	String invokeAction(String pageId, String key, String methodName, Object[] args, List<Object> postData);

	String batchInvokeAction(String pageId, String params);
}
