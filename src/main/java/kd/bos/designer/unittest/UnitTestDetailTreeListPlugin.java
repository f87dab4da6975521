/*
 * Drives a tree-plus-list page for unit tests. The tree is rebuilt from the full function tree
 * every time it is initialized, and the string in each node's data acts as its type. When a node
 * is clicked, buildTreeListFilter maps that type to a set of business unit ids and filters the
 * bill list on "bizunitid". It also switches the add, check-in and delete buttons on or off. When
 * a new bill is opened, beforeShowBill walks the same in-memory tree to pass the app id and unit
 * id to the new form as "appinfo". The custom param "type" equal to "script" hides the return
 * button.
 */
package kd.bos.designer.unittest;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * [单元测试] 列表插件：
 * 1: 支持列表管理单元测试
 */
public class UnitTestDetailTreeListPlugin extends StandardTreeListPlugin{
    public static final String ROOT_NODE_ID = "977bd9f8-ae11-4cf6-bd66-8e24a401cafb";
    /**
     * Passed as the second argument of every getTreeNode lookup except in refreshNode, which
     * passes 20 instead.
     */
    private static final int NODE_SEARCH_LIMIT = 5;

    // 树节点不加缓存，每次动态加载树
    private static TreeNode loadAllAppNodes() {
        // 加载所有的功能节点
        return (TreeNode) BizAppServiceHelp.getSubsysTree(null, null, null, "func", true, false, false);
    }

    public void initializeTree(EventObject e) {
        // initTree runs first, so the focus node it reads comes from the tree state that exists
        // before the root is replaced on the next line.
        initTree();
        // 初始化树值
        getTreeModel().setRoot(UnitTestDetailTreeListPlugin.loadAllAppNodes());
        String type = (String)this.getView().getFormShowParameter().getCustomParam("type");
        if  ("script".equals(type)) {
            this.getView().setVisible(Boolean.FALSE,"btn_return");
        }
        // The add button starts disabled and is enabled only when a "func" node is clicked.
        setBarItemEnable(false);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent nodeEvent) {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        // The selection is cleared before super handles the click, so rows selected in the
        // previous node's list are not carried into the newly filtered list.
        billList.clearSelection();
        super.treeNodeClick(nodeEvent);
    }

    private void initTree() {
        TreeView treeView = getControl("treeview");
        TreeView.TreeState treeState = treeView.getTreeState();
        Map<String, Object> focusNode = treeState.getFocusNode();
        // With no focus node the method returns early, so the "id" param is not set and the
        // tree-bar buttons are not hidden by this method.
        if (focusNode == null)
            return;
        this.getView().getFormShowParameter().setCustomParam("id", focusNode.get("id"));

        setTreeBarVisible(false);
    }

    /**
     * This repeats the btn_return hiding done in initializeTree, so the button is also hidden
     * whenever the tree list view is created.
     */
    public void createTreeListView(CreateTreeListViewEvent e) {
        String type = (String)this.getView().getFormShowParameter().getCustomParam("type");
        if  ("script".equals(type)) {
            this.getView().setVisible(Boolean.FALSE,"btn_return");
        }
    }

    @Override
    public void billClosedCallBack(BillClosedCallBackEvent e) {
        super.billClosedCallBack(e);
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        // Maps the clicked node's type to unit ids. "root" adds no filter and returns. "cloud" and
        // "app" query by the node id and leave add disabled, and "app" also enables check-in and
        // delete. "func" passes its parent (app) id plus its own id and enables add. Any other
        // type keeps the empty array, so the filter becomes "bizunitid in []". Example: func node
        // F under app A gives getChildrenUnitIdsByParentId(A, F).
        String nodeId =  e.getNodeId().toString();
        JSONArray units = new JSONArray();

        TreeNode root = getTreeModel().getRoot();
        TreeNode current = root.getTreeNode(nodeId, NODE_SEARCH_LIMIT);
        String nodeType = (String) current.getData();

        if ("root".equalsIgnoreCase(nodeType)) {
            this.setBarItemEnable(false);
            return;
        }
        else if ("cloud".equals(nodeType))  {
            units = UnitTestTreeListCloudAppUnitHelper.getUnitIdsByCloudId(nodeId);
            this.setBarItemEnable(false);
        } else if ("app".equals(nodeType)) {
            // 获取应用下的业务单元
            units = UnitTestTreeListCloudAppUnitHelper.getUnitsByAppIdNew(nodeId);
            getView().setEnable(Boolean.TRUE, new String[]{"btn_checkin"});
            // 删除可用
            getView().setEnable(Boolean.TRUE, new String[]{"btn_delete"});
            // 添加不可用
            this.getView().setEnable(Boolean.FALSE, new String[] {"btn_add"});
        } else if ("func".equals(nodeType)) {
            units = UnitTestTreeListCloudAppUnitHelper.getChildrenUnitIdsByParentId(current.getParentid(), nodeId);
            this.setBarItemEnable(true);
        }
        // 传递Filter
        QFilter qFilter = new QFilter("bizunitid", "in", units);
        e.addQFilter(qFilter);

        e.setCancel(true);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Only a bill opened in ADDNEW status gets app info. The status value is compared with the
        // enum's ordinal.
        if (e.getParameter().getBillStatusValue().equals(BillOperationStatus.ADDNEW.ordinal())) {
            TreeNode root = getTreeModel().getRoot();
            TreeNode current = root.getTreeNode((String) getTreeModel().getCurrentNodeId(), NODE_SEARCH_LIMIT);

            if (current != null) {
                String nodeType = (String) current.getData();
                // For a "func" node, the parent is the app and the node itself is the unit.
                // Example: func F under app A gives appid=A, unitid=F.
                if ("func".equals(nodeType)) {
                    Map<String, String> info = new HashMap();
                    info.put("appid", current.getParentid());
                    info.put("unitid", current.getId());
                    e.getParameter().setCustomParam("appinfo", info);
                } else if ("sunit".equals(nodeType)) {
                    Map<String, String> info = new HashMap();
                    // For an "sunit" node, the parent lookup returns the func node. Looking that
                    // node up again by its own id and taking its parent gives the app. Example:
                    // sunit S under func F under app A gives appid=A, unitid=S. For other node
                    // types no "appinfo" is set.
                    info.put("appid", root.getTreeNode(root.getTreeNode(current.getParentid(), NODE_SEARCH_LIMIT).getId(), NODE_SEARCH_LIMIT).getParentid());
                    info.put("unitid", current.getId());
                    e.getParameter().setCustomParam("appinfo", info);
                }
            }
        }
        super.beforeShowBill(e);
    }

    private void setBarItemEnable(boolean status) {
        getView().setEnable(status, new String[] {"btn_add"});
    }

    private void setTreeBarVisible(boolean status) {
        // Hides the three tree toolbar buttons btnnew, btnedit and btndel together. It is called
        // with false from initTree.
        getView().setVisible(Boolean.valueOf(status), new String[] {"btnnew"});
        getView().setVisible(Boolean.valueOf(status), new String[] {"btnedit"});
        getView().setVisible(Boolean.valueOf(status), new String[] {"btndel"});
    }

    //刷新树形增加处理过程
    @Override
    public void refreshNode(RefreshNodeEvent e){
        TreeNode root = getTreeListView().getTreeModel().getRoot();
        // 从最顶层获取数据
        TreeNode currentNode = root.getTreeNode(e.getNodeId().toString(), 20);
        e.setChildNodes(currentNode.getChildren());
        super.refreshNode(e);
    }

}
