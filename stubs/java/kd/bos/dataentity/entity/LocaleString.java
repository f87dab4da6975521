// Stand-in for the platform: a multi-language text; the stand-in keeps the zh_CN text.
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {
	private String value;

	public LocaleString() {
		this("");
	}

	public LocaleString(String value) {
		this.value = value;
	}

	@Override
	public String getLocaleValue() {
		return value;
	}

	@Override
	public void setLocaleValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
