// Stand-in for the platform: the state of a data object (its stored keys). The stand-in ORM
// updates an object whose key is stored, so the snapshot is kept but not needed.
package kd.bos.dataentity.entity;

public class DataEntityState {
	private PkSnapshotSet pkSnapshotSet;

	public PkSnapshotSet getPkSnapshotSet() {
		return pkSnapshotSet;
	}

	public void setPkSnapshotSet(PkSnapshotSet pkSnapshotSet) {
		this.pkSnapshotSet = pkSnapshotSet;
	}
}
