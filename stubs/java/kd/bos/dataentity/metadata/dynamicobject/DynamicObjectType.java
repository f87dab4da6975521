// Stand-in for the platform: the type of an entity or of an entry's rows, read from the
// entity's metadata file: its table and primary key column ("id"), properties with their columns
// (split tables "_L" for zh_CN texts and "_A" joined on the key), references and entry entities.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;

public class DynamicObjectType {
	private final String name;
	private String table;
	private String pkColumn = "FID";
	private boolean longPk;
	private String splitKey;
	private String fkColumn;
	private String seqColumn;
	private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
	private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	/**
	 * Reads {table, pk, pkType ("string"|"long"), splitKey, fk, seq, fields:{name: column |
	 * {column, table ("_L"|"_A"|...), type, ref, default}}, entries:{name: {...}}}.
	 */
	public static DynamicObjectType parse(String name, JSONObject meta) {
		DynamicObjectType type = new DynamicObjectType(name);
		type.table = meta.getString("table");
		if (meta.containsKey("pk")) {
			type.pkColumn = meta.getString("pk");
		}
		type.longPk = "long".equals(meta.getString("pkType"));
		type.splitKey = meta.getString("splitKey");
		type.fkColumn = meta.getString("fk");
		type.seqColumn = meta.getString("seq");
		DynamicProperty pk = new DynamicProperty();
		pk.setName("id");
		pk.setColumn(type.table == null ? null : type.pkColumn);
		pk.setType(type.longPk ? "long" : DynamicProperty.TEXT);
		type.properties.put("id", pk);
		JSONObject fields = meta.getJSONObject("fields");
		if (fields != null) {
			for (String key : fields.keySet()) {
				Object spec = fields.get(key);
				JSONObject field = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
				String ref = field.getString("ref");
				String kind = ref != null ? DynamicProperty.REF : field.getString("type");
				DynamicProperty property = ref != null ? new BasedataProp()
						: kind == null || DynamicProperty.TEXT.equals(kind) ? new TextProp() : new DynamicProperty();
				property.setName(key);
				property.setColumn(spec instanceof String ? (String) spec : field.getString("column"));
				String suffix = field.getString("table");
				property.setTable(suffix == null ? null : type.table + suffix);
				if (kind != null) {
					property.setType(kind);
				}
				property.setRefEntity(ref);
				property.setDefaultValue(field.get("default"));
				type.properties.put(key, property);
			}
		}
		JSONObject entries = meta.getJSONObject("entries");
		if (entries != null) {
			for (String key : entries.keySet()) {
				type.entries.put(key, parse(key, entries.getJSONObject(key)));
			}
		}
		return type;
	}

	public String getName() {
		return name;
	}

	public Object createInstance() {
		return new DynamicObject(this);
	}

	public DynamicProperty getPrimaryKey() {
		return properties.get("id");
	}

	public DynamicProperty getProperty(String name) {
		return properties.get(name);
	}

	public Collection<DynamicProperty> getProperties() {
		return properties.values();
	}

	public Map<String, DynamicObjectType> getEntries() {
		return entries;
	}

	/** The entity's table; null for a form's own data kept in memory. */
	public String getTable() {
		return table;
	}

	public String getPkColumn() {
		return pkColumn;
	}

	public boolean isLongPk() {
		return longPk;
	}

	/** The column of the entity's table that its split tables join on. */
	public String getSplitKey() {
		return splitKey == null ? pkColumn : splitKey;
	}

	/** For entry rows: the column holding the parent's key, and the row-order column. */
	public String getFkColumn() {
		return fkColumn == null ? "FID" : fkColumn;
	}

	public String getSeqColumn() {
		return seqColumn;
	}
}
