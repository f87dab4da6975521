// Stand-in for the platform: transactions of the current thread on the stand-in database.
// "required" joins the running transaction or begins one; "new" always begins one.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {
	static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

	public static TXHandle required() {
		TXHandle current = CURRENT.get();
		if (current == null) {
			return begin();
		}
		TXHandle joined = new TXHandle(current.connection, false, current);
		CURRENT.set(joined);
		return joined;
	}

	public static TXHandle beginRequired() {
		return required();
	}

	public static TXHandle requiresNew() {
		return begin();
	}

	public static TXHandle beginNew() {
		return begin();
	}

	/** The connection of the running transaction of this thread, or null. */
	public static Connection currentConnection() {
		TXHandle current = CURRENT.get();
		return current == null ? null : current.connection;
	}

	private static TXHandle begin() {
		try {
			Connection connection = DB.openConnection();
			connection.setAutoCommit(false);
			TXHandle handle = new TXHandle(connection, true, CURRENT.get());
			CURRENT.set(handle);
			return handle;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
