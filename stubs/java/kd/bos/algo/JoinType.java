// Stand-in for the platform: kinds of data-set joins.
package kd.bos.algo;

public enum JoinType {
	INNER, LEFT
}
