// Stand-in for the platform: the apps of a cloud and the function units of an app, read from the
// host's tables, as JSON texts; and the cloud/app/unit tree of the designer (node data: "root",
// "cloud", "app", "func" for an app's top units, "sunit" for their sub-units).
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;

public class BizAppServiceHelp {
	public static final String ROOT_ID = "root";
	private static final Map<String, String> KEYS = new HashMap<>();

	static {
		KEYS.put("FID", "id");
		KEYS.put("FNUMBER", "number");
		KEYS.put("FNAME", "name");
		KEYS.put("FPARENTID", "parentid");
	}

	private static List<Map<String, Object>> rows(String sql, Object... params) {
		return DB.query(DBRoute.meta, sql, params, rs -> {
			List<Map<String, Object>> rows = new ArrayList<>();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.put(KEYS.get(rs.getMetaData().getColumnLabel(i).toUpperCase()), rs.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		});
	}

	private static List<Map<String, Object>> apps(String cloudId) {
		return rows("select a.FID, a.FNUMBER, l.FNAME from t_meta_bizapp a left join t_meta_bizapp_l l "
				+ "on l.FID = a.FID and l.FLOCALEID = 'zh_CN' where a.FBIZCLOUDID = ? order by a.FNUMBER", cloudId);
	}

	private static List<Map<String, Object>> units(String appId) {
		return rows("select FID, FNUMBER, FNAME, FPARENTID from t_meta_bizunit where FBIZAPPID = ? order by FNUMBER", appId);
	}

	/** {"id", "number", "name": {"zh_CN"}} of each app of the cloud. */
	public static List<String> getAppsDesigntimeInfo(String cloudId) {
		List<String> infos = new ArrayList<>();
		for (Map<String, Object> app : apps(cloudId)) {
			Map<String, Object> name = new HashMap<>();
			name.put("zh_CN", app.get("name"));
			app.put("name", name);
			infos.add(JSON.toJSONString(app));
		}
		return infos;
	}

	/** {"id", "number", "name", "parentid"} of each function unit of the app. */
	public static List<String> getAppFuncsRuntimeInfoById(String appId) {
		List<String> infos = new ArrayList<>();
		for (Map<String, Object> unit : units(appId)) {
			unit.putIfAbsent("parentid", "");
			infos.add(JSON.toJSONString(unit, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue));
		}
		return infos;
	}

	/** The app's top function units. */
	public static List<String> getAppLevelOneFuncsRuntimeInfoById(String appId) {
		List<String> infos = new ArrayList<>();
		for (Map<String, Object> unit : units(appId)) {
			if (unit.get("parentid") == null || unit.get("parentid").toString().trim().isEmpty()) {
				infos.add(JSON.toJSONString(unit));
			}
		}
		return infos;
	}

	/** The sub-units of a function unit. */
	public static List<String> getAppSubFuncsRuntimeInfo(String appId, String parentUnitId) {
		List<String> infos = new ArrayList<>();
		for (Map<String, Object> unit : units(appId)) {
			if (parentUnitId.equals(unit.get("parentid"))) {
				infos.add(JSON.toJSONString(unit));
			}
		}
		return infos;
	}

	public static String getAppNumByAppId(String appId) {
		return DB.query(DBRoute.meta, "select FNUMBER from t_meta_bizapp where FID = ?", new Object[] {appId},
				rs -> rs.next() ? rs.getString(1) : null);
	}

	/** The designer's tree: root, clouds, their apps, the apps' top units and their sub-units. */
	public static Object getSubsysTree(String cloudId, String appId, String unitId, String level, boolean withUnits,
			boolean withForms, boolean onlyOwn) {
		TreeNode root = new TreeNode("", ROOT_ID, "全部");
		root.setData("root");
		for (Map<String, Object> cloud : rows("select c.FID, l.FNAME from t_meta_bizcloud c left join t_meta_bizcloud_l l "
				+ "on l.FID = c.FID and l.FLOCALEID = 'zh_CN' order by c.FNUMBER")) {
			TreeNode cloudNode = node(ROOT_ID, cloud, "cloud");
			root.addChild(cloudNode);
			for (Map<String, Object> app : apps(cloudNode.getId())) {
				TreeNode appNode = node(cloudNode.getId(), app, "app");
				cloudNode.addChild(appNode);
				List<Map<String, Object>> units = units(appNode.getId());
				for (Map<String, Object> unit : units) {
					if (unit.get("parentid") == null || unit.get("parentid").toString().trim().isEmpty()) {
						TreeNode funcNode = node(appNode.getId(), unit, "func");
						appNode.addChild(funcNode);
						for (Map<String, Object> sub : units) {
							if (funcNode.getId().equals(sub.get("parentid"))) {
								funcNode.addChild(node(funcNode.getId(), sub, "sunit"));
							}
						}
					}
				}
			}
		}
		return root;
	}

	private static TreeNode node(String parentId, Map<String, Object> row, String type) {
		TreeNode node = new TreeNode(parentId, (String) row.get("id"), (String) row.get("name"));
		node.setData(type);
		return node;
	}
}
