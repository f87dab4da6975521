/*
 * Exercises ZipTools: zipping in-memory streams (optionally into a named folder), single files and
 * a whole directory, then unzipping into a folder. It also checks non-ASCII entry and folder
 * names, and refusal of an entry that would land outside the target.
 */
package kd.bos.designer.unittest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a ZipParam from a name and UTF-8 text; with direct left unset, the entry lands at the
	 * archive root.
	 */
	private static ZipTools.ZipParam param(String name, String text) {
		ZipTools.ZipParam param = new ZipTools.ZipParam();
		param.name = name;
		param.stream = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
		return param;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void zipsStreamsFilesAndDirectoriesAndUnzipsThem() throws Exception {
		File zip = new File(tmp.getRoot(), "streams.zip");
		// Three calls write to the same archive, and all four entries are read back, so each call
		// keeps earlier entries.
		ZipTools.zipStreams(Arrays.asList(param("a.sql", "insert a")), zip);
		ZipTools.ZipParam xml = param("a.xml", "<a/>");
		// direct names a folder inside the archive, so a.xml unzips to xml/a.xml.
		xml.direct = "xml";
		ZipTools.zipStreams(Arrays.asList(param("b.sql", "insert b"), xml), zip);
		File one = tmp.newFile("c.txt");
		Files.write(one.toPath(), "file c".getBytes(StandardCharsets.UTF_8));
		ZipTools.zipFiles(Arrays.asList(one), zip);
		File out = tmp.newFolder("out");
		ZipTools.unzip(zip, out);
		assertEquals("insert a", read(new File(out, "a.sql")));
		assertEquals("insert b", read(new File(out, "b.sql")));
		assertEquals("<a/>", read(new File(out, "xml/a.xml")));
		assertEquals("file c", read(new File(out, "c.txt")));

		File dir = tmp.newFolder("dir");
		new File(dir, "sub").mkdir();
		Files.write(new File(dir, "sub/d.txt").toPath(), "deep".getBytes(StandardCharsets.UTF_8));
		File dirZip = new File(tmp.getRoot(), "dir.zip");
		// The directory's own name is kept as the first path element, so the file unzips to
		// dir/sub/d.txt.
		ZipTools.zipDirectory(dir.getPath(), dirZip.getPath());
		File out2 = tmp.newFolder("out2");
		ZipTools.unzip(dirZip, out2);
		assertEquals("deep", read(new File(out2, "dir/sub/d.txt")));
	}

	@Test
	public void unzipKeepsChineseNamesAndDestination() throws Exception {
		File zip = new File(tmp.getRoot(), "names.zip");
		ZipTools.zipStreams(Arrays.asList(param("用例.sql", "case"), param("数据.sql", "data")), zip);
		// The destination folder name mixes Chinese characters and @, to check that the path is
		// used as given.
		File out = tmp.newFolder("导出@2");
		ZipTools.unzip(zip, out);
		assertEquals("case", read(new File(out, "用例.sql")));
		assertEquals("data", read(new File(out, "数据.sql")));
	}

	@Test
	public void unzipRefusesEntryLeavingTarget() throws Exception {
		File zip = new File(tmp.getRoot(), "evil.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// An entry named .. resolves to the target's parent. unzip must throw an IOException
			// mentioning outside, and fail is reached only if it returns.
			out.putNextEntry(new ZipEntry(".."));
			out.closeEntry();
		}
		try {
			ZipTools.unzip(zip, tmp.newFolder("target"));
			fail("entry outside the target accepted");
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("outside"));
		}
	}
}
