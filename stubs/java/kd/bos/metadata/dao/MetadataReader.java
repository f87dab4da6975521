// Stand-in for the platform: reads a form's design. The id is the form's t_meta_formdesign FID;
// its bill element carries the mobile form named by "mobile" in the form's metadata file.
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileBillFormAp;

public class MetadataReader {

	public String loadIdByNumber(String number, MetaCategory category) {
		return DB.query(DBRoute.meta, "select FID from t_meta_formdesign where FNUMBER = ?", new Object[] {number},
				rs -> rs.next() ? rs.getString(1) : null);
	}

	public Object readMeta(String id, MetaCategory category) {
		String number = DB.query(DBRoute.meta, "select FNUMBER from t_meta_formdesign where FID = ?", new Object[] {id},
				rs -> rs.next() ? rs.getString(1) : null);
		JSONObject meta = EntityMetadataCache.readMetadata(number);
		FormMetadata design = new FormMetadata();
		BillFormAp bill = new BillFormAp();
		if (meta.containsKey("mobile")) {
			bill.getMobMeta().getItems().add(new MobileBillFormAp(meta.getString("mobile")));
		}
		design.getItems().add(bill);
		return design;
	}
}
