// Stand-in for the platform: the runtime settings of a form.
package kd.bos.form;

public class FormConfig {
	private final String listFormId;

	public FormConfig(String listFormId) {
		this.listFormId = listFormId;
	}

	public String getListFormId() {
		return listFormId;
	}
}
