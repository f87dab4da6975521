// Stand-in for the platform: hears clicks on tree nodes.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
	default void treeNodeClick(TreeNodeEvent evt) {
	}

	default void treeNodeDoubleClick(TreeNodeEvent evt) {
	}
}
