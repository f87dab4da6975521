// Stand-in for the platform: the view of a list of bills (control "billlistap"). Reading the rows
// asks the list plug-ins for their filters. On a tree list (with tree-list plug-ins) loading
// builds the tree ("treeview") and a node click filters the list by the node; the "new"
// operation and showBill open a bill of the list; a pick list returns the selected rows to its
// parent when the user confirms.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.TreeView;
import kd.bos.list.TreeListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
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
	private static final String BILL_CLOSED = "billclosed";
	private final List<QFilter> filters = new ArrayList<>();
	private final TreeListView treeListView = new TreeListView();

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

	@Override
	protected Control createControl(String key) {
		return BILL_LIST.equals(key) ? new BillList() : super.createControl(key);
	}

	public BillList getBillList() {
		return getControl(BILL_LIST);
	}

	public TreeListView getTreeListView() {
		return treeListView;
	}

	private List<StandardTreeListPlugin> treePlugins() {
		List<StandardTreeListPlugin> found = new ArrayList<>();
		for (AbstractFormPlugin plugin : plugins) {
			if (plugin instanceof StandardTreeListPlugin) {
				found.add((StandardTreeListPlugin) plugin);
			}
		}
		return found;
	}

	@Override
	public void loadData() {
		super.loadData();
		if (!treePlugins().isEmpty()) {
			TreeView tree = getControl("treeview");
			for (StandardTreeListPlugin plugin : treePlugins()) {
				plugin.initializeTree(new EventObject(this));
				tree.addTreeNodeClickListener(plugin);
			}
			for (StandardTreeListPlugin plugin : treePlugins()) {
				plugin.createTreeListView(new CreateTreeListViewEvent(this));
			}
			TreeNode root = treeListView.getTreeModel().getRoot();
			if (root != null) {
				tree.addNode(root);
			}
		}
		getBillList().refresh();
	}

	/** The user clicked a tree node (through its tree plug-in): the list shows what its filter lets through. */
	public void filterByTreeNode(Object nodeId) {
		treeListView.getTreeModel().setCurrentNodeId(nodeId);
		BuildTreeListFilterEvent event = new BuildTreeListFilterEvent(this, nodeId);
		for (StandardTreeListPlugin plugin : treePlugins()) {
			plugin.buildTreeListFilter(event);
		}
		filters.clear();
		filters.addAll(event.getQFilters());
		getBillList().refresh();
	}

	/** Opens a bill of the list: the stored one of that key, or a new one (pk null). */
	public void showBill(Object pk) {
		BillShowParameter bill = new BillShowParameter();
		bill.setFormId(billFormId);
		bill.setPkId(pk);
		bill.setBillStatus(pk == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
		bill.setCloseCallBack(new CloseCallBack(this, BILL_CLOSED));
		for (StandardTreeListPlugin plugin : treePlugins()) {
			plugin.beforeShowBill(new BeforeShowBillFormEvent(this, bill));
		}
		showForm(bill);
	}

	@Override
	protected void doOperation(String type, OperationResult result) {
		if ("new".equals(type)) {
			showBill(null);
		} else {
			super.doOperation(type, result);
		}
	}

	@Override
	protected void fireClosedCallBack(Object plugin, String actionId, Object data) {
		if (plugin == this) {
			for (StandardTreeListPlugin treePlugin : treePlugins()) {
				treePlugin.billClosedCallBack(new BillClosedCallBackEvent(this, data));
			}
			getBillList().refresh();
		} else {
			super.fireClosedCallBack(plugin, actionId, data);
		}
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
