// Stand-in for the platform: an in-memory result of a query, read row by row. Field names match
// in any case. Joins run in memory.
package kd.bos.algo;

import java.util.List;

public class DataSet implements AutoCloseable {
	private final String[] fields;
	private final List<Object[]> rows;
	private int position;

	public DataSet(String[] fields, List<Object[]> rows) {
		this.fields = fields;
		this.rows = rows;
	}

	int indexOf(String field) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].equalsIgnoreCase(field)) {
				return i;
			}
		}
		throw new IllegalArgumentException("field not found: " + field);
	}

	List<Object[]> rows() {
		return rows;
	}

	public boolean hasNext() {
		return position < rows.size();
	}

	public Row next() {
		return new Row(this, rows.get(position++));
	}

	public JoinDataSet join(DataSet right, JoinType type) {
		return new JoinDataSet(this, right, type);
	}

	public JoinDataSet join(DataSet right) {
		return join(right, JoinType.INNER);
	}

	public JoinDataSet leftJoin(DataSet right) {
		return join(right, JoinType.LEFT);
	}

	@Override
	public void close() {
		position = rows.size();
	}

}
