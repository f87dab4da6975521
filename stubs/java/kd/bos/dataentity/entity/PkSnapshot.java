// Stand-in for the platform: the stored keys of one table of a data object.
package kd.bos.dataentity.entity;

public class PkSnapshot {
	public String TableName;
	public Object[] Oids;
}
