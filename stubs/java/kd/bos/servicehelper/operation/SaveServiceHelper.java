// Stand-in for the platform: saves business data through the stand-in ORM.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] dataEntities) {
		return ORM.save(dataEntities);
	}
}
