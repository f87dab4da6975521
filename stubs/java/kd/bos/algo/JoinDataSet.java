// Stand-in for the platform: a join of two data sets on equal field values; the selected left
// fields come first, then the right ones. A left join keeps unmatched left rows with nulls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class JoinDataSet {
	private final DataSet left;
	private final DataSet right;
	private final JoinType type;
	private final List<String[]> keys = new ArrayList<>();
	private String[] leftFields = new String[0];
	private String[] rightFields = new String[0];

	JoinDataSet(DataSet left, DataSet right, JoinType type) {
		this.left = left;
		this.right = right;
		this.type = type;
	}

	public JoinDataSet on(String leftField, String rightField) {
		keys.add(new String[] {leftField, rightField});
		return this;
	}

	public JoinDataSet select(String[] leftFields, String[] rightFields) {
		this.leftFields = leftFields;
		this.rightFields = rightFields;
		return this;
	}

	public DataSet finish() {
		String[] fields = new String[leftFields.length + rightFields.length];
		System.arraycopy(leftFields, 0, fields, 0, leftFields.length);
		System.arraycopy(rightFields, 0, fields, leftFields.length, rightFields.length);
		List<Object[]> rows = new ArrayList<>();
		for (Object[] l : left.rows()) {
			boolean matched = false;
			for (Object[] r : right.rows()) {
				if (matches(l, r)) {
					matched = true;
					rows.add(combine(l, r));
				}
			}
			if (!matched && type == JoinType.LEFT) {
				rows.add(combine(l, null));
			}
		}
		return new DataSet(fields, rows);
	}

	private boolean matches(Object[] l, Object[] r) {
		for (String[] key : keys) {
			Object a = l[left.indexOf(key[0])];
			Object b = r[right.indexOf(key[1])];
			if (a == null || b == null || !Objects.equals(a.toString(), b.toString())) {
				return false;
			}
		}
		return true;
	}

	private Object[] combine(Object[] l, Object[] r) {
		Object[] row = new Object[leftFields.length + rightFields.length];
		for (int i = 0; i < leftFields.length; i++) {
			row[i] = l[left.indexOf(leftFields[i])];
		}
		for (int i = 0; i < rightFields.length; i++) {
			row[leftFields.length + i] = r == null ? null : r[right.indexOf(rightFields[i])];
		}
		return row;
	}
}
