// Stand-in for the platform: reads and writes entities on the stand-in database by their
// metadata. An object's entity table holds its key and plain columns; split tables (like "_L",
// one zh_CN row, and "_A") hold the rest and join on the key; each entry entity has its own table
// with the parent's key. A blank text is stored as ' ' and read back as "", a checkbox as '1'/'0'.
// Queries load whole objects (references loaded too), whatever fields are named.
package kd.bos.orm;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class ORM {

	public static ORM create() {
		return new ORM();
	}

	public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return load(EntityMetadataCache.getDataEntityType(entityName), filters);
	}

	public DynamicObjectCollection query(String entityName, QFilter[] filters) {
		return query(entityName, null, filters);
	}

	public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection found = query(entityName, selectFields, filters);
		return found.isEmpty() ? null : found.get(0);
	}

	public DynamicObject queryOne(String entityName, QFilter[] filters) {
		return queryOne(entityName, null, filters);
	}

	public Object insert(DynamicObject dataEntity) {
		return save(new DynamicObject[] {dataEntity})[0];
	}

	public int update(DynamicObjectCollection dataEntities) {
		return save(dataEntities.toArray(new DynamicObject[0])).length;
	}

	public int delete(String entityName, QFilter[] filters) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
		DynamicObjectCollection found = load(type, filters);
		try (TXHandle tx = TX.required()) {
			for (DynamicObject object : found) {
				delete(type, object);
			}
		}
		return found.size();
	}

	/** The referenced object of that id, or one holding only the id when there is no such row. */
	public static DynamicObject reference(String entityName, Object pk) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
		DynamicObjectCollection found = load(type, new QFilter[] {new QFilter("id", "=", pk)});
		if (!found.isEmpty()) {
			return found.get(0);
		}
		DynamicObject placeholder = new DynamicObject(type);
		placeholder.set("id", pk);
		return placeholder;
	}

	/** Inserts new objects (a key is given to those without) and updates stored ones. */
	public static Object[] save(DynamicObject[] dataEntities) {
		Object[] pks = new Object[dataEntities.length];
		try (TXHandle tx = TX.required()) {
			for (int i = 0; i < dataEntities.length; i++) {
				pks[i] = saveOne(dataEntities[i]);
			}
		}
		return pks;
	}

	private static Object saveOne(DynamicObject object) {
		DynamicObjectType type = object.getDynamicObjectType();
		Object pk = object.getPkValue();
		if (pk == null || pk.toString().trim().isEmpty() || "0".equals(pk.toString())) {
			pk = type.isLongPk() ? (Object) DB.genLongId(type.getTable()) : DB.genStringId(type.getTable());
			object.set("id", pk);
		}
		Map<String, Map<String, Object>> tables = columnsByTable(type, object);
		Map<String, Object> main = tables.remove(type.getTable());
		main.remove(type.getPkColumn());
		boolean exists = DB.query(DBRoute.basedata, "select 1 from " + type.getTable() + " where " + type.getPkColumn() + " = ?",
				new Object[] {pk}, ResultSet::next);
		List<Object> params = new ArrayList<>(main.values());
		params.add(pk);
		if (exists) {
			if (!main.isEmpty()) {
				DB.update(DBRoute.basedata, "update " + type.getTable() + " set " + String.join(" = ?, ", main.keySet())
						+ " = ? where " + type.getPkColumn() + " = ?", params.toArray());
			}
		} else {
			main.put(type.getPkColumn(), pk);
			insert(type.getTable(), main);
		}
		Object key = splitKeyValue(type, object);
		for (Map.Entry<String, Map<String, Object>> split : tables.entrySet()) {
			DB.update(DBRoute.basedata, "delete from " + split.getKey() + " where FID = ?", new Object[] {key});
			Map<String, Object> row = split.getValue();
			row.put("FID", key);
			if (split.getKey().toUpperCase().endsWith("_L")) {
				row.put("FPKID", DB.genStringId(split.getKey()));
				row.put("FLOCALEID", "zh_CN");
			}
			insert(split.getKey(), row);
		}
		for (Map.Entry<String, DynamicObjectType> entry : type.getEntries().entrySet()) {
			DynamicObjectType rowType = entry.getValue();
			DB.update(DBRoute.basedata, "delete from " + rowType.getTable() + " where " + rowType.getFkColumn() + " = ?", new Object[] {pk});
			for (DynamicObject row : object.getDynamicObjectCollection(entry.getKey())) {
				Object rowPk = row.getPkValue();
				if (rowPk == null || rowPk.toString().trim().isEmpty()) {
					row.set("id", rowType.isLongPk() ? (Object) DB.genLongId(rowType.getTable()) : DB.genStringId(rowType.getTable()));
				}
				Map<String, Object> columns = columnsByTable(rowType, row).get(rowType.getTable());
				columns.put(rowType.getFkColumn(), pk);
				insert(rowType.getTable(), columns);
			}
		}
		return pk;
	}

	private static void delete(DynamicObjectType type, DynamicObject object) {
		Object pk = object.getPkValue();
		for (DynamicObjectType rowType : type.getEntries().values()) {
			DB.update(DBRoute.basedata, "delete from " + rowType.getTable() + " where " + rowType.getFkColumn() + " = ?", new Object[] {pk});
		}
		for (String table : splitTables(type)) {
			DB.update(DBRoute.basedata, "delete from " + table + " where FID = ?", new Object[] {splitKeyValue(type, object)});
		}
		DB.update(DBRoute.basedata, "delete from " + type.getTable() + " where " + type.getPkColumn() + " = ?", new Object[] {pk});
	}

	private static void insert(String table, Map<String, Object> columns) {
		String marks = String.join(",", java.util.Collections.nCopies(columns.size(), "?"));
		DB.update(DBRoute.basedata, "insert into " + table + " (" + String.join(",", columns.keySet()) + ") values (" + marks + ")",
				columns.values().toArray());
	}

	/** Column values of an object, by table (the entity's own table first). */
	private static Map<String, Map<String, Object>> columnsByTable(DynamicObjectType type, DynamicObject object) {
		Map<String, Map<String, Object>> tables = new LinkedHashMap<>();
		tables.put(type.getTable(), new LinkedHashMap<>());
		for (DynamicProperty property : type.getProperties()) {
			if (property.getColumn() != null) {
				String table = property.getTable() == null ? type.getTable() : property.getTable();
				tables.computeIfAbsent(table, t -> new LinkedHashMap<>()).putIfAbsent(property.getColumn(),
						toDb(property, object.get(property.getName())));
			}
		}
		return tables;
	}

	private static Object splitKeyValue(DynamicObjectType type, DynamicObject object) {
		for (DynamicProperty property : type.getProperties()) {
			if (property.getTable() == null && type.getSplitKey().equalsIgnoreCase(property.getColumn())) {
				return toDb(property, object.get(property.getName()));
			}
		}
		return object.getPkValue();
	}

	private static List<String> splitTables(DynamicObjectType type) {
		List<String> tables = new ArrayList<>();
		for (DynamicProperty property : type.getProperties()) {
			if (property.getColumn() != null && property.getTable() != null && !tables.contains(property.getTable())) {
				tables.add(property.getTable());
			}
		}
		return tables;
	}

	private static Object toDb(DynamicProperty property, Object value) {
		switch (property.getType()) {
		case DynamicProperty.TEXT:
		case DynamicProperty.MULTILANG:
			String text = value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value == null ? "" : value.toString();
			return text.isEmpty() ? " " : text;
		case DynamicProperty.CHECKBOX:
			return value != null && ("true".equals(value.toString()) || "1".equals(value.toString())) ? "1" : "0";
		case DynamicProperty.REF:
			return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
		default:
			return value;
		}
	}

	private static Object fromDb(DynamicProperty property, Object value) {
		if (value instanceof String && ((String) value).trim().isEmpty()) {
			return "";
		}
		return value instanceof java.sql.Timestamp ? new java.util.Date(((java.sql.Timestamp) value).getTime()) : value;
	}

	private static DynamicObjectCollection load(DynamicObjectType type, QFilter[] filters) {
		return load(type, filters, null);
	}

	/** Objects matching the filters, or the rows of an entry whose parent has that key. */
	private static DynamicObjectCollection load(DynamicObjectType type, QFilter[] filters, Object parentKey) {
		List<String> splits = splitTables(type);
		List<String> columns = new ArrayList<>();
		StringBuilder from = new StringBuilder(type.getTable()).append(" t0");
		for (int i = 0; i < splits.size(); i++) {
			from.append(" left join ").append(splits.get(i)).append(" t").append(i + 1).append(" on t").append(i + 1)
					.append(".FID = t0.").append(type.getSplitKey());
			if (splits.get(i).toUpperCase().endsWith("_L")) {
				from.append(" and t").append(i + 1).append(".FLOCALEID = 'zh_CN'");
			}
		}
		Map<DynamicProperty, Integer> index = new LinkedHashMap<>();
		for (DynamicProperty property : type.getProperties()) {
			if (property.getColumn() != null) {
				String column = alias(type, splits, property) + "." + property.getColumn();
				if (!columns.contains(column)) {
					columns.add(column);
				}
				index.put(property, columns.indexOf(column) + 1);
			}
		}
		List<Object> params = new ArrayList<>();
		StringBuilder where = new StringBuilder(" where 1 = 1");
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null) {
					where.append(" and ").append(condition(type, splits, filter, params));
				}
			}
		}
		if (parentKey != null) {
			where.append(" and t0.").append(type.getFkColumn()).append(" = ?");
			params.add(parentKey);
			if (type.getSeqColumn() != null) {
				where.append(" order by t0.").append(type.getSeqColumn());
			}
		}
		String sql = "select " + String.join(",", columns) + " from " + from + where;
		List<Map<DynamicProperty, Object>> rows = DB.query(DBRoute.basedata, sql, params.toArray(), rs -> {
			List<Map<DynamicProperty, Object>> read = new ArrayList<>();
			while (rs.next()) {
				Map<DynamicProperty, Object> row = new LinkedHashMap<>();
				for (Map.Entry<DynamicProperty, Integer> column : index.entrySet()) {
					row.put(column.getKey(), rs.getObject(column.getValue()));
				}
				read.add(row);
			}
			return read;
		});
		DynamicObjectCollection result = new DynamicObjectCollection(type);
		for (Map<DynamicProperty, Object> row : rows) {
			DynamicObject object = new DynamicObject(type);
			for (Map.Entry<DynamicProperty, Object> value : row.entrySet()) {
				object.set(value.getKey().getName(), fromDb(value.getKey(), value.getValue()));
			}
			for (Map.Entry<String, DynamicObjectType> entry : type.getEntries().entrySet()) {
				DynamicObjectType rowType = entry.getValue();
				object.getDynamicObjectCollection(entry.getKey()).addAll(load(rowType, null, object.getPkValue()));
			}
			result.add(object);
		}
		return result;
	}

	private static String alias(DynamicObjectType type, List<String> splits, DynamicProperty property) {
		return property.getTable() == null ? "t0" : "t" + (splits.indexOf(property.getTable()) + 1);
	}

	private static String condition(DynamicObjectType type, List<String> splits, QFilter filter, List<Object> params) {
		String name = filter.getProperty();
		if (name.endsWith(".id")) {
			name = name.substring(0, name.length() - 3);
		}
		DynamicProperty property = type.getProperty(name);
		if (property == null || property.getColumn() == null) {
			throw new IllegalArgumentException(type.getName() + " cannot filter on " + filter.getProperty());
		}
		String column = alias(type, splits, property) + "." + property.getColumn();
		Object value = filter.getValue();
		if ("in".equals(filter.getCP())) {
			Collection<?> values = value instanceof Collection ? (Collection<?>) value
					: value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
			if (values.isEmpty()) {
				return "1 = 0";
			}
			for (Object item : values) {
				params.add(toDb(property, item));
			}
			return column + " in (" + String.join(",", java.util.Collections.nCopies(values.size(), "?")) + ")";
		}
		params.add(toDb(property, value));
		return column + " " + ("!=".equals(filter.getCP()) ? "<>" : filter.getCP()) + " ?";
	}
}
