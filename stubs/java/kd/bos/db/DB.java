// Stand-in for the platform: runs SQL with JDBC on one H2 database for every route. The URL is
// the system property kd.db.url (default: an in-memory database). On first use the host's
// schema (host/schema.sql) and then each module's schema (schema.sql) are run.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DB {
	private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
	private static volatile boolean initialized;

	interface Work<T> {
		T run(Connection connection) throws Exception;
	}

	public static Connection openConnection() throws SQLException {
		String url = System.getProperty("kd.db.url", "jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1");
		Connection connection = DriverManager.getConnection(url, "sa", "");
		if (!initialized) {
			initialize(connection);
		}
		return connection;
	}

	private static synchronized void initialize(Connection connection) throws SQLException {
		if (initialized) {
			return;
		}
		try (java.sql.Statement statement = connection.createStatement()) {
			List<java.net.URL> scripts = new ArrayList<>();
			scripts.add(DB.class.getClassLoader().getResource("host/schema.sql"));
			scripts.addAll(Collections.list(DB.class.getClassLoader().getResources("schema.sql")));
			for (java.net.URL script : scripts) {
				String text;
				try (java.io.InputStream in = script.openStream()) {
					text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
				}
				for (String sql : text.replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\r?\\n|$)")) {
					if (!sql.trim().isEmpty()) {
						statement.execute(sql);
					}
				}
			}
		} catch (java.io.IOException e) {
			throw new SQLException(e);
		}
		initialized = true;
	}

	private static <T> T withConnection(String sql, Work<T> work) {
		Connection tx = TX.currentConnection();
		try {
			if (tx != null) {
				return work.run(tx);
			}
			try (Connection connection = openConnection()) {
				return work.run(connection);
			}
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQL, e.getMessage() + " sql: " + sql);
		}
	}

	private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		bind(statement, params);
		return statement;
	}

	private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			Object value = params[i] instanceof kd.bos.dataentity.SqlParameter
					? ((kd.bos.dataentity.SqlParameter) params[i]).getValue() : params[i];
			if (value instanceof Date && !(value instanceof java.sql.Date || value instanceof Timestamp)) {
				value = new Timestamp(((Date) value).getTime());
			} else if (value instanceof Character) {
				value = value.toString();
			}
			statement.setObject(i + 1, value);
		}
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		return withConnection(sql, connection -> {
			try (PreparedStatement statement = prepare(connection, sql, params);
					ResultSet rs = statement.executeQuery()) {
				return handler.handle(rs);
			}
		});
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, sql, null, handler);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		return queryDataSet(algoKey, route, sql, null);
	}

	/**
	 * Unlike the platform, whose DataSet is read lazily and must be closed after use, this stub
	 * copies every row into memory before the connection closes and ignores algoKey.
	 */
	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		return query(route, sql, params, rs -> {
			ResultSetMetaData meta = rs.getMetaData();
			String[] fields = new String[meta.getColumnCount()];
			for (int i = 0; i < fields.length; i++) {
				fields[i] = meta.getColumnLabel(i + 1);
			}
			List<Object[]> rows = new ArrayList<>();
			while (rs.next()) {
				Object[] row = new Object[fields.length];
				for (int i = 0; i < fields.length; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
			return new DataSet(fields, rows);
		});
	}

	public static int update(DBRoute route, String sql, Object[] params) {
		return withConnection(sql, connection -> {
			try (PreparedStatement statement = prepare(connection, sql, params)) {
				return statement.executeUpdate();
			}
		});
	}

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		update(route, sql, params);
		return true;
	}

	public static boolean execute(DBRoute route, String sql) {
		return execute(route, sql, null);
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
		return withConnection(sql, connection -> {
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				for (Object[] params : paramsList) {
					bind(statement, params);
					statement.addBatch();
				}
				return statement.executeBatch();
			}
		});
	}

	public static long genLongId(String tableName) {
		return IDS.incrementAndGet();
	}

	public static String genStringId(String tableName) {
		return String.valueOf(genLongId(tableName));
	}
}
