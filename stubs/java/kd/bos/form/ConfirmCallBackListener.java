// Stand-in for the platform: the id of a confirm and the plug-in that hears its answer (every
// plug-in of the form when none is given).
package kd.bos.form;

public class ConfirmCallBackListener {
	private final String callBackId;
	private final Object plugin;

	public ConfirmCallBackListener(String callBackId) {
		this(callBackId, null);
	}

	public ConfirmCallBackListener(String callBackId, Object plugin) {
		this.callBackId = callBackId;
		this.plugin = plugin;
	}

	public String getCallBackId() {
		return callBackId;
	}

	public Object getPlugin() {
		return plugin;
	}
}
