// Stand-in for the platform: a node of a tree (id, parent id, text, data, children).
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
	private String id;
	private String parentid;
	private String text;
	private Object data;
	private boolean isOpened;
	private boolean expend;
	private List<TreeNode> children;

	public TreeNode() {
	}

	public TreeNode(String parentid, String id, String text) {
		this.parentid = parentid;
		this.id = id;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public boolean getIsOpened() {
		return isOpened;
	}

	public void setIsOpened(boolean isOpened) {
		this.isOpened = isOpened;
	}

	public boolean getExpend() {
		return expend;
	}

	public void setExpend(boolean expend) {
		this.expend = expend;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	public void addChild(TreeNode child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(child);
	}

	public void addChildren(List<TreeNode> nodes) {
		for (TreeNode node : nodes) {
			addChild(node);
		}
	}

	/** This node or a descendant within that depth with the id, or null. */
	public TreeNode getTreeNode(String nodeId, int depth) {
		if (nodeId == null) {
			return null;
		}
		if (nodeId.equals(id)) {
			return this;
		}
		if (depth > 0 && children != null) {
			for (TreeNode child : children) {
				TreeNode found = child.getTreeNode(nodeId, depth - 1);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Adds to the list this node and its descendants within that depth whose text holds the text. */
	public List<TreeNode> getTreeNodeListByText(List<TreeNode> found, String search, int depth) {
		if (text != null && text.contains(search)) {
			found.add(this);
		}
		if (depth > 0 && children != null) {
			for (TreeNode child : children) {
				child.getTreeNodeListByText(found, search, depth - 1);
			}
		}
		return found;
	}
}
