// Stand-in for the platform: form metadata for the client.
package kd.bos.service.metadata;

public interface MetadataService {
	String loadFormMeta(String formId);
}
