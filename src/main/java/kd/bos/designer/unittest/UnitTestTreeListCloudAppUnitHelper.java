/*
 * Builds a cloud, application and function-unit tree for unit tests, and the matching sets of ids
 * used to select tests at each level. Every lookup goes through the BizCloud and BizApp service
 * helpers. Apart from the cloud list, these return each record as a JSON string, which is parsed
 * into a Map and copied into a TreeNode. Each node's data object carries a type tag ("cloud",
 * "app", "funit" or "sunit") and the record's number, and its parentid links it to the level
 * above. The id-returning methods mirror the node-returning ones, so a caller can gather every
 * unit under a cloud, an app or a parent unit. Nothing is kept between calls.
 */
package kd.bos.designer.unittest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;

public class UnitTestTreeListCloudAppUnitHelper {

    /**
     * Key under which every node's data object stores the record's number, at all levels of the
     * tree.
     */
    private static final String NUMBER = "number";

    /**
     * 获取所有的云节点
     */
    public static List<TreeNode> getAllCloudNodes() {
        List<TreeNode> nodes = new ArrayList();

        DynamicObjectCollection dynamicObjects = BizCloudServiceHelp.getAllBizClouds();
        for (DynamicObject dynamicObject : dynamicObjects) {
            TreeNode node = new TreeNode();
            node.setId(dynamicObject.getString("id"));
            node.setText(dynamicObject.getString("name"));
            JSONObject map = new JSONObject();
            map.put("type", "cloud");
            map.put(NUMBER, dynamicObject.getString(NUMBER));
            node.setData(map);
            // Cloud nodes are roots: parentid is the empty string, and the data object holds type
            // "cloud" plus the cloud number, so handlers can tell the levels apart.
            node.setParentid("");
            nodes.add(node);
        }

        return nodes;
    }

    /**
     * 根据云id获取应用节点列表
     */
    public static List<TreeNode> getAppsByCloudId(String bizCloudId) {
        List<TreeNode> nodes = new ArrayList();

        List<String> lstAppInfo = BizAppServiceHelp.getAppsDesigntimeInfo(bizCloudId);
        if (lstAppInfo != null) {
            for (String info : lstAppInfo) {
                // Each entry is one app's design-time info as a JSON string, parsed into a plain
                // Map; id is cast to String, while number is copied as whatever type the JSON
                // gave.
                Map<String, Object> app = (Map<String, Object>) SerializationUtils.fromJsonString(info, Map.class);
                TreeNode node = new TreeNode();
                node.setId((String) app.get("id"));
                // The name field is itself a map of localized texts, and only its zh_CN entry is
                // used as the node label.
                node.setText(((Map<String, Object>) app.get("name")).get("zh_CN").toString());
                JSONObject map = new JSONObject();
                map.put("type", "app");
                map.put(NUMBER, app.get(NUMBER));
                node.setData(map);
                // The parentid is the cloud id passed in, which hangs the app nodes under the
                // nodes from getAllCloudNodes.
                node.setParentid(bizCloudId);
                nodes.add(node);
            }
        }

        return nodes;
    }

    /**
     * 根据云id取得所有应用id
     */
    public static JSONArray getAppIdsByCloudId(String bizCloudId) {
        // Same service call and parsing as getAppsByCloudId, keeping only the ids; a null service
        // result yields an empty array.
        JSONArray appIds = new JSONArray();

        List<String> lstAppInfo = BizAppServiceHelp.getAppsDesigntimeInfo(bizCloudId);
        if (lstAppInfo != null) {
            for (String info : lstAppInfo) {
                Map<String, Object> app = (Map<String, Object>) SerializationUtils.fromJsonString(info, Map.class);
                String bizAppId = (String) app.get("id");
                appIds.add(bizAppId);
            }
        }

        return appIds;
    }

    /**
     * Gathers every unit id, top-level and nested, of every app in the cloud by calling
     * getUnitsByAppIdNew per app and concatenating in app order, with no duplicate removal; for
     * example, apps with units [u1, u2] and [u3] give [u1, u2, u3].
     */
    public static JSONArray getUnitIdsByCloudId(String bizCloudId) {
        JSONArray unitIds = new JSONArray();
        // 取云下所有应用
        List<String> lstAppInfo = BizAppServiceHelp.getAppsDesigntimeInfo(bizCloudId);
        if (lstAppInfo != null) {
            for (String info : lstAppInfo) {
                Map<String, Object> app = (Map<String, Object>) SerializationUtils.fromJsonString(info, Map.class);
                String bizAppId = (String) app.get("id");
                unitIds.addAll(getUnitsByAppIdNew(bizAppId));
            }
        }
        return unitIds;
    }

    /**
     * 根据应用id获取功能单元id集合
     */
    public static JSONArray getUnitIdsByAppId(String bizAppId) {
        JSONArray unitIds = new JSONArray();
        // Uses the level-one function list rather than the full list used by getUnitsByAppIdNew,
        // so only top-level unit ids come back.
        List<String> menus = BizAppServiceHelp.getAppLevelOneFuncsRuntimeInfoById(bizAppId);
        for (String menu : menus) {
            Map<String, Object> unit = (Map<String, Object>) SerializationUtils.fromJsonString(menu, Map.class);
            unitIds.add((String) unit.get("id"));
        }
        return unitIds;
    }

