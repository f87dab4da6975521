// Stand-in for the platform: the bill element of a form's design, with its mobile design.
package kd.bos.metadata.form;

public class BillFormAp {
	private final FormMetadata mobMeta = new FormMetadata();

	public FormMetadata getMobMeta() {
		return mobMeta;
	}
}
