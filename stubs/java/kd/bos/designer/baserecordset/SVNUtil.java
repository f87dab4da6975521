// Stand-in for the platform: the designer's SVN helper (being written).
package kd.bos.designer.baserecordset;

import java.io.File;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class SVNUtil {
	public static String getUnitTestSvnPathByAppId(String appId) {
		throw new UnsupportedOperationException();
	}

	public JSONObject getUnitTestSVNMsgByAppId(String path, String appNumber) {
		throw new UnsupportedOperationException();
	}

	public JSONObject getUnitTestSVNMsgByAppId(String bizAppId) {
		throw new UnsupportedOperationException();
	}

	public JSONObject delete(JSONObject msg, JSONArray forms) {
		throw new UnsupportedOperationException();
	}

	public void delUnittestFile(File file) {
		throw new UnsupportedOperationException();
	}
}
