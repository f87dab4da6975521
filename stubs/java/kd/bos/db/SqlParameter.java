// Stand-in for the platform: SQL parameter of the db package (same as the data-entity one).
package kd.bos.db;

public class SqlParameter extends kd.bos.dataentity.SqlParameter {
	public SqlParameter(String name, int dbType, Object value) {
		super(name, dbType, value);
	}
}
