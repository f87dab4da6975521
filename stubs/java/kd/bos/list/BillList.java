// Stand-in for the platform: the rows of a list: the bills of the list's bill form that pass the
// list's filters, and the rows the user selected.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.form.control.Control;

public class BillList extends Control {
	private final ListSelectedRowCollection rows = new ListSelectedRowCollection();
	private final ListSelectedRowCollection selected = new ListSelectedRowCollection();

	/** Reads the rows again with the list's current filters. */
	public void refresh() {
		ListView list = (ListView) view;
		rows.clear();
		selected.clear();
		List<QFilter> filters = list.getFilters();
		for (DynamicObject bill : ORM.create().query(list.getBillFormId(), filters.toArray(new QFilter[0]))) {
			rows.add(new ListSelectedRow(bill.getPkValue(), text(bill, list.getNumberProperty()), text(bill, list.getNameProperty())));
		}
	}

	private static String text(DynamicObject bill, String property) {
		return property == null ? null : bill.getString(property);
	}

	/** The rows shown. */
	public ListSelectedRowCollection getRows() {
		return rows;
	}

	/** The user selects the rows of these keys (in place of the rows selected before). */
	public void select(Object... pks) {
		selected.clear();
		List<Object> keys = new ArrayList<>();
		for (Object pk : pks) {
			keys.add(String.valueOf(pk));
		}
		for (ListSelectedRow row : rows) {
			if (keys.contains(String.valueOf(row.getPrimaryKeyValue()))) {
				selected.add(row);
			}
		}
	}

	public ListSelectedRowCollection getSelectedRows() {
		ListSelectedRowCollection copy = new ListSelectedRowCollection();
		copy.addAll(selected);
		return copy;
	}

	public void clearSelection() {
		selected.clear();
	}
}
