// Stand-in for the platform: the stored keys of a data object, by table.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

public class PkSnapshotSet {
	public List<PkSnapshot> Snapshots = new ArrayList<>();
}
