// Stand-in for the platform: the preset-data operator of an entity (its number). A record's data
// is the SQL that re-creates it: deletes, then inserts of its row of the entity's table, its rows
// of the split tables (on the split key, every locale) and its entry rows, values as literals.
// A data file holds one block per record, opened by a line "-- record <id>", and is named
// <preffix><app number><suffix> (msg "preffix", default "<entity>_"; msg "suffix", default
// "_pre_ins.SQL"): one file per app. The records are msg "ids" of the app msg "appnumber";
// without "appnumber" they are grouped by the entity's reference to the app entity, without
// "ids" every record of the entity is taken. Writing a file keeps the other blocks in it.
// SVN (see SVNUtil): msg "svnpath", "localpath", "username", "password", "annotation".
package kd.bos.designer.baserecordset;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.tmatesoft.svn.core.SVNException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;

public class AbstractDataSetOperater implements IDataSetOperater {
	static final String APP_ENTITY = "bos_devportal_bizapp";
	private static final String MARK = "-- record ";
	protected final String number;
	protected final JSONObject msg;

	/** The rows of one table that belong to a record, and the column that ties them to it. */
	private record Part(String table, String keyColumn, Object key, List<Map<String, Object>> rows) {
	}

	public AbstractDataSetOperater(String number) {
		this(number, new JSONObject());
	}

	public AbstractDataSetOperater(String number, JSONObject msg) {
		this.number = number;
		this.msg = msg == null ? new JSONObject() : msg;
	}

