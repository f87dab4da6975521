// Stand-in for the platform: exports, imports and checks in the preset data of an entity.
package kd.bos.designer.baserecordset;

import com.alibaba.fastjson.JSONObject;

public interface IDataSetOperater {
	JSONObject expBaseData(String path);

	JSONObject impBaseData(String number, String path);

	JSONObject commitBaseDataToSvn();

	JSONObject deleteBaseDataFromSvnWithIds();
}
