// Stand-in for the platform: error pages of the form service.
package kd.bos.exception;

public enum ErrorPageCode {
	ERROR_403("403", "无权访问"), ERROR_404("404", "页面不存在");

	private final String code;
	private final String name;

	ErrorPageCode(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