	/** One {sql, xml: {id: xml text}} per record found among the ids. */
	public List<Map<String, Object>> getExpDataSetSqlWithIds(List<String> ids) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (String id : ids) {
			List<Part> parts = readRecord(id);
			if (parts != null) {
				Map<String, Object> item = new HashMap<>();
				item.put("sql", MARK + id + "\n" + toSql(parts));
				item.put("xml", Collections.singletonMap(id, toXml(id, parts)));
				list.add(item);
			}
		}
		return list;
	}

	@Override
	public JSONObject expBaseData(String path) {
		JSONObject ret = new JSONObject();
		try {
			File dir = Files.createDirectories(new File(path).toPath()).toFile();
			List<String> flist = new ArrayList<>();
			List<String> missing = new ArrayList<>();
			for (Map.Entry<String, List<String>> app : idsByApp().entrySet()) {
				File file = new File(dir, getFileName(app.getKey()));
				Map<String, String> blocks = readBlocks(file);
				int found = 0;
				for (String id : app.getValue()) {
					List<Part> parts = readRecord(id);
					if (parts == null) {
						missing.add(id);
					} else {
						blocks.put(id, toSql(parts));
						found++;
					}
				}
				if (found > 0) {
					writeBlocks(file, blocks);
					flist.add(file.getAbsolutePath());
				}
			}
			ret.put("flist", flist);
			if (!missing.isEmpty()) {
				ret.put("notification", ResManager.loadKDString("以下记录不存在，未导出：", "AbstractDataSetOperater_0", "bos-designer") + missing);
			}
		} catch (Exception e) {
			ret.put("error", ResManager.loadKDString("导出失败：", "AbstractDataSetOperater_7", "bos-designer") + e);
		}
		return ret;
	}

	@Override
	public JSONObject impBaseData(String number, String path) {
		JSONObject ret = new JSONObject();
		File root = new File(path);
		if (!root.exists()) {
			ret.put("error", ResManager.loadKDString("路径不存在：", "AbstractDataSetOperater_1", "bos-designer") + path);
			return ret;
		}
		List<String> flist = new ArrayList<>();
		String current = root.getPath();
		try (Stream<Path> walk = Files.walk(root.toPath()); TXHandle tx = TX.required()) {
			try {
				List<Path> files = walk.filter(p -> Files.isRegularFile(p) && (root.isFile() || p.toString().toLowerCase().endsWith(".sql")))
						.sorted().collect(Collectors.toList());
				for (Path file : files) {
					current = file.toString();
					for (String[] statement : parse(Files.readString(file, StandardCharsets.UTF_8))) {
						DB.execute(DBRoute.basedata, statement[1], null);
					}
					flist.add(file.toAbsolutePath().toString());
				}
			} catch (Exception e) {
				tx.markRollback();
				ret.put("error", current + ": " + e.getMessage());
				return ret;
			}
		} catch (IOException e) {
			ret.put("error", e.toString());
			return ret;
		}
		if (flist.isEmpty()) {
			ret.put("notification", ResManager.loadKDString("路径下没有SQL文件：", "AbstractDataSetOperater_2", "bos-designer") + path);
		}
		ret.put("flist", flist);
		return ret;
	}

	@Override
	@SuppressWarnings("unchecked")
	public JSONObject commitBaseDataToSvn() {
		try {
			JSONObject missing = SVNUtil.updateWorkingCopy(msg);
			if (missing != null) {
				return missing;
			}
			JSONObject ret = expBaseData(msg.getString("localpath"));
			List<String> flist = (List<String>) ret.get("flist");
			if (ret.get("error") != null) {
				return ret;
			}
			if (flist.isEmpty()) {
				ret.putIfAbsent("notification", ResManager.loadKDString("没有可签入的数据", "AbstractDataSetOperater_3", "bos-designer"));
				return ret;
			}
			long revision = SVNUtil.commit(msg, flist, true);
			if (revision < 0) {
				String note = ResManager.loadKDString("数据无变化，无需签入", "AbstractDataSetOperater_4", "bos-designer");
				ret.put("notification", ret.get("notification") == null ? note : ret.get("notification") + "；" + note);
			}
			ret.put("revision", revision);
			return ret;
		} catch (SVNException e) {
			return error(e);
		}
	}

	@Override
	public JSONObject deleteBaseDataFromSvnWithIds() {
		JSONObject ret = new JSONObject();
		try {
			if (SVNUtil.updateWorkingCopy(msg) != null) {
				ret.put("notification", ResManager.loadKDString("SVN路径不存在：", "AbstractDataSetOperater_5", "bos-designer") + msg.get("svnpath"));
				return ret;
			}
			List<String> flist = new ArrayList<>();
			for (Map.Entry<String, List<String>> app : idsByApp().entrySet()) {
				File file = new File(msg.getString("localpath"), getFileName(app.getKey()));
				if (!file.isFile()) {
					continue;
				}
				Map<String, String> blocks = readBlocks(file);
				if (blocks.keySet().removeAll(app.getValue())) {
					if (blocks.isEmpty()) {
						SVNUtil.remove(msg, file);
					} else {
						writeBlocks(file, blocks);
					}
					flist.add(file.getAbsolutePath());
				}
			}
			if (flist.isEmpty()) {
				ret.put("notification", ResManager.loadKDString("SVN中没有这些记录的数据", "AbstractDataSetOperater_6", "bos-designer"));
			} else {
				ret.put("revision", SVNUtil.commit(msg, flist, false));
			}
			ret.put("flist", flist);
			return ret;
		} catch (SVNException | IOException e) {
			return error(e);
		}
	}

	/** The data file of an app's records. */
	protected String getFileName(String appNumber) {
		return text("preffix", number + "_") + appNumber + text("suffix", "_pre_ins.SQL");
	}

	protected String text(String key, String defaultValue) {
		String value = msg.getString(key);
		return StringUtils.isBlank(value) ? defaultValue : value;
	}

	private static JSONObject error(Exception e) {
		JSONObject ret = new JSONObject();
		ret.put("error", String.valueOf(e.getMessage()));
		return ret;
	}

	/** The ids to work on by app number (the entity number for records without an app or not found). */
	protected Map<String, List<String>> idsByApp() {
		Object given = msg.get("ids");
		List<String> ids = null;
		if (given instanceof Collection) {
			ids = ((Collection<?>) given).stream().map(String::valueOf).collect(Collectors.toList());
		} else if (given instanceof String && StringUtils.isNotBlank(given)) {
			ids = JSON.parseArray((String) given, String.class);
		}
		Map<String, List<String>> groups = new LinkedHashMap<>();
		String appNumber = msg.getString("appnumber");
		if (ids != null && StringUtils.isNotBlank(appNumber)) {
			groups.put(appNumber, ids);
			return groups;
		}
		if (ids != null && ids.isEmpty()) {
			return groups;
		}
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(number);
		DynamicProperty app = type.getProperties().stream()
				.filter(p -> APP_ENTITY.equals(p.getRefEntity()) && p.getTable() == null && p.getColumn() != null).findFirst().orElse(null);
		StringBuilder sql = new StringBuilder("select ").append(type.getPkColumn()).append(app == null ? "" : ", " + app.getColumn())
				.append(" from ").append(type.getTable());
		List<Object> params = new ArrayList<>();
		if (ids != null) {
			sql.append(" where ").append(type.getPkColumn()).append(" in (").append(String.join(",", Collections.nCopies(ids.size(), "?"))).append(')');
			ids.forEach(id -> params.add(pkValue(type, id)));
		}
		sql.append(" order by ").append(type.getPkColumn());
		Map<String, String> appNumbers = new HashMap<>();
		List<String> grouped = new ArrayList<>();
		List<String[]> rows = DB.query(DBRoute.basedata, sql.toString(), params.toArray(), rs -> {
			List<String[]> read = new ArrayList<>();
			while (rs.next()) {
				read.add(new String[] {rs.getString(1), app == null ? null : rs.getString(2)});
			}
			return read;
		});
		for (String[] row : rows) {
			String appId = StringUtils.isBlank(row[1]) ? null : row[1];
			String key = appId == null ? number : appNumbers.computeIfAbsent(appId, a -> {
				String found = numberOf(APP_ENTITY, a);
				return StringUtils.isBlank(found) ? a : found;
			});
			groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row[0]);
			grouped.add(row[0]);
		}
		if (ids != null) {
			ids.stream().filter(id -> !grouped.contains(id)).forEach(id -> groups.computeIfAbsent(number, k -> new ArrayList<>()).add(id));
		}
		return groups;
	}

	/** The number of an entity's object (by its "number" property), or null. */
	static String numberOf(String entity, Object pk) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
		return DB.query(DBRoute.basedata, "select " + type.getProperty("number").getColumn() + " from " + type.getTable() + " where "
				+ type.getPkColumn() + " = ?", new Object[] {pkValue(type, String.valueOf(pk))}, rs -> rs.next() ? rs.getString(1) : null);
	}

	private static Object pkValue(DynamicObjectType type, String id) {
		return type.isLongPk() ? (Object) Long.valueOf(id.trim()) : id;
	}

	/** The record's rows by table, or null when it has no row in the entity's table. */
	private List<Part> readRecord(String id) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(number);
		Object pk = pkValue(type, id);
		List<Map<String, Object>> main = rows(type.getTable(), type.getPkColumn(), pk, type.getPkColumn());
		if (main.isEmpty()) {
			return null;
		}
		List<Part> parts = new ArrayList<>();
		parts.add(new Part(type.getTable(), type.getPkColumn(), pk, main));
		Object splitKey = main.get(0).entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(type.getSplitKey()))
				.map(Map.Entry::getValue).findFirst().orElse(pk);
		type.getProperties().stream().map(DynamicProperty::getTable).filter(t -> t != null).distinct()
				.forEach(table -> parts.add(new Part(table, "FID", splitKey, rows(table, "FID", splitKey, "1"))));
		for (DynamicObjectType entry : type.getEntries().values()) {
			String order = entry.getSeqColumn() == null ? entry.getPkColumn() : entry.getSeqColumn();
			parts.add(new Part(entry.getTable(), entry.getFkColumn(), pk, rows(entry.getTable(), entry.getFkColumn(), pk, order)));
		}
		return parts;
	}

	private static List<Map<String, Object>> rows(String table, String keyColumn, Object key, String order) {
		return DB.query(DBRoute.basedata, "select * from " + table + " where " + keyColumn + " = ? order by " + order, new Object[] {key}, rs -> {
			ResultSetMetaData meta = rs.getMetaData();
			List<Map<String, Object>> rows = new ArrayList<>();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					Object value = rs.getObject(i);
					if (value instanceof Clob) {
						value = ((Clob) value).getSubString(1, (int) ((Clob) value).length());
					} else if (value instanceof Blob) {
						value = ((Blob) value).getBytes(1, (int) ((Blob) value).length());
					}
					row.put(meta.getColumnLabel(i), value);
				}
				rows.add(row);
			}
			return rows;
		});
	}

	private static String toSql(List<Part> parts) {
		StringBuilder sql = new StringBuilder();
		for (int i = parts.size() - 1; i >= 0; i--) {
			Part part = parts.get(i);
			sql.append("DELETE FROM ").append(part.table()).append(" WHERE ").append(part.keyColumn()).append(" = ").append(literal(part.key())).append(";\n");
		}
		for (Part part : parts) {
			for (Map<String, Object> row : part.rows()) {
				sql.append("INSERT INTO ").append(part.table()).append(" (").append(String.join(", ", row.keySet())).append(") VALUES (")
						.append(row.values().stream().map(AbstractDataSetOperater::literal).collect(Collectors.joining(", "))).append(");\n");
			}
		}
		return sql.toString();
	}

	private String toXml(String id, List<Part> parts) {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("dataset").addAttribute("entity", number).addAttribute("id", id);
		for (Part part : parts) {
			Element table = root.addElement("table").addAttribute("name", part.table());
			for (Map<String, Object> row : part.rows()) {
				Element element = table.addElement("row");
				row.forEach((column, value) -> {
					if (value != null) {
						element.addElement("field").addAttribute("name", column).setText(text(value));
					}
				});
			}
		}
		StringWriter out = new StringWriter();
		try {
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setTrimText(false);
			format.setNewLineAfterDeclaration(false);
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(doc);
			writer.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toString();
	}

	private static String text(Object value) {
		if (value instanceof LocalDateTime) {
			return Timestamp.valueOf((LocalDateTime) value).toString();
		}
		return value instanceof byte[] ? HexFormat.of().formatHex((byte[]) value) : String.valueOf(value);
	}

	private static String literal(Object value) {
		if (value == null) {
			return "NULL";
		} else if (value instanceof Number) {
			return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
		} else if (value instanceof Boolean) {
			return (Boolean) value ? "TRUE" : "FALSE";
		} else if (value instanceof Timestamp || value instanceof LocalDateTime) {
			return "TIMESTAMP '" + text(value) + "'";
		} else if (value instanceof java.sql.Date || value instanceof LocalDate) {
			return "DATE '" + value + "'";
		} else if (value instanceof byte[]) {
			return "X'" + text(value) + "'";
		}
		return "'" + text(value).replace("'", "''") + "'";
	}

	/** The statements of a SQL text as {record id (null before the first block), statement}. */
	static List<String[]> parse(String text) {
		List<String[]> statements = new ArrayList<>();
		StringBuilder statement = new StringBuilder();
		String id = null;
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				quoted = c != '\'';
			} else if (c == '-' && text.startsWith("--", i)) {
				int end = text.indexOf('\n', i);
				end = end < 0 ? text.length() : end;
				String line = text.substring(i, end).trim();
				if (line.startsWith(MARK) && statement.toString().isBlank()) {
					id = line.substring(MARK.length()).trim();
				}
				i = end;
				c = '\n';
			} else if (c == ';') {
				add(statements, id, statement);
				continue;
			} else {
				quoted = c == '\'';
			}
			statement.append(c);
		}
		add(statements, id, statement);
		return statements;
	}

	private static void add(List<String[]> statements, String id, StringBuilder statement) {
		if (!statement.toString().isBlank()) {
			statements.add(new String[] {id, statement.toString().trim()});
		}
		statement.setLength(0);
	}

	/** The statements of a data file by record id, in file order; empty when there is no file. */
	private static Map<String, String> readBlocks(File file) throws IOException {
		Map<String, String> blocks = new LinkedHashMap<>();
		if (file.isFile()) {
			for (String[] statement : parse(Files.readString(file.toPath(), StandardCharsets.UTF_8))) {
				blocks.merge(statement[0], statement[1] + ";\n", String::concat);
			}
		}
		return blocks;
	}

	private void writeBlocks(File file, Map<String, String> blocks) throws IOException {
		StringBuilder text = new StringBuilder("-- data set: ").append(number).append('\n');
		blocks.forEach((id, sql) -> text.append('\n').append(id == null ? "" : MARK + id + "\n").append(sql));
		Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
	}
}
