// Stand-in for the platform: the form service on the session's pages (any instance works on the
// same pages). getConfig opens a form and answers {formId, pageId, ...} ("error_404" for an unknown
// form); invokeAction runs one method on a page ("loadData", "release", "click", "itemClick",
// "setValue" after the "postData" values [{k, v, r}]) and answers the client actions
// [{"a": action, "p": [...]}]; batchInvokeAction replays [{key, methodName, args, postData}].
package kd.bos.mservice.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

public class FormServiceImpl implements FormService {
	private static final List<String> OPEN_KEYS = java.util.Arrays.asList("formId", "billFormId", "type", "clienttype");

	@Override
	public String getConfig(Map<String, Object> params) {
		String formId = (String) params.get("formId");
		boolean list = "list".equals(params.get("type")) || "mobilelist".equals(params.get("type"));
		FormShowParameter parameter = list ? new ListShowParameter() : new FormShowParameter();
		parameter.setFormId(formId);
		if (list) {
			((ListShowParameter) parameter).setBillFormId((String) params.get("billFormId"));
		}
		for (Map.Entry<String, Object> param : params.entrySet()) {
			if (!OPEN_KEYS.contains(param.getKey())) {
				parameter.setCustomParam(param.getKey(), param.getValue());
			}
		}
		Map<String, Object> config = new HashMap<>();
		try {
			FormView view = FormView.open(parameter, null);
			config.put("formId", formId);
			config.put("pageId", view.getPageId());
			config.put("billFormId", params.get("billFormId"));
		} catch (RuntimeException e) {
			config.put("formId", "error_404");
			config.put("pageId", parameter.getPageId());
		}
		return JSON.toJSONString(config);
	}

	@Override
	public String invokeAction(String pageId, String key, String methodName, Object[] args, List<Object> postData) {
		return JSON.toJSONString(run(pageId, key, methodName, args, postData));
	}

	private List<Map<String, Object>> run(String pageId, String key, String methodName, Object[] args, List<?> postData) {
		FormView view = (FormView) SessionManager.getCurrent().getView(pageId);
		List<Map<String, Object>> actions = new ArrayList<>();
		if (view == null) {
			if (!"release".equals(methodName)) {
				Map<String, Object> p = new HashMap<>();
				p.put("errorTitle", "page not found");
				p.put("errorInfo", String.valueOf(pageId));
				Map<String, Object> error = new HashMap<>();
				error.put("a", "showErrMsg");
				error.put("p", java.util.Collections.singletonList(p));
				actions.add(error);
			}
			return actions;
		}
		for (Object value : postData == null ? new ArrayList<>() : postData) {
			JSONObject update = (JSONObject) JSON.toJSON(value);
			if (update.containsKey("r")) {
				view.getModel().setValue(update.getString("k"), update.get("v"), update.getIntValue("r"));
			} else {
				view.getModel().setValue(update.getString("k"), update.get("v"));
			}
		}
		switch (methodName) {
		case "loadData":
			view.loadData();
			break;
		case "release":
			view.release();
			break;
		case "click":
			view.click(key);
			break;
		case "itemClick":
			view.itemClick(key, String.valueOf(args[0]));
			break;
		case "setValue":
			view.getModel().setValue(key, args[0]);
			break;
		default:
			throw new IllegalArgumentException("unsupported method " + methodName);
		}
		actions.addAll(view.takeActions());
		return actions;
	}

	@Override
	public String batchInvokeAction(String pageId, String params) {
		List<Map<String, Object>> actions = new ArrayList<>();
		JSONArray calls = JSON.parseArray(params);
		for (int i = 0; i < calls.size(); i++) {
			JSONObject call = calls.getJSONObject(i);
			JSONArray args = call.getJSONArray("args");
			actions.addAll(run(pageId, call.getString("key"), call.getString("methodName"),
					args == null ? new Object[0] : args.toArray(), call.getJSONArray("postData")));
		}
		return JSON.toJSONString(actions);
	}
}
