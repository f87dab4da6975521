// Stand-in for the platform: languages.
package kd.bos.lang;

public enum Lang {
	zh_CN;

	public static Lang defaultLang() {
		return zh_CN;
	}
}
