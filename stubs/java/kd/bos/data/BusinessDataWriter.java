// Stand-in for the platform: writes business data through the stand-in ORM.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

public class BusinessDataWriter {
	public static Object[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
		return ORM.save(dataEntities);
	}
}
