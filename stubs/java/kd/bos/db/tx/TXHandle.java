// Stand-in for the platform: a transaction scope. Closing the scope that began the transaction
// commits it, or rolls it back after markRollback().
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
	final Connection connection;
	private final boolean owner;
	private final TXHandle outer;
	private boolean rollback;

	TXHandle(Connection connection, boolean owner, TXHandle outer) {
		this.connection = connection;
		this.owner = owner;
		this.outer = outer;
	}

	public void markRollback() {
		rollback = true;
	}

	@Override
	public void close() {
		TX.CURRENT.set(outer);
		if (!owner) {
			if (rollback && outer != null) {
				outer.markRollback();
			}
			return;
		}
		try (Connection c = connection) {
			if (rollback) {
				c.rollback();
			} else {
				c.commit();
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
