// Stand-in for the platform: temporary files offered for download under a URL.
package kd.bos.cache;

import java.io.InputStream;

import kd.bos.fileservice.FileService;

public class TempFileCache {
	private final FileService files = new FileService("temp");

	public String saveAsUrl(String name, InputStream in, int timeout) {
		return files.upload(name, in);
	}

	public InputStream getInputStream(String url) {
		return files.getInputStream(url);
	}
}