    /**
     * 根据应用id获取功能单元节点列表
     */
    public static List<TreeNode> getUnitsByAppId(String bizAppId) {
        List<TreeNode> nodes = new ArrayList();

        List<String> units = BizAppServiceHelp.getAppFuncsRuntimeInfoById(bizAppId);
        // Indexes the top-level nodes by id so the second pass can find a child's parent directly.
        Map<String, TreeNode> mapNodes = new HashMap<>();
        if (units != null) {
            // First pass builds only the units with a blank parentid; these hang under the app and
            // are the only nodes placed in the returned list.
            for (String unit : units) {
                Map<String, Object> unitInfo = (Map<String, Object>) SerializationUtils.fromJsonString(unit, Map.class);
                String parentId = (String) unitInfo.get("parentid");
                if (StringUtils.isBlank(parentId)) {
                    TreeNode node = new TreeNode();
                    node.setId((String) unitInfo.get("id"));
                    node.setText((String) unitInfo.get("name"));
                    node.setParentid(bizAppId);
                    JSONObject map = new JSONObject();
                    map.put("type", "funit");
                    map.put(NUMBER, unitInfo.get(NUMBER));
                    node.setData(map);
                    nodes.add(node);
                    mapNodes.put(node.getId(), node);
                }
            }

            // Second pass runs after all roots are indexed, so a child listed before its parent is
            // still attached. A child is attached only when its parentid names a top-level unit;
            // otherwise it is built and dropped. Example: A (no parent), B (parent A), C (parent
            // B) return one node A holding child B, while C is discarded.
            for (String unit : units) {
                Map<String, Object> unitInfo = (Map<String, Object>) SerializationUtils.fromJsonString(unit, Map.class);
                String parentId = (String) unitInfo.get("parentid");
                if (!StringUtils.isBlank(parentId)) {
                    TreeNode node = new TreeNode();
                    node.setId((String) unitInfo.get("id"));
                    node.setText((String) unitInfo.get("name"));
                    node.setParentid(parentId);
                    JSONObject map = new JSONObject();
                    map.put("type", "funit");
                    map.put(NUMBER, unitInfo.get(NUMBER));
                    node.setData(map);

                    TreeNode nodeParent = mapNodes.get(parentId);
                    if (nodeParent != null) {
                        nodeParent.addChild(node);
                    }
                }
            }
        }

        return nodes;
    }

    /**
     * 根据应用id和父功能单元id获取子单元列表
     */
    public static List<TreeNode> getChildrenUnitByParentId(String appId, String parentUnitId) {
        List<TreeNode> nodes = new ArrayList();

        // Sub-units come straight from the service for the given parent and are returned flat with
        // type "sunit", unlike getUnitsByAppId, which nests children under their parents.
        List<String> lstSubUnits = BizAppServiceHelp.getAppSubFuncsRuntimeInfo(appId, parentUnitId);
        if (lstSubUnits != null) {
            for (String subUnit : lstSubUnits) {
                Map<String, Object> subUnitInfo = (Map<String, Object>) SerializationUtils.fromJsonString(subUnit, Map.class);
                TreeNode node = new TreeNode();
                node.setId((String) subUnitInfo.get("id"));
                node.setText((String) subUnitInfo.get("name"));
                node.setParentid(parentUnitId);
                JSONObject map = new JSONObject();
                map.put("type", "sunit");
                map.put(NUMBER, subUnitInfo.get(NUMBER));
                node.setData(map);
                nodes.add(node);
            }
        }

        return nodes;
    }

    /**
     * 根据应用id获取功能单元id集合(包含父和子功能集合在内)
     */
    public static JSONArray getUnitsByAppIdNew(String appId) {
        JSONArray unitIds = new JSONArray();
        // Same full function list as getUnitsByAppId, but every id is kept whatever its parentid,
        // giving parents and children in service order.
        List<String> lstUnits = BizAppServiceHelp.getAppFuncsRuntimeInfoById(appId);
        if (lstUnits != null) {
            for (String unit : lstUnits) {
                Map<String, Object> unitMap = (Map<String, Object>) SerializationUtils.fromJsonString(unit, Map.class);
                unitIds.add((String) unitMap.get("id"));
            }
        }
        return unitIds;
    }

    /**
     * 根据父功能单元id获取子单元集合(包含独立的父功能单元id)
     */
    public static JSONArray getChildrenUnitIdsByParentId(String appId, String parentUnitId) {
        JSONArray unitIds = new JSONArray();
        // The parent id is always the first element, even when the service returns no sub-units or
        // null, so the result is never empty.
        unitIds.add(parentUnitId);
        List<String> lstSubUnits = BizAppServiceHelp.getAppSubFuncsRuntimeInfo(appId, parentUnitId);
        if (lstSubUnits != null) {
            for (String subUnit : lstSubUnits) {
                Map<String, Object> subUnitInfo = (Map<String, Object>) SerializationUtils.fromJsonString(subUnit, Map.class);
                unitIds.add((String) subUnitInfo.get("id"));
            }
        }
        return unitIds;
    }
}
