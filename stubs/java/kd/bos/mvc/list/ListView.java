// Stand-in for the platform: the view of a list of bills (control "billlistap"). Loading asks
// the list plug-ins for their filters, then reads the rows; a "pick" list returns the selected
// rows to its parent when the user confirms.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
	public static final String BILL_LIST = "billlistap";
	private final String billFormId;
	private final JSONObject billForm;
	private final List<QFilter> filters = new ArrayList<>();

	public ListView(FormShowParameter parameter, JSONObject meta, FormView parent) {
		super(parameter, meta, parameter.getFormId(), parent);
		this.billFormId = billFormIdOf(parameter, meta);
		JSONObject billMeta = EntityMetadataCache.readMetadata(billFormId);
		this.billForm = billMeta.containsKey("form") ? billMeta.getJSONObject("form") : new JSONObject();
	}

	@Override
	public String getBillFormId() {
		return billFormId;
	}

	public String getNumberProperty() {
		return billForm.getString("numberProperty") == null ? "number" : billForm.getString("numberProperty");
	}

	public String getNameProperty() {
		return billForm.getString("nameProperty");
	}

	/** The list's filters: the plug-ins' custom filters (and the tree's, on a tree list). */
	public List<QFilter> getFilters() {
		List<QFilter> all = new ArrayList<>();
		SetFilterEvent event = new SetFilterEvent(this);
		for (AbstractFormPlugin plugin : plugins) {
			if (plugin instanceof AbstractListPlugin) {
				((AbstractListPlugin) plugin).setFilter(event);
			}
		}
		all.addAll(event.getCustomQFilters());
		all.addAll(filters);
		return all;
	}

	/** The filters added besides the plug-ins' own (the tree's). */
	protected List<QFilter> getExtraFilters() {
		return filters;
	}

	@Override
	protected Control createControl(String key) {
		return BILL_LIST.equals(key) ? new BillList() : super.createControl(key);
	}

	public BillList getBillList() {
		return getControl(BILL_LIST);
	}

	@Override
	public void loadData() {
		super.loadData();
		getBillList().refresh();
	}

	@Override
	public ListSelectedRowCollection getSelectedRows() {
		return getBillList().getSelectedRows();
	}

	/** The user confirms the selected rows of a pick list: they go back to the parent. */
	public void returnSelection() {
		returnDataToParent(getSelectedRows());
		close();
	}
}
