// Stand-in for the platform: preset-data lookups.
package kd.bos.baserecordset.exportandimport;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BaseDataSetDao {
	/** The app of a form, by the form's number. */
	public static String getBizAppIdByFormId(String formNumber) {
		return DB.query(DBRoute.meta, "select FBIZAPPID from t_meta_formdesign where FNUMBER = ?", new Object[] {formNumber},
				rs -> rs.next() ? rs.getString(1) : null);
	}
}
