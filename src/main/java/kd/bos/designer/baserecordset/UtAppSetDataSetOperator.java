/*
 * The preset-data operator of the app test settings (entity ut_app_set), named by the settings
 * check-in (UnitTestWorkHelper.doUTAppSetCheckIn) and created by the version-control login form
 * with (entity number, message). It exports, checks in and deletes the settings records like the
 * base operator; only the file of an app's settings differs: ut_<app number>_setting.SQL when the
 * message gives no "preffix"/"suffix".
 */
package kd.bos.designer.baserecordset;

import com.alibaba.fastjson.JSONObject;

public class UtAppSetDataSetOperator extends AbstractDataSetOperater {

	public UtAppSetDataSetOperator(String number, JSONObject msg) {
		super(number, msg);
	}

	@Override
	protected String getFileName(String appNumber) {
		return text("preffix", "ut_") + appNumber + text("suffix", "_setting.SQL");
	}
}
