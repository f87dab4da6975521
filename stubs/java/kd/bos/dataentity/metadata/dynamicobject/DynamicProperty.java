// Stand-in for the platform: one property of an entity as its metadata file describes it (its
// column, the table holding it, its kind and the entity it references).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicProperty {
	public static final String TEXT = "text";
	public static final String MULTILANG = "multilang";
	public static final String CHECKBOX = "checkbox";
	public static final String REF = "ref";

	private String name;
	private String column;
	private String table;
	private String type = TEXT;
	private String refEntity;
	private Object defaultValue;
	private boolean mustInput;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The column, or null for a property kept in memory only. */
	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	/** The table holding the column; null for the entity's own table. */
	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRefEntity() {
		return refEntity;
	}

	public void setRefEntity(String refEntity) {
		this.refEntity = refEntity;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isMustInput() {
		return mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	public Object getValueFast(DynamicObject dataEntity) {
		return dataEntity.get(name);
	}
}
