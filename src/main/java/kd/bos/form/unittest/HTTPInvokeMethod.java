/*
 * The address an HTTP step calls: domain, port and path of the sampler.
 */
package kd.bos.form.unittest;

public class HTTPInvokeMethod {
	private String domain;
	private String port;
	private String path;

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
