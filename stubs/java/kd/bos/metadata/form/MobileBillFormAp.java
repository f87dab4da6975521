// Stand-in for the platform: the bill element of a mobile design; its key is the mobile form id.
package kd.bos.metadata.form;

public class MobileBillFormAp {
	private final String key;

	public MobileBillFormAp(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
