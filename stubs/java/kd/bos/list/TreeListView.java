// Stand-in for the platform: the tree part of a tree list.
package kd.bos.list;

public class TreeListView {
	private final TreeModel treeModel = new TreeModel();

	public TreeModel getTreeModel() {
		return treeModel;
	}
}
