/*
 * Drives a tree-and-list form for unit tests. Each initialization rebuilds the tree as a root over
 * cloud nodes, each holding its app nodes. Clicking a node filters the bill list to the matching
 * app ids. The "type" entry in each node's data decides between cloud and app handling. The
 * check-in, delete and add bar items are enabled only while an app node is selected, and a new
 * bill opened under an app node receives that app's id.
 */
package kd.bos.designer.unittest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;

public class UnitTestFormWhiteTreeListPlugin extends StandardTreeListPlugin {

	/**
	 * Fixed id of the synthetic root node; buildTreeListFilter compares it case-insensitively to
	 * recognise a click on the root.
	 */
	public static final String ROOT_NODE_ID = "5bfd3b83-1a68-45b0-b451-4d5edd8f5a6d";
	private static final String TREE_NODES_CACHE_UUID = "8801c52e-5d20-4483-8b05-2ac6337b683d";
	/**
	 * Limit passed to getTreeNode when locating a node; the tree built here is only three levels
	 * deep (root, cloud, app).
	 */
	private static final int NODE_SEARCH_LIMIT = 5;

	/**
	 * Serializes the whole tree to JSON and stores it in the given plugin's page cache, keyed by
	 * the form id passed in.
	 */
	public static void setCacheTreeNodes(AbstractFormPlugin plugin, String formid, TreeNode root) {
		String strJson = SerializationUtils.toJsonString(root);
		plugin.getPageCache().put(formid, strJson);
	}

	/**
	 * Builds a fresh tree on every call. The root is opened, typed "root" and given an empty
	 * parent id. A cloud with no apps stays a leaf, and the root gets children only when at least
	 * one cloud exists.
	 */
	private static TreeNode loadAllAppNodes() {
		TreeNode root = new TreeNode();
		JSONObject map = new JSONObject();
		map.put("type", "root");
		root.setData(map);
		root.setText(ResManager.loadKDString("全部", "UnitTestFormWhiteTreeListPlugin_0", "bos-unittest"));
		root.setParentid("");
		root.setId(ROOT_NODE_ID);
		root.setIsOpened(true);

		List<TreeNode> cloudNodes = UnitTestTreeListCloudAppUnitHelper.getAllCloudNodes();
		for (TreeNode cloudNode : cloudNodes) {
			List<TreeNode> appNodes = UnitTestTreeListCloudAppUnitHelper.getAppsByCloudId(cloudNode.getId());
			if (appNodes.size() > 0) {
				cloudNode.addChildren(appNodes);
			}
		}

		if (cloudNodes.size() > 0) {
			root.setChildren(cloudNodes);
		}
		return root;
	}

	public UnitTestFormWhiteTreeListPlugin() {
	}

	@Override
	public void initialize() {
		super.initialize();
		this.getView().setVisible(false, "btnnew", "btnedit", "btndel");
	}

	@Override
	public void initializeTree(EventObject e) {
		// Runs before the root is replaced, so the previously focused node id, if any, reaches the
		// "id" show parameter first.
		initTree();
		getTreeModel().setRoot(loadAllAppNodes());
		String type = (String) getView().getFormShowParameter().getCustomParam("type");
		if ("script".equals(type)) {
			getView().setVisible(false, "btn_return");
		}

		// No node is selected yet, so the app-only bar items start disabled.
		setBarItemEnable(false);
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		BillList billList = (BillList) this.getView().getControl("billlistap");
		// Clears the selection before the default click handling runs, so rows selected under one
		// node do not carry over to another.
		billList.clearSelection();
		super.treeNodeClick(e);
	}

	private void initTree() {
		TreeView treeView = (TreeView) getControl("treeview");
		TreeView.TreeState treeState = treeView.getTreeState();
		// Null until a node has been focused in this tree's state, and then the show parameters
		// are left unchanged.
		Map<String, Object> focusNodeMap = treeState.getFocusNode();
		if (focusNodeMap == null) {
			// 第一次还没有选择过，使用默认值
			return;
		}

		this.getView().getFormShowParameter().setCustomParam("id", focusNodeMap.get("id"));
	}

	@Override
	public void createTreeListView(CreateTreeListViewEvent args) {
		String type = (String) getView().getFormShowParameter().getCustomParam("type");
		if ("script".equals(type)) {
			getView().setVisible(false, "btn_return");
		}
	}

	@Override
	public void billClosedCallBack(BillClosedCallBackEvent e) {
		super.billClosedCallBack(e);
	}

	@Override
	public void buildTreeListFilter(BuildTreeListFilterEvent args) {
		// At the root, no filter is added and the bar items are disabled. A cloud puts all its app
		// ids in the filter. An app puts in only its own id and enables the bar items. Any other
		// type leaves appids empty, which gives an "appid in" filter with no values.
		String nodeId = args.getNodeId().toString();
		if (nodeId.equalsIgnoreCase(ROOT_NODE_ID)) {
			// 最根部
			setBarItemEnable(false);
			return;
		}

		JSONArray appids = new JSONArray();
		TreeNode rootNode = getTreeModel().getRoot();
		TreeNode curTreeNode = rootNode.getTreeNode(nodeId, NODE_SEARCH_LIMIT);
		@SuppressWarnings("unchecked")
		Map<String, Object> nodeData = (Map<String, Object>) curTreeNode.getData();
		String nodeType = (String) nodeData.get("type");
		if ("cloud".equals(nodeType)) {
			appids = UnitTestTreeListCloudAppUnitHelper.getAppIdsByCloudId(nodeId);
			setBarItemEnable(false);
		} else if ("app".equals(nodeType)) {
			appids.add(nodeId);
			setBarItemEnable(true);
		}

		QFilter filter = new QFilter("appid", "in", appids);
		args.addQFilter(filter);
		args.setCancel(true);
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		// Only a new bill gets the app context; other bill statuses pass through unchanged.
		if (e.getParameter().getBillStatusValue().equals(BillOperationStatus.ADDNEW.ordinal())) {
			TreeNode rootNode = getTreeModel().getRoot();
			TreeNode curTreeNode = rootNode.getTreeNode((String) getTreeModel().getCurrentNodeId(), NODE_SEARCH_LIMIT);
			if (curTreeNode == null) {
				return;
			}

			@SuppressWarnings("unchecked")
			Map<String, Object> nodeData = (Map<String, Object>) curTreeNode.getData();
			if (nodeData != null) {
				String nodeType = (String) nodeData.get("type");
				// Only app nodes pass an "appinfo" map holding "appid"; under a cloud or the root,
				// or for a node without data, the new bill opens without it.
				if ("app".equals(nodeType)) {
					Map<String, String> info = new HashMap<>();
					info.put("appid", curTreeNode.getId());
					e.getParameter().setCustomParam("appinfo", info);
				}
			}
		}

		super.beforeShowBill(e);
	}

	private void setBarItemEnable(boolean isEnable) {
		this.getView().setEnable(isEnable, "lstcheckin");
		this.getView().setEnable(isEnable, "lstdel");
		this.getView().setEnable(isEnable, "lstadd");
	}
}
