// Stand-in for the platform: unique string ids.
package kd.bos.orm.sequence;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SequenceReader {
	public SequenceReader(DBRoute route) {
	}

	public static String[] getStringSequence(int count) {
		String[] ids = new String[count];
		for (int i = 0; i < count; i++) {
			ids[i] = DB.genStringId(null);
		}
		return ids;
	}
}
