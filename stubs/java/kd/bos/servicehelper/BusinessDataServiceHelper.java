// Stand-in for the platform: business data by entity, through the stand-in ORM.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entityName) {
		return (DynamicObject) EntityMetadataCache.getDataEntityType(entityName).createInstance();
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return ORM.create().queryOne(entityName, new QFilter[] {new QFilter("id", "=", pk)});
	}

	/**
	 * type is ignored in this stub; the platform saves by that type.
	 */
	public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
		DynamicObject[] objects = new DynamicObject[dataEntities.length];
		System.arraycopy(dataEntities, 0, objects, 0, objects.length);
		return ORM.save(objects);
	}
}
