// Stand-in for the platform: an operation run on a form's data.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
	public FormOperate(String operateKey, String type) {
		super(operateKey, type);
	}
}
