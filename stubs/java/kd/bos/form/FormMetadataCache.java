// Stand-in for the platform: form settings from the metadata files; a bill's list form is its
// "listFormId", else the generic list bos_list.
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

public class FormMetadataCache {
	public static FormConfig getListFormConfig(String number) {
		JSONObject meta = EntityMetadataCache.findMetadata(number);
		JSONObject form = meta == null ? null : meta.getJSONObject("form");
		return new FormConfig(form != null && form.containsKey("listFormId") ? form.getString("listFormId") : "bos_list");
	}
}
