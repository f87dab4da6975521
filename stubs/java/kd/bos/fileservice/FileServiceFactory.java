// Stand-in for the platform: the file services.
package kd.bos.fileservice;

public class FileServiceFactory {
	private static final FileService ATTACHMENTS = new FileService("attachments");

	public static FileService getAttachmentFileService() {
		return ATTACHMENTS;
	}
}
