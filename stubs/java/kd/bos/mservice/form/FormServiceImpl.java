// Stand-in for the platform: the form service on the session's pages.
package kd.bos.mservice.form;

import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class FormServiceImpl implements FormService {
	@Override
	public String getConfig(Map<String, Object> params) {
		throw new KDException(BosErrorCode.systemError, "no form runtime");
	}

	@Override
	public String invokeAction(String pageId, String key, String methodName, Object[] args, List<Object> postData) {
		if (pageId == null && "release".equals(methodName)) {
			return "[]";
		}
		throw new KDException(BosErrorCode.systemError, "no form runtime");
	}

	@Override
	public String batchInvokeAction(String pageId, String params) {
		throw new KDException(BosErrorCode.systemError, "no form runtime");
	}
}
