// Stand-in for the platform: one data object of an entity type. Values are kept by property
// name in the property's kind: text as String ("" when empty), multi-language text as
// LocaleString, checkbox as Boolean, a reference as the referenced DynamicObject (set by id, it
// is loaded), an entry as DynamicObjectCollection. Reads also take dotted paths ("bizappid.number")
// and the id of a reference as "x_id" / "x_Id".
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.ORM;

public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>();
	private final DataEntityState dataEntityState = new DataEntityState();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		for (DynamicProperty property : type.getProperties()) {
			set(property.getName(), property.getDefaultValue());
		}
		for (Map.Entry<String, DynamicObjectType> entry : type.getEntries().entrySet()) {
			values.put(entry.getKey(), new DynamicObjectCollection(entry.getValue()));
		}
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DataEntityState getDataEntityState() {
		return dataEntityState;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public Object get(String name) {
		int dot = name.indexOf('.');
		if (dot > 0) {
			Object head = get(name.substring(0, dot));
			return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
		}
		if (values.containsKey(name)) {
			return values.get(name);
		}
		if (name.endsWith("_id") || name.endsWith("_Id")) {
			Object ref = get(name.substring(0, name.length() - 3));
			return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
		}
		throw new IllegalArgumentException(type.getName() + " has no property " + name);
	}

	public void set(String name, Object value) {
		DynamicProperty property = type.getProperty(name);
		if (property == null) {
			if (!type.getEntries().containsKey(name)) {
				throw new IllegalArgumentException(type.getName() + " has no property " + name);
			}
			values.put(name, value);
			return;
		}
		values.put(name, convert(property, value));
	}

	private static Object convert(DynamicProperty property, Object value) {
		String kind = property.getType();
		if (value instanceof ILocaleString && !DynamicProperty.MULTILANG.equals(kind)) {
			value = ((ILocaleString) value).getLocaleValue();
		}
		switch (kind) {
		case DynamicProperty.TEXT:
			return value == null ? "" : value.toString();
		case DynamicProperty.MULTILANG:
			return value instanceof ILocaleString ? value : new LocaleString(value == null ? "" : value.toString());
		case DynamicProperty.CHECKBOX:
			return value instanceof Boolean ? value : value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
		case DynamicProperty.REF:
			if (value == null || value instanceof DynamicObject) {
				return value;
			}
			return value.toString().trim().isEmpty() ? null : ORM.reference(property.getRefEntity(), value);
		case "int":
			return value == null || "".equals(value) ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
		case "long":
			return value == null || "".equals(value) ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
		case "decimal":
			return value == null || "".equals(value) ? null : new BigDecimal(value.toString().trim());
		case "date":
			return value instanceof Date ? new Date(((Date) value).getTime()) : value;
		default:
			return value;
		}
	}

	public String getString(String name) {
		Object value = get(name);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
	}

	public int getInt(String name) {
		Object value = get(name);
		return value == null || "".equals(value) ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
	}

	public long getLong(String name) {
		Object value = get(name);
		return value == null || "".equals(value) ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}
}
