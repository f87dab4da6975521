// Stand-in for the platform: which plug-in of the parent hears that a child form closed.
package kd.bos.form;

import com.alibaba.fastjson.annotation.JSONField;

public class CloseCallBack {
	private final Object plugin;
	private final String actionId;

	public CloseCallBack(Object plugin, String actionId) {
		this.plugin = plugin;
		this.actionId = actionId;
	}

	@JSONField(serialize = false)
	public Object getPlugin() {
		return plugin;
	}

	public String getActionId() {
		return actionId;
	}
}
