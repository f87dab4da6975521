// Stand-in for the platform: entity and form metadata by id, read from metadata/<id>.json (the
// module's) or host/metadata/<id>.json (the host's).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {
	private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

	public static DynamicObjectType getDataEntityType(String name) {
		return TYPES.computeIfAbsent(name, key -> DynamicObjectType.parse(key, readMetadata(key)));
	}

	/** The metadata file of an entity or form, or null when there is none. */
	public static JSONObject findMetadata(String id) {
		for (String folder : new String[] {"metadata/", "host/metadata/"}) {
			try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(folder + id + ".json")) {
				if (in != null) {
					return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return null;
	}

	public static JSONObject readMetadata(String id) {
		JSONObject meta = findMetadata(id);
		if (meta == null) {
			throw new IllegalArgumentException("no metadata for " + id);
		}
		return meta;
	}
}
