// Stand-in for the platform: the data of an opened form: header values and entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;

public interface IDataModel {
	Object getValue(String key);

	Object getValue(String key, int row);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int row);

	int getEntryRowCount(String entryKey);

	int createNewEntryRow(String entryKey);

	int[] batchCreateNewEntryRow(String entryKey, int count);

	int[] appendEntryRow(String entryKey, int startRow, int count);

	void deleteEntryData(String entryKey);

	int getEntryCurrentRowIndex(String entryKey);

	void setEntryCurrentRowIndex(String entryKey, int row);

	DynamicObjectCollection getEntryEntity(String entryKey);

	DynamicObject getDataEntity();

	DynamicObjectType getDataEntityType();

	void addDataModelChangeListener(IDataModelChangeListener listener);
}
