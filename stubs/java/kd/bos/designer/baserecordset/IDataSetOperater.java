// Stand-in for the platform: exports, imports and checks in the preset data (SQL files) of an
// entity's records; see AbstractDataSetOperater.
package kd.bos.designer.baserecordset;

import com.alibaba.fastjson.JSONObject;

public interface IDataSetOperater {
	/** Writes the data files into a folder: {flist: [full paths]} and maybe notification, or {error}. */
	JSONObject expBaseData(String path);

	/** Runs the SQL files at a path (a file or a folder): {flist}, or {notification} / {error}. */
	JSONObject impBaseData(String number, String path);

	/** Writes the data files into the SVN working copy and commits them. */
	JSONObject commitBaseDataToSvn();

	/** Takes the records out of their data files in the SVN working copy and commits that. */
	JSONObject deleteBaseDataFromSvnWithIds();
}
