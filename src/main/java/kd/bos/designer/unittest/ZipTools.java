/*
 * Creates ZIP archives on disk from files, from caller-supplied streams or from a whole directory
 * tree, and extracts an archive into a target folder. Every byte copy goes through write, which
 * moves data in 4 KB chunks, flushes the buffered output so the bytes land in the current entry,
 * and then closes the input. When the target archive does not exist yet, one ZipOutputStream is
 * opened and all entries are written in a single pass. When it does exist, each item is added by
 * zip, which copies all old entries plus the new one into a ".tmp" file and then swaps that file
 * in for the original. Unzip cleans every entry path and checks it against the destination before
 * writing anything.
 */
package kd.bos.designer.unittest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 压缩文件帮助类
 */
public class ZipTools {
    private static final Log logger = LogFactory.getLog(ZipTools.class);
    private static final String CHARSET_UTF8 = "UTF-8";

    private ZipTools() {

    }

    /**
     * One stream-backed entry to add: name is the entry name, direct is an optional folder prefix
     * put before it, and stream is the content, which write reads to the end and then closes.
     */
    public static class ZipParam {
        public String name;
        public boolean isfile;
        public InputStream stream;
        public String direct;
    }

    // 多个流
    public static void zipStreams(List<ZipParam> lstParam, File zipFile) throws IOException {

        // A null list returns at once and no archive is created; an empty list with no existing
        // file still produces an empty archive.
        if (lstParam == null) {
            return;
        }

        if (zipFile.exists()) {
            // Each item triggers a full rewrite of the archive through zip, so n items copy the
            // old entries n times.
            for (ZipParam param : lstParam) {
                zip(zipFile, param);
            }
        }
        else {
            try (FileOutputStream fileOutputStream = new FileOutputStream(zipFile)) {
                try (ZipOutputStream zipOutStream = new ZipOutputStream(fileOutputStream, Charset.forName(CHARSET_UTF8))) {
                    // The buffer batches entry data, but the ZipOutputStream is passed on as well
                    // because entries must be opened and closed on it directly.
                    try (BufferedOutputStream bufferOutStream = new BufferedOutputStream(zipOutStream)) {
                        for (ZipParam param : lstParam) {
                            zipStream(param, zipOutStream, bufferOutStream);
                        }
                    }
                }
            }
        }

    }

    // 多个文件
    public static void zipFiles(List<File> fileList, File zipFile) throws IOException {

        if (fileList == null) {
            return;
        }
        // Each file is appended by zip(File, File), again one full rewrite per file; entry names
        // are bare file names, so two files with the same name from different folders raise a
        // duplicate-entry ZipException.
        if (zipFile.exists()) {
            for (File file : fileList) {
                zip(zipFile, file);
            }
        }
        else {
            try (FileOutputStream fileOutputStream = new FileOutputStream(zipFile)) {
                try (ZipOutputStream zipOutStream = new ZipOutputStream(fileOutputStream, Charset.forName(CHARSET_UTF8))) {
                    try (BufferedOutputStream bufferOutStream = new BufferedOutputStream(zipOutStream)) {
                        for (File file : fileList) {
                            zipFile(file, zipOutStream, bufferOutStream);
                        }
                    }
                }
            }
        }
    }

    private static void zipStream(ZipParam param, ZipOutputStream zipOutStream, BufferedOutputStream bufferOutStream) throws IOException {

        String path;
        String direct = param.direct;
        // Example: direct "docs" and name "a.txt" give "docs/a.txt" on Unix but "docs\a.txt" on
        // Windows, since File.separator is used; a blank direct leaves just the name.
        if (StringUtils.isNotBlank(direct)) {
            path = direct + File.separator + param.name;
        }
        else {
            path = param.name;
        }

        ZipEntry entry = new ZipEntry(path);
        zipOutStream.putNextEntry(entry);
        BufferedInputStream bufferInputStream = new BufferedInputStream(param.stream);
        // write flushes the buffer before returning, which must happen before closeEntry,
        // otherwise buffered bytes would end up in the next entry.
        write(bufferInputStream, bufferOutStream);
        zipOutStream.closeEntry();
    }

