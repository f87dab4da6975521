// Stand-in for the platform: answers a form's metadata file as JSON (null for an unknown form).
package kd.bos.service.metadata;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

public class MetadataServiceImpl implements MetadataService {
	@Override
	public String loadFormMeta(String formId) {
		JSONObject meta = formId == null ? null : EntityMetadataCache.findMetadata(formId);
		return meta == null ? null : meta.toJSONString();
	}
}
