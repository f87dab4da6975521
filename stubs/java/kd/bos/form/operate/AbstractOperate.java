// Stand-in for the platform: an operation of a form (its key and its type, e.g. "save").
package kd.bos.form.operate;

public abstract class AbstractOperate {
	private final String operateKey;
	private final String type;

	protected AbstractOperate(String operateKey, String type) {
		this.operateKey = operateKey;
		this.type = type;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public String getType() {
		return type;
	}
}
