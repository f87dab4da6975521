// Stand-in for the platform: a form's data on one DynamicObject of the form's entity type. A
// changed value fires propertyChanged to the listeners (the form's plug-ins); an entry field
// without a row index is the entry's current row (the row created last by createNewEntryRow, or
// the row the user chose). A field that was never set nor loaded changes from a null old value.
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class AbstractFormDataModel implements IDataModel {
	private final DynamicObjectType type;
	private DynamicObject dataEntity;
	private final Map<String, Integer> currentRows = new HashMap<>();
	private final Set<IDataModelChangeListener> listeners = new LinkedHashSet<>();
	private boolean dataChanged;
	private boolean loaded;
	private final Set<List<Object>> setFields = new HashSet<>();

	public AbstractFormDataModel(DynamicObjectType type) {
		this.type = type;
		this.dataEntity = new DynamicObject(type);
	}

	/** Replaces the data (new or loaded) without firing changes. */
	public void setDataEntity(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
		currentRows.clear();
		dataChanged = false;
		loaded = true;
	}

	public boolean isDataChanged() {
		return dataChanged;
	}

	public void setDataChanged(boolean dataChanged) {
		this.dataChanged = dataChanged;
	}

	/** The entry holding that field, or null for a header field. */
	private String entryOf(String key) {
		for (Map.Entry<String, DynamicObjectType> entry : type.getEntries().entrySet()) {
			if (entry.getValue().getProperty(key) != null) {
				return entry.getKey();
			}
		}
		return null;
	}

	@Override
	public Object getValue(String key) {
		String entry = entryOf(key);
		if (entry == null) {
			return dataEntity.get(key);
		}
		int row = getEntryCurrentRowIndex(entry);
		return row < 0 ? null : getValue(key, row);
	}

	@Override
	public Object getValue(String key, int row) {
		String entry = entryOf(key);
		return entry == null ? dataEntity.get(key) : getEntryEntity(entry).get(row).get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		String entry = entryOf(key);
		setValue(key, value, entry == null ? -1 : Math.max(getEntryCurrentRowIndex(entry), 0));
	}

	@Override
	public void setValue(String key, Object value, int row) {
		String entry = entryOf(key);
		DynamicObject target = entry == null ? dataEntity : getEntryEntity(entry).get(row);
		DynamicObjectType targetType = entry == null ? type : type.getEntries().get(entry);
		Object old = target.get(key);
		boolean neverSet = setFields.add(Arrays.asList(target, key)) && !loaded;
		target.set(key, value);
		Object now = target.get(key);
		if (!Objects.equals(idOf(old), idOf(now))) {
			dataChanged = true;
			PropertyChangedArgs args = new PropertyChangedArgs(targetType.getProperty(key),
					new ChangeData[] {new ChangeData(entry == null ? -1 : row, target, neverSet ? null : old, now)});
			for (IDataModelChangeListener listener : listeners.toArray(new IDataModelChangeListener[0])) {
				listener.propertyChanged(args);
			}
		}
	}

	private static Object idOf(Object value) {
		return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value == null ? null : value.toString();
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return getEntryEntity(entryKey).size();
	}

	@Override
	public int createNewEntryRow(String entryKey) {
		getEntryEntity(entryKey).addNew();
		int row = getEntryRowCount(entryKey) - 1;
		currentRows.put(entryKey, row);
		return row;
	}

	@Override
	public int[] batchCreateNewEntryRow(String entryKey, int count) {
		int[] rows = new int[count];
		for (int i = 0; i < count; i++) {
			getEntryEntity(entryKey).addNew();
			rows[i] = getEntryRowCount(entryKey) - 1;
		}
		return rows;
	}

	@Override
	public int[] appendEntryRow(String entryKey, int startRow, int count) {
		return batchCreateNewEntryRow(entryKey, count);
	}

	@Override
	public void deleteEntryData(String entryKey) {
		getEntryEntity(entryKey).clear();
		currentRows.remove(entryKey);
	}

	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		Integer row = currentRows.get(entryKey);
		return row == null || row >= getEntryRowCount(entryKey) ? -1 : row;
	}

	@Override
	public void setEntryCurrentRowIndex(String entryKey, int row) {
		currentRows.put(entryKey, row);
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		return dataEntity.getDynamicObjectCollection(entryKey);
	}

	@Override
	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	@Override
	public DynamicObjectType getDataEntityType() {
		return type;
	}

	@Override
	public void addDataModelChangeListener(IDataModelChangeListener listener) {
		listeners.add(listener);
	}

	/** A property of the header or of an entry. */
	public DynamicProperty getProperty(String key) {
		String entry = entryOf(key);
		return entry == null ? type.getProperty(key) : type.getEntries().get(entry).getProperty(key);
	}
}
