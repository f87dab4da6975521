/*
 * Web API that serves test-case group data and picks its work from the method parameter: list all
 * groups, list the cases of one group, or list every case with its group. The case queries read
 * base data and left-join it in memory with application names from the meta database on the
 * business app id. Each case's tags come from a map built before the join. All names come from
 * zh_CN locale rows. Query failures are rethrown as KDException with an SQL error code and a
 * message naming the failed query.
 */
package kd.bos.mservice.form.unittest.webapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 用例分组定义——webapi plugin
 */
public class UnitTestGroupApiPlugin implements IBillWebApiPlugin {

    /**
     * Serves both as the request parameter name and as the response key for group ids.
     */
    public static final String GROUP_ID = "groupId";
    public static final String APPID = "appid";
    /**
     * Used as the query name for the case and tag queries too, not only for the app info query.
     */
    public static final String BOS_UNITEST_GET_META_APP_INFO = "bos.unitest.getMetaAppInfo";

    @Override
    public ApiResult doCustomService(WebApiContext webApiContext) {
        return null;
    }

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // A missing or unknown method falls through to the final fail result.
        Object method = params.get("method");
        if (Objects.equals("getAllGroup", method)) {
            return ApiResult.success(getAllGroup());
        }
        if (Objects.equals("getCasesByGroupId", method)) {
            Object groupId = params.get(GROUP_ID);
            if (groupId == null) {
                return ApiResult.fail("groupId不能为空");
            }
            // String.valueOf lets a numeric groupId be accepted as well as a string.
            return ApiResult.success(getCasesByGroupId(String.valueOf(groupId)));
        }
        if (Objects.equals("getAllCasesWithGroup", method)) {
            return ApiResult.success(getAllCasesWithGroup());
        }
        return ApiResult.fail("调用的method不存在");
    }

    private List<Map<String, Object>> getAllGroup() {
        // Groups without a zh_CN name row are left out by the inner join.
        String sql =
                "select b.FID, a.FNAME from t_ut_group_type_l a inner join t_ut_group_type b on a.FID = b.FID where a.FLOCALEID = 'zh_CN'";
        List<Map<String, Object>> list = new ArrayList<>(10);
        try (DataSet ds = DB.queryDataSet("bos.unitest.getCaseGroup", DBRoute.basedata, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Map<String, Object> map = new HashMap<>();
                map.put(GROUP_ID, row.getString(0));
                map.put("groupName", row.getString(1));
                list.add(map);
            }
        }
        return list;
    }

    private List<Map<String, Object>> getCasesByGroupId(String groupId) {
        // Tags are loaded once, up front, so each row can look them up by case id instead of
        // running a query per case.
        Map<String, List<Map<String, Object>>> tagMap = getTags();

        List<Map<String, Object>> list = new ArrayList<>();
        try (
                DataSet cases = findCasesByGroupId(groupId);
                DataSet appInfo = getMetaAppInfo()) {
            // The left join keeps cases whose app id has no matching app row; for those, appId and
            // appName are null.
            JoinDataSet jds = cases.leftJoin(appInfo);
            DataSet rs = jds
                    .on("fbizappid", APPID)
                    .select(new String[]{"fid", "fnumber", "fname", "fresponsers", "freleasetype", "flevel", "fsort"},
                            new String[]{APPID, "appname"})
                    .finish();
            while (rs.hasNext()) {
                Row row = rs.next();
                Map<String, Object> map = new HashMap<>();
                String caseId = row.getString(0);
                map.put("caseId", caseId);
                map.put("caseNumber", row.getString(1));
                map.put("caseName", row.getString(2));
                map.put("caseAuthor", row.getString(3));
                map.put("isPublished", row.getString(4));
                map.put("caseLevel", row.getString(5));
                // A sort value of null or "0" is reported as an empty string.
                map.put("groupSort", handleEmptyValue(row.getString(6)));
                map.put("appId", row.getString(7));
                map.put("appName", row.getString(8));
                // Cases without tags get an empty list rather than null.
                map.put("caseTags", tagMap.get(caseId) == null ? Collections.emptyList() : tagMap.get(caseId));
                list.add(map);
            }
        } catch (Exception e) {
            String msg = String.format("error:%s;  sql:getCasesByGroupId(groupId).leftJoin(appInfo)", e.getMessage());
            throw new KDException(e, BosErrorCode.sQL, msg);
        }
        return list;
    }

    private List<Map<String, Object>> getAllCasesWithGroup() {
        Map<String, List<Map<String, Object>>> tagMap = getTags();

        List<Map<String, Object>> list = new ArrayList<>();
        try (
                DataSet cases = getCasesWithGroup();
                DataSet appInfo = getMetaAppInfo()) {
            JoinDataSet jds = cases.leftJoin(appInfo);
            DataSet rs = jds
                    .on("fbizappid", APPID)
                    .select(new String[]{"fid", "fnumber", "fname", "fresponsers", "freleasetype", "flevel", "fsort",
                                    "gId", "gname"},
                            new String[]{APPID, "appname"})
                    .finish();
            while (rs.hasNext()) {
                Row row = rs.next();
                Map<String, Object> map = new HashMap<>();
                String caseId = row.getString(0);
                map.put("caseId", caseId);
                map.put("caseNumber", row.getString(1));
                map.put("caseName", row.getString(2));
                map.put("caseAuthor", row.getString(3));
                map.put("isPublished", row.getString(4));
                map.put("caseLevel", row.getString(5));
                map.put("groupSort", handleEmptyValue(row.getString(6)));
                map.put(GROUP_ID, handleEmptyValue(row.getString(7)));
                map.put("groupName", handleEmptyValue(row.getString(8)));
                map.put("appId", row.getString(9));
                map.put("appName", row.getString(10));
                map.put("caseTags", tagMap.get(caseId) == null ? Collections.emptyList() : tagMap.get(caseId));
                list.add(map);
            }
        } catch (Exception e) {
            String msg = String.format("error:%s;  sql:getCasesWithGroup().leftJoin(appInfo)", e.getMessage());
            throw new KDException(e, BosErrorCode.sQL, msg);
        }
        return list;
    }

    private Map<String, List<Map<String, Object>>> getTags() {
        // Groups tag rows by case id. For example, rows (c1,t1), (c1,t2), (c2,t3) give
        // {c1:[t1,t2], c2:[t3]}. A case's list is created on its first row.
        Map<String, List<Map<String, Object>>> tags = new HashMap<>();
        try (DataSet rs = getAllTags()) {
            while (rs.hasNext()) {
                Row row = rs.next();
                String caseId = row.getString(0);
                List<Map<String, Object>> mapList = tags.get(caseId);
                List<Map<String, Object>> list = mapList == null ? new ArrayList<>() : mapList;
                Map<String, Object> map = new HashMap<>();
                map.put("tagId", row.getString(1));
                map.put("tagName", row.getString(2));
                list.add(map);
                tags.put(caseId, list);
            }
        } catch (Exception e) {
            String msg = String.format("error:%s;  sql:getAllTags", e.getMessage());
            throw new KDException(e, BosErrorCode.sQL, msg);
        }
        return tags;
    }

    private DataSet getMetaAppInfo() {
        // The aliases appid and appname are the names the joins' on and select use, so they must
        // stay in step with APPID.
        String sql =
                "select app.FID appid, app_l.fname appname from t_meta_bizapp app inner join t_meta_bizapp_l app_l on app.FID = app_l.FID where app_l.FLOCALEID = 'zh_CN'";
        return DB.queryDataSet(BOS_UNITEST_GET_META_APP_INFO, DBRoute.meta, sql);
    }

    private DataSet findCasesByGroupId(String groupId) {
        // The join selects columns by name, so their order here does not matter, but the names
        // must match the select list. The WHERE on gc.FID drops rows with no group link, so only
        // cases in the given group are returned.
        String sql = "select ut.FBIZAPPID, UT.FID, ut.FNUMBER, utl.FNAME, ut.FRESPONSERS, ut.FRELEASETYPE, GC.FSORT, ut.FLEVEL\n" +
                "from T_BAS_UNITTESTDETAIL ut\n" +
                "LEFT JOIN T_BAS_UNITTESTDETAIL_L utl on ut.FID = utl.FID and utl.FLOCALEID = 'zh_CN'\n" +
                "LEFT JOIN T_UT_GROUP_TYPE_CASE gc on gc.FKCASEID=ut.FID \n" +
                "LEFT JOIN T_UT_GROUP_TYPE_L g_l on g_l.FID=gc.FID and g_l.FLOCALEID = 'zh_CN'\n" +
                "WHERE gc.FID=?";
        return DB.queryDataSet(BOS_UNITEST_GET_META_APP_INFO, DBRoute.basedata, sql, new Object[]{groupId});
    }

    private DataSet getCasesWithGroup() {
        // With no WHERE clause every case is returned. A case in several groups appears once per
        // group, and a case in none has null group columns.
        String sql = "select g_l.FID gId, g_l.FNAME gname, ut.FBIZAPPID, UT.FID, ut.FNUMBER, utl.FNAME, ut.FRESPONSERS, ut.FRELEASETYPE, GC.FSORT, ut.FLEVEL\n" +
                "from T_BAS_UNITTESTDETAIL ut\n" +
                "LEFT JOIN T_BAS_UNITTESTDETAIL_L utl on ut.FID = utl.FID and utl.FLOCALEID = 'zh_CN'\n" +
                "LEFT JOIN T_UT_GROUP_TYPE_CASE gc on gc.FKCASEID=ut.FID \n" +
                "LEFT JOIN T_UT_GROUP_TYPE_L g_l on g_l.FID=gc.FID and g_l.FLOCALEID = 'zh_CN'";
        return DB.queryDataSet(BOS_UNITEST_GET_META_APP_INFO, DBRoute.basedata, sql);
    }

    private String handleEmptyValue(String value) {
        // Treats null and "0" as no value, so a group sort of 0 comes back as "".
        if (null == value || Objects.equals("0", value)) {
            return "";
        }
        return value;
    }

    private DataSet getAllTags() {
        // Only tags with a zh_CN name row are returned, because the inner join carries the locale
        // condition.
        String sql = "select u_tag.FID caseId, tag_l.FID tagId, tag_l.FNAME tagName\n" +
                "FROM t_bas_unittestdetail_tag u_tag \n" +
                "INNER JOIN t_ut_app_tag_l tag_l ON u_tag.FBASEDATAID=tag_l.FID AND tag_l.FLOCALEID='zh_CN'";
        return DB.queryDataSet(BOS_UNITEST_GET_META_APP_INFO, DBRoute.basedata, sql);
    }
}