    private static void zipFile(File file, ZipOutputStream zipOutStream, BufferedOutputStream bufferOutStream) throws IOException {
        ZipEntry entry = new ZipEntry(file.getName());
        zipOutStream.putNextEntry(entry);
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            try (BufferedInputStream bufferInputStream = new BufferedInputStream(fileInputStream)) {
                write(bufferInputStream, bufferOutStream);
                zipOutStream.closeEntry();
            }
        }
    }

    public static void zip(File zipFile, ZipParam sourceParam) throws IOException {
        // The entry name carries the folder prefix the same way zipStream builds it.
        String name = StringUtils.isNotBlank(sourceParam.direct)
                ? sourceParam.direct + File.separator + sourceParam.name : sourceParam.name;
        if (zipFile.exists()) {
            // The temp file sits next to the archive under the same canonical path plus ".tmp", so
            // the later rename stays in the same directory.
            File tempFile = new File(zipFile.getCanonicalPath() + ".tmp");
            try (OutputStream outFileStream = new FileOutputStream(tempFile)) {
                try (ZipFile existingZip = new ZipFile(zipFile)) {
                    ZipOutputStream zipOutStream = new ZipOutputStream(outFileStream, StandardCharsets.UTF_8);
                    BufferedOutputStream bufferOutStream = new BufferedOutputStream(zipOutStream);
                    for (Enumeration<? extends ZipEntry> entries = existingZip.entries(); entries.hasMoreElements(); ) {
                        ZipEntry entry = entries.nextElement();
                        // Each old entry object is reused as the new header, so names and metadata
                        // carry over; directory entries are copied with no body. The old compressed
                        // size is cleared, since recompressing may give another size.
                        entry.setCompressedSize(-1);
                        zipOutStream.putNextEntry(entry);
                        if (!entry.isDirectory()) {
                            write(existingZip.getInputStream(entry), bufferOutStream);
                        }
                        zipOutStream.closeEntry();
                    }
                    // If this name already exists in the old archive, putNextEntry throws
                    // ZipException for a duplicate entry, and the original file is left untouched.
                    ZipEntry entry = new ZipEntry(name);
                    zipOutStream.putNextEntry(entry);
                    BufferedInputStream bufferInputStream = new BufferedInputStream(sourceParam.stream);
                    write(bufferInputStream, bufferOutStream);
                    // Closing the buffer also closes the zip stream and writes the central
                    // directory; the following close then has nothing left to do.
                    bufferOutStream.close();
                    zipOutStream.close();
                }
            }
            // 原压缩文件关闭后再删除并替换
            boolean flag = zipFile.delete();
            // If delete fails, the original stays as it was and the .tmp file is left; if rename
            // fails after a successful delete, the content exists only in the .tmp file. Either
            // way the entry was not added, and an IOException says so.
            if (flag) {
                boolean bRet = tempFile.renameTo(zipFile);
                if (!bRet) {
                    logger.error("zip重命名失败");
                    throw new IOException("zip file could not be replaced by " + tempFile);
                }
            }
            else {
                throw new IOException("zip file could not be deleted: " + zipFile);
            }
        }
        else {
            // With no archive yet, a fresh one is written that holds only this single entry.
            try (OutputStream outFileStream = new FileOutputStream(zipFile)) {
                ZipOutputStream zipOutStream = new ZipOutputStream(outFileStream, Charset.forName(CHARSET_UTF8));
                BufferedOutputStream bufferOutStream = new BufferedOutputStream(zipOutStream);
                ZipEntry entry = new ZipEntry(name);
                zipOutStream.putNextEntry(entry);
                BufferedInputStream bufferInputStream = new BufferedInputStream(sourceParam.stream);
                write(bufferInputStream, bufferOutStream);
                bufferOutStream.close();
                zipOutStream.close();
            }
        }
    }

    /**
     * Works like the ZipParam overload, but the source is read from disk and the entry is named
     * after the file's bare name.
     */
    public static void zip(File zipFile, File sourceFile) throws IOException {
        //判断压缩后的文件存在不，不存在则创建
        if (zipFile.exists()) {
            //创建临时文件
            File tempFile = new File(zipFile.getCanonicalPath() + ".tmp");
            try (OutputStream outFileStream = new FileOutputStream(tempFile)) {
                try (ZipFile existingZip = new ZipFile(zipFile)) {
                    try (InputStream sourceInputStream = new FileInputStream(sourceFile)) {
                        ZipOutputStream zipOutStream = new ZipOutputStream(outFileStream, Charset.forName(CHARSET_UTF8));
                        BufferedOutputStream bufferOutStream = new BufferedOutputStream(zipOutStream);
                        for (Enumeration<? extends ZipEntry> entries = existingZip.entries(); entries.hasMoreElements(); ) {
                            ZipEntry entry = entries.nextElement();
                            entry.setCompressedSize(-1);
                            zipOutStream.putNextEntry(entry);
                            if (!entry.isDirectory()) {
                                write(existingZip.getInputStream(entry), bufferOutStream);
                            }
                            zipOutStream.closeEntry();
                        }
                        // The ZipFile is closed as soon as the old entries are copied; the
                        // try-with-resources close afterwards has no further effect.
                        existingZip.close();
                        ZipEntry entry = new ZipEntry(sourceFile.getName());
                        zipOutStream.putNextEntry(entry);
                        BufferedInputStream bufferInputStream = new BufferedInputStream(sourceInputStream);
                        write(bufferInputStream, bufferOutStream);
                        bufferOutStream.close();
                        zipOutStream.close();
                    }
                }
            }
            //删除原文件
            boolean flag = zipFile.delete();
            if (flag) {
                //重命名临时文件
                boolean bRet = tempFile.renameTo(zipFile);
                if (!bRet) {
                    logger.error("zip重命名失败");
                    throw new IOException("zip file could not be replaced by " + tempFile);
                }
            }
            else {
                throw new IOException("zip file could not be deleted: " + zipFile);
            }
        }
        else {
            try (OutputStream outFileStream = new FileOutputStream(zipFile)) {
                try (InputStream sourceInputStream = new FileInputStream(sourceFile)) {
                    ZipOutputStream zipOutStream = new ZipOutputStream(outFileStream, Charset.forName(CHARSET_UTF8));
                    BufferedOutputStream bufferOutStream = new BufferedOutputStream(zipOutStream);
                    ZipEntry entry = new ZipEntry(sourceFile.getName());
                    zipOutStream.putNextEntry(entry);
                    BufferedInputStream bufferInputStream = new BufferedInputStream(sourceInputStream);
                    write(bufferInputStream, bufferOutStream);
                    bufferOutStream.close();
                    zipOutStream.close();
                }
            }
        }
    }

    private static void write(InputStream inputStream, OutputStream outStream) throws IOException {
        // Copies until read returns -1; a zero-length input writes nothing and still flushes and
        // closes.
        byte[] data = new byte[4096];
        int length = 0;
        while ((length = inputStream.read(data)) != -1) {
            outStream.write(data, 0, length);
        }
        outStream.flush();
        // Closing the input here means callers' streams, including ZipParam.stream, are closed
        // after use; outer try blocks closing them again is harmless.
        inputStream.close();
    }

    public static void zipDirectory(File dirFile, File zipFile) throws IOException {
        // Null or non-directory input is only logged: no exception is thrown and no archive is
        // made.
        if (dirFile == null || !dirFile.isDirectory()) {
            if (dirFile == null) {
                logger.error("dirFile为空");
            }
            else {
                logger.error("[" + dirFile.getName() + "]不是一个文件夹,或者不存在。");
            }
        }
        else {
            // A null zipFile silently does nothing.
            if (zipFile != null) {
                try (FileOutputStream fileOutputStream = new FileOutputStream(zipFile)) {
                    try (ZipOutputStream zipOutStream = new ZipOutputStream(fileOutputStream, Charset.forName(CHARSET_UTF8))) {
                        try (BufferedOutputStream bufferOutStream = new BufferedOutputStream(zipOutStream)) {
                            // Entries are rooted at the directory's own name; for example, zipping
                            // /tmp/data that holds x.txt yields the entry "data/x.txt".
                            String dirName = dirFile.getName() + File.separator;
                            dealDirFile(dirFile, dirName, bufferOutStream, zipOutStream);
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the tree depth-first, adding one entry per regular file with its path relative to the
     * zipped directory's parent; subdirectories only extend the prefix, so empty folders leave no
     * entry. No closeEntry is called, because the next putNextEntry, or closing the stream, closes
     * the open entry.
     */
    private static void dealDirFile(File dirFile, String parentDir, BufferedOutputStream bufferOutStream, ZipOutputStream zipOutStream) throws IOException {
        File[] fileList = dirFile.listFiles();
        for (File file : fileList) {
            if (file.isFile()) {
                ZipEntry entry = new ZipEntry(parentDir + file.getName());
                zipOutStream.putNextEntry(entry);
                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                    try (BufferedInputStream bufferInputStream = new BufferedInputStream(fileInputStream)) {
                        write(bufferInputStream, bufferOutStream);
                    }
                }
            }
            else {
                dealDirFile(file, parentDir + file.getName() + File.separator, bufferOutStream, zipOutStream);
            }
        }
    }

    public static void zipDirectory(String dirPath, String zipPath) throws IOException {
        // A null or empty zipPath is passed on as null, which the File overload treats as nothing
        // to write.
        if (zipPath != null && !"".equals(zipPath)) {
            zipDirectory(new File(dirPath), new File(zipPath));
        }
        else {
            zipDirectory(new File(dirPath), null);
        }
    }

    public static void unzip(File zipFile, File destDir) throws IOException {
        // Entry names are decoded with the GBK charset.
        try (ZipFile zipFileReader = new ZipFile(zipFile.getCanonicalFile(), Charset.forName("gbk"))) {
            Enumeration<? extends ZipEntry> entries = zipFileReader.entries();
            // The destination is used as given; only entry names are cleaned.
            String basePath = destDir.getCanonicalPath();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Example: destination /out and entry "a/../b.txt" become "/out/a/#b.txt"; any
                // character cleanChar does not keep is replaced by '%', so such files are written
                // under altered names.
                File entryFile = new File(destDir.getCanonicalPath() + File.separator + cleanString(entry.getName().replace("../", "#")));
                if (!isWithinDir(basePath, entryFile.getCanonicalPath())) {
                    // Any entry that resolves outside basePath aborts the whole unzip, and files
                    // already extracted stay on disk.
                    throw new IOException("zip entry is outside of the target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!entryFile.exists()) {
                        entryFile.mkdirs();
                    }
                }
                else {
                    checkParentDir(entryFile);
                    try (FileOutputStream fileOutStream = new FileOutputStream(entryFile)) {
                        try (BufferedOutputStream bufferOutStream = new BufferedOutputStream(fileOutStream)) {
                            try (InputStream inputStream = zipFileReader.getInputStream(entry)) {
                                write(inputStream, bufferOutStream);
                            }
                        }
                    }
                }
            }
        }
    }

    private static boolean isWithinDir(String basePath, String path) {
        // The trailing separator keeps a sibling such as /out2/x from matching base /out; only
        // /out itself or paths under /out/ pass.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }

    private static void checkParentDir(File file) {
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
    }

    /**
     * Replaces "../" with "#" first, then maps each character through cleanChar; null input
     * returns null.
     */
    private static String cleanString(String str) {
        if (str == null) {
            return null;
        }
        str = str.replace("../", "#");
        StringBuilder cleanString = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            cleanString.append(cleanChar(str.charAt(i)));
        }
        return cleanString.toString();
    }

    /**
     * Keeps ASCII digits, letters, the listed punctuation and backslash, and every character
     * beyond ASCII, such as 'é' or a Chinese name; every other character, such as '@', maps to '%'.
     */
    private static char cleanChar(char c) {
        // 0 - 9
        for (int i = 48; i < 58; ++i) {
            if (c == i) {
                return (char) i;
            }
        }
        // 'A' - 'Z'
        for (int i = 65; i < 91; ++i) {
            if (c == i) {
                return (char) i;
            }
        }
        // 'a' - 'z'
        for (int i = 97; i < 123; ++i) {
            if (c == i) {
                return (char) i;
            }
        }
        switch (c) {
            // other valid characters
            case '/':
            case '.':
            case '-':
            case ':':
            case '_':
            case ' ': {
                return c;
            }
        }
        // Backslash is kept so that Windows path separators survive cleaning.
        if ((c + "").equals("\\")) {
            return c;
        }
        if (c > 127) {
            return c;
        }
        return '%';
    }
}
