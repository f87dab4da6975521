// Stand-in for the platform: base of tree-list plug-ins. A node click makes it the current node
// and filters the list by what the plug-ins' buildTreeListFilter add.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.TreeListView;
import kd.bos.list.TreeModel;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.mvc.list.ListView;

public abstract class StandardTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {

	public TreeListView getTreeListView() {
		return ((ListView) getView()).getTreeListView();
	}

	public TreeModel getTreeModel() {
		return getTreeListView().getTreeModel();
	}

	public void initializeTree(EventObject e) {
	}

	public void createTreeListView(CreateTreeListViewEvent e) {
	}

	public void buildTreeListFilter(BuildTreeListFilterEvent e) {
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		((ListView) getView()).filterByTreeNode(e.getNodeId());
	}

	public void refreshNode(RefreshNodeEvent e) {
	}

	public void beforeShowBill(BeforeShowBillFormEvent e) {
	}

	public void billClosedCallBack(BillClosedCallBackEvent e) {
	}
}
