// Stand-in for the platform: a tree control (its nodes, focus, expanded nodes and node click
// listeners). treeNodeClick stands for the user clicking a node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
	private final List<TreeNodeClickListener> listeners = new ArrayList<>();
	private final List<TreeNode> nodes = new ArrayList<>();
	private final TreeState state = new TreeState();

	public static class TreeState {
		private Map<String, Object> focusNode;
		private final Set<String> expandedNodes = new LinkedHashSet<>();

		public Map<String, Object> getFocusNode() {
			return focusNode;
		}

		public Set<String> getExpandedNodes() {
			return expandedNodes;
		}
	}

	public void addTreeNodeClickListener(TreeNodeClickListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void addNode(TreeNode node) {
		nodes.add(node);
	}

	/** The node of that id among the shown nodes and their children, or null. */
	public TreeNode getNode(String nodeId) {
		for (TreeNode node : nodes) {
			TreeNode found = node.getTreeNode(nodeId, Integer.MAX_VALUE);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public void updateNode(TreeNode node) {
		for (int i = 0; i < nodes.size(); i++) {
			if (nodes.get(i).getId().equals(node.getId())) {
				nodes.set(i, node);
				return;
			}
		}
		for (TreeNode top : nodes) {
			replace(top, node);
		}
	}

	/** Puts the node in place of the descendant of the same id (children may not know their parent). */
	private static boolean replace(TreeNode parent, TreeNode node) {
		List<TreeNode> children = parent.getChildren();
		for (int i = 0; children != null && i < children.size(); i++) {
			if (children.get(i).getId().equals(node.getId())) {
				children.set(i, node);
				return true;
			}
			if (replace(children.get(i), node)) {
				return true;
			}
		}
		return false;
	}

	public void focusNode(TreeNode node) {
		Map<String, Object> focus = new HashMap<>();
		focus.put("id", node.getId());
		focus.put("parentid", node.getParentid());
		focus.put("text", node.getText());
		state.focusNode = focus;
	}

	public void expand(String nodeId) {
		state.expandedNodes.add(nodeId);
	}

	public void showNode(String nodeId) {
		expand(nodeId);
	}

	public TreeState getTreeState() {
		return state;
	}

	public void treeNodeClick(String parentId, String nodeId) {
		Map<String, Object> focus = new HashMap<>();
		focus.put("id", nodeId);
		focus.put("parentid", parentId);
		state.focusNode = focus;
		for (TreeNodeClickListener listener : new ArrayList<>(listeners)) {
			listener.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
		}
	}
}
