// Stand-in for the platform: JSON of beans (by their getters), maps and lists; dates as
// yyyy-MM-dd HH:mm:ss, enums by name.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SerializationUtils {

	public static String toJsonString(Object obj) {
		return JSON.toJSONString(obj, SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect);
	}

	public static <T> T fromJsonString(String json, Class<T> clazz) {
		return JSON.parseObject(json, clazz);
	}

	public static <T> List<T> fromJsonStringToList(String json, Class<T> clazz) {
		return JSON.parseArray(json, clazz);
	}
}
