// Stand-in for the platform: one row of a data set; fields by position or by name (any case).
package kd.bos.algo;

public class Row {
	private final DataSet dataSet;
	private final Object[] values;

	Row(DataSet dataSet, Object[] values) {
		this.dataSet = dataSet;
		this.values = values;
	}

	public Object get(int index) {
		return values[index];
	}

	public Object get(String field) {
		return values[dataSet.indexOf(field)];
	}

	public String getString(int index) {
		return values[index] == null ? null : values[index].toString();
	}

	public String getString(String field) {
		return getString(dataSet.indexOf(field));
	}
}
