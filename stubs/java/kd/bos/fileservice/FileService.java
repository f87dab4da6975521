// Stand-in for the platform: a file service keeping files in a local folder (system property
// kd.file.dir, default a folder under the temp dir) under a URL of its own.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class FileService {
	private final Path folder;

	public FileService(String name) {
		this.folder = Paths.get(System.getProperty("kd.file.dir", System.getProperty("java.io.tmpdir") + "/kd-files"), name);
	}

	/** Stores the bytes and answers their URL. */
	public String upload(String fileName, InputStream in) {
		try {
			String url = UUID.randomUUID() + "/" + fileName;
			Path target = folder.resolve(url);
			Files.createDirectories(target.getParent());
			Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
			return url;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public InputStream getInputStream(String url) {
		try {
			return Files.newInputStream(folder.resolve(url));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void download(String url, OutputStream out, String userAgent) {
		try (InputStream in = getInputStream(url)) {
			in.transferTo(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
