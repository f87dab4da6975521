/*
 * Reads unit-test case records and related app and form metadata through two paths: raw SQL
 * through DB on the basedata and meta routes, and ORM queries on the ide_unit_test_detail entity.
 * The list methods load case rows and app rows from t_meta_bizapp as two DataSets. They join them
 * on the app id and turn each joined row into a map with fixed keys. The detail methods turn one
 * case into a map whose keys overlap the list keys, so callers can read either shape the same way.
 * The only write is updateDataSetValue, which looks for an existing row and then inserts or
 * updates. SQL failures are rethrown as KDException with BosErrorCode.sQL, while ORM lookups that
 * find nothing return null or false.
 */
package kd.bos.unittest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Holds no per-instance state apart from the errorMsg template, so every instance behaves the same
 * and calls can be made in any order.
 */
class UnitTestReader {
    /**
     * Used only by the ORM detail lookups, to record URL-decoding failures and cases that were not
     * found.
     */
    private static Log log = LogFactory.getLog(UnitTestReader.class);
    /**
     * Formatted into the SQL text by getReadFormUnitTestPluginsSql rather than bound as a
     * parameter.
     */
    private final static String FORM_UNITTEST_TABLE = "T_BAS_UNITTESTDETAIL";
    /**
     * Formatted into the SQL text by getReadJsPluginContextSql; only the FID is bound.
     */
    private final static String JS_PLUGIN_TABLE ="T_META_PLUGINSCRIPT";
    /**
     * Lower-case field names used to pick columns out of the joined DataSets; they must name the
     * columns that the select lists of getPublishedCase, getAllCase and the app queries return.
     */
    private final static String FBIZUNITID = "fbizunitid";
    private final static String APPNUMBER = "appnumber";
    private final static String FNUMBER = "fnumber";
    private final static String FBIZAPPID = "fbizappid";
    private final static String SUBSYSTEMNAME = "subsystemname";
    /**
     * Map keys handed back to callers. The SQL and ORM builders share them, so renaming one
     * changes what every caller reads.
     */
    private final static String NUMBER = "number";
    private final static String APPID = "appid";
    private final static String CASEID = "caseId";
    private final static String CASENUMBER = "casenumber";
    private final static String SUBSYSID = "subsysid";
    private final static String PARAM = "param";
    private final static String PLUGIN = "plugin";
    private final static String FORMID = "formId";
    private final static String CASENAME = "casename";
    /**
     * ORM property names on the ide_unit_test_detail entity; most are also used as the map key for
     * the same value.
     */
    private final static String TXT_NUMBER = "txt_number";
    private final static String FORMNUMBER = "ide_unit_test_detail";
    /**
     * Dotted paths read fields of the referenced app record, so one query returns both the id and
     * the name of the case's app.
     */
    private final static String BIZAPPID = "bizappid.id";
    private final static String BIZAPPNAME = "bizappid.name";
    private final static String TXT_PARAM = "txt_param";
    private final static String TXT_TEST_PLUGIN = "txt_test_plugin";
    private final static String TXT_OBJECT = "txt_object";
    private final static String APPNAME = "appname";
    private final static String MULTI_TXT_NAME = "multi_txt_name";
    private final static String CBOX_TYPE = "cbox_type";
    private final static String LISTFORM = "listform";
    private final static String TXT_FORM_LIST = "txt_form_list";
    private final static String RESPONSERS = "responsers";
    /**
     * Serves as both the ORM property and the output map key, so its spelling must match the
     * entity property exactly as written.
     */
    private final static String JMXLOACTION = "jmxloaction";
    private final static String FRAMECHOSE = "framechose";
    private final static String PREPAREINDEX = "prepareindex";
    private final static String CHECKRELEASETYPE = "checkreleasetype";
    /**
     * Parameter names given to SqlParameter in updateDataSetValue; the statements themselves bind
     * by the position of each "?".
     */
    private final static String FCASENUMBER = "fcasenumber";
    private final static String FGROUPCASENAME = "fgroupcasename";
    private final static String FLEVEL = "flevel";
    private final static String FDEVICETYPE = "fdevicetype";
    private final static String FNAME = "fname";
    private final static String UNITID = "unitid";
    private final static String SUBSYSNAME = "subsysname";
    private final static String RESPONSER_NAME = "responser.name";
    /**
     * Takes the exception message first and the SQL text second; used by getTestCase, getSubSysId
     * and updateDataSetValue so the failing statement appears in the error.
     */
    private String errorMsg ="error:%s;  sql:%s";


    /**
     * Delegates to the boolean constructor with false.
     */
    public UnitTestReader() {
        this(false);
    }

    /**
     * The flag is not stored, so both constructors produce readers that behave identically.
     */
    public UnitTestReader(boolean isExtend) {
    }

    /**
     * Returns the first column of the first script row whose FID matches, or null when no row
     * matches. The bound SQL type follows the runtime type of fid: an Integer binds as INTEGER and
     * a String binds as VARCHAR.
     */
    public String getJsPluginContext(Object fid) {
        String sql = getReadJsPluginContextSql();
        SqlParameter[] params = new SqlParameter[1];
        if (fid instanceof Integer) {
            params[0] = new SqlParameter(":FID", Types.INTEGER, fid);
        } else if (fid instanceof String) {
            params[0] = new SqlParameter(":FID", Types.VARCHAR, fid);
        }
        // Any failure, including the KDException thrown by the handler, is wrapped again; the
        // outer exception carries the caught exception itself as its argument, not a formatted
        // message.
        try {
            return DB.query(DBRoute.meta, sql, params,
                            new ResultSetHandler<String>() {

                                @Override
                                public String handle(ResultSet rs)
                                        throws KDException {
                                    String sContext = null;
                                    try {
                                        // Only the first row is read; further matching rows are
                                        // ignored.
                                        if (rs.next()) {
                                            sContext = rs.getString(1);
                                        }
                                        return sContext;
                                    } catch (SQLException e) {
                                        throw new KDException(
                                                e,
                                                BosErrorCode.sQL,
                                                new Object[] { String
                                                        .format("Error:%s",
                                                                e.getMessage()) });
                                    }
                                }
                            });
        } catch (Exception e) {

            throw new KDException(e, BosErrorCode.sQL, new Object[] { e });
        }

    }

    /**
     * Each element of apps is bound to one placeholder in placeholders, so it must hold exactly
     * one "?" per element; for example, apps {"a","b"} needs "?,?".
     */
    private DataSet getMetaAppInfoWithApps(String[] apps,String placeholders) {
        // The inner join with t_meta_bizapp_l keeps only apps that have a zh_CN row, so
        // subsystemname is always the zh_CN name and apps without one drop out.
        String sql = "select c.FID,d.fname subsystemname,c.fnumber appnumber "
                + "from t_meta_bizapp c "
                + "inner join t_meta_bizapp_l d on c.FID = d.FID where FLOCALEID = 'zh_CN' "
                + "and c.FNUMBER in ("
                + placeholders + ")";
        return DB.queryDataSet("bos.unitest.getMetaAppInfoWithApps",DBRoute.meta,sql,apps);
    }

    /**
     * Returns the same columns as getMetaAppInfoWithApps for every app that has a zh_CN name; the
     * unfiltered list methods left-join cases against it.
     */
    private DataSet getMetaAppInfo() {
        String sql = "select c.FID,d.fname subsystemname,c.fnumber appnumber "
                + "from t_meta_bizapp c "
                + "inner join t_meta_bizapp_l d on c.FID = d.FID where FLOCALEID = 'zh_CN'";
        return DB.queryDataSet("bos.unitest.getMetaAppInfo",DBRoute.meta,sql);
    }

    private DataSet getPublishedCase() {
        // Only cases with freleasetype '1' count as published. The inner join with the localized
        // table also drops any case that has no zh_CN name row.
        String sql = "select b.FBIZUNITID,b.FBIZAPPID,b.FNUMBER,a.FNAME,b.FLEVEL,b.FDEVICETYPE "
                + "from T_BAS_UNITTESTDETAIL_L a "
                + "inner join T_BAS_UNITTESTDETAIL b on a.FID = b.FID "
                + "where FLOCALEID = 'zh_CN' and b.freleasetype = '1'";

        return DB.queryDataSet("bos.unitest.getPublishedCase",DBRoute.basedata,sql);
    }

    /**
     * Same columns and zh_CN restriction as getPublishedCase, without the release filter, so
     * published and unpublished cases are both returned.
     */
    private DataSet getAllCase() {
        String sql = "select b.FBIZUNITID,b.FBIZAPPID,b.FNUMBER,a.FNAME,b.FLEVEL,b.FDEVICETYPE "
                + "from T_BAS_UNITTESTDETAIL_L a "
                + "inner join T_BAS_UNITTESTDETAIL b on a.FID = b.FID "
                + "where FLOCALEID = 'zh_CN'";

        return DB.queryDataSet("bos.unitest.getAllCase",DBRoute.basedata, sql);
    }

    /**
     * 获取已发布的用例记录（内置用例）
     *
     * @return
     */
    public List<Map<String, Object>> getPublishedUnitTestCase() {

        // Returns one map per published case; an empty list means no published case exists.
        // Because the join is a left join, a case whose app is missing from t_meta_bizapp still
        // appears, with subsysname and appnumber set to null.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        // Both source DataSets are closed when the block exits, so the joined rows are read
        // completely inside it.
        try (DataSet publishedCases = getPublishedCase();
             DataSet appInfo = getMetaAppInfo()) {
            JoinDataSet jds = publishedCases.leftJoin(appInfo);
            // Matches each case's fbizappid to an app's fid. The select places the six case fields
            // at positions 0 to 5 and the two app fields at 6 and 7, and the getString calls below
            // depend on that order; for example, position 6 is subsystemname.
            DataSet rs =
                    jds.on("fbizappid", "fid")
                       .select(new String[]{FNUMBER, FNAME,
                                       FBIZAPPID, FBIZUNITID, FLEVEL, FDEVICETYPE},
                               new String[]{SUBSYSTEMNAME, APPNUMBER}).finish();
            while (rs.hasNext()) {
                Row row = rs.next();
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(NUMBER, row.getString(0));
                map.put("name", row.getString(1));
                map.put(APPID, row.getString(2));
                map.put(UNITID, row.getString(3));
                map.put("level", row.getString(4));
                map.put("devicetype", row.getString(5));
                map.put(SUBSYSNAME, row.getString(6));
                map.put(APPNUMBER, row.getString(7));
                list.add(map);
            }

        } catch (Exception e) {
            // Any failure, including one raised while joining or iterating, is reported with a
            // message naming the join expression instead of SQL text.
            String msg = String.format("error:%s;  sql:publishedCases.leftJoin(appInfo)", e.getMessage());
            throw new KDException(e, BosErrorCode.sQL, new Object[]{msg});
        }

        return list;
    }

    /**
     * 获取所有的用例记录（已发布和未发布）
     *
     * @return
     */
    public List<Map<String, Object>> getAllUnitTestCase() {

        // Works like getPublishedUnitTestCase, but starts from getAllCase, so unpublished cases
        // are listed too, with the same keys and the same null app fields when the app is missing.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        try (DataSet allCases = getAllCase();
             DataSet appInfo = getMetaAppInfo()) {
            // Left join, so every case row survives even when no app row matches its fbizappid.
            JoinDataSet jds = allCases.leftJoin(appInfo);
            DataSet rs =
                    jds.on("fbizappid", "fid")
                       .select(new String[]{FNUMBER, FNAME,
                                       FBIZAPPID, FBIZUNITID, FLEVEL, FDEVICETYPE},
                               new String[]{SUBSYSTEMNAME, APPNUMBER}).finish();
            while (rs.hasNext()) {
                Row row = rs.next();
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(NUMBER, row.getString(0));
                map.put("name", row.getString(1));
                map.put(APPID, row.getString(2));
                map.put(UNITID, row.getString(3));
                map.put("level", row.getString(4));
                map.put("devicetype", row.getString(5));
                map.put(SUBSYSNAME, row.getString(6));
                map.put(APPNUMBER, row.getString(7));
                list.add(map);
            }

        } catch (Exception e) {
            String msg = String.format("error:%s;  sql:allCases.leftJoin(appInfo)", e.getMessage());
            throw new KDException(e, BosErrorCode.sQL, new Object[]{msg});
        }

        return list;
    }

    /***
     * 根据case number 获取case 详情
     *
     * @param caseId
     * @return
     */
    public Map<String, Object> getTestCase(String caseId) {

        // Stays null when no case has the given number, and that null is what the caller receives.
        Map<String, Object> mapCaseInfo = null;
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FNUMBER", Types.VARCHAR, caseId);
        // The number test sits in the join condition; for an inner join this yields the same rows
        // as putting it in the where clause.
        final String sql = "select b.fid,b.fnumber,b.fbizappid,b.fparam,b.ftestplugin,b.fobject,a.fname "
                + "from T_BAS_UNITTESTDETAIL_L a "
                + "inner join T_BAS_UNITTESTDETAIL b "
                + "on a.FID = b.FID and b.FNUMBER = ? "
                + "where FLOCALEID = 'zh_CN'";
        try {
            mapCaseInfo =
                    DB.query(DBRoute.basedata, sql, params,
                            new ResultSetHandler<Map<String, Object>>() {
                                @Override
                                public Map<String, Object> handle(
                                        ResultSet rs) throws SQLException {
                                    Map<String, Object> map = null;
                                    if (rs.next()) {
                                        map = new HashMap<>();
                                        // caseId holds the case's fid read as a string. subsysid
                                        // keeps fbizappid as whatever object the driver returns,
                                        // not as a string.
                                        map.put(CASEID, rs.getString(1));
                                        map.put(CASENUMBER, rs.getString(2));
                                        map.put(SUBSYSID, rs.getObject(3));
                                        map.put(PARAM, rs.getString(4));
                                        map.put(PLUGIN, rs.getString(5));
                                        map.put(FORMID, rs.getString(6));
                                        map.put(CASENAME, rs.getString(7));
                                    }
                                    return map;
                                }
                            });
            return mapCaseInfo;
        } catch (Exception e) {
            // The error message includes the SQL text, so the failing statement is visible in the
            // exception.
            String msg = String.format(errorMsg, e.getMessage(), sql);
            throw new KDException(e, BosErrorCode.sQL, new Object[]{msg});
        }

    }

    /***
     * 根据case number 获取case 详情,使用orm查询
     *
     * @param caseId
     * @return
     */
    public Map<String,Object> getTestCaseByOrm(String caseId) {

        // Looks up one ide_unit_test_detail record by txt_number and flattens it into a map. When
        // no record matches, the miss is logged and null is returned instead of the empty map.
        Map<String,Object> mapCaseInfo=new HashMap<String,Object>(16);
        ORM orm = ORM.create();
        QFilter q=new QFilter(TXT_NUMBER,"=",caseId);
        QFilter[]filters={q};
        String selectFields="id," + TXT_NUMBER + ","+MULTI_TXT_NAME+",txt_object,bizappid,"
                             +BIZAPPNAME+",txt_test_plugin,txt_param,cbox_type,txt_form_list,responser,"
                             + RESPONSER_NAME+","+RESPONSERS+",jmxcontext,jmxloaction,framechose,prepareindex,datasourcecontent,level,device_type,query_list_number";
        DynamicObject ds = orm.queryOne(FORMNUMBER, selectFields, filters);
        if (ds != null){
            mapCaseInfo.put(CASEID,ds.getString("id"));
            mapCaseInfo.put(CASENUMBER,ds.getString(TXT_NUMBER));
            // subsysid and appid both hold bizappid.id, so callers using either key get the same
            // value.
            mapCaseInfo.put(SUBSYSID,ds.getString(BIZAPPID));
            mapCaseInfo.put(APPID,ds.getString(BIZAPPID));
            mapCaseInfo.put(APPNAME,ds.getString(BIZAPPNAME));
            mapCaseInfo.put(PARAM,ds.getString(TXT_PARAM));
            mapCaseInfo.put(PLUGIN,ds.getString(TXT_TEST_PLUGIN));
            mapCaseInfo.put(FORMID,ds.getString(TXT_OBJECT));
            mapCaseInfo.put(CASENAME,ds.getString(MULTI_TXT_NAME));
            mapCaseInfo.put("type",ds.getString(CBOX_TYPE));
            mapCaseInfo.put(LISTFORM,ds.getString(TXT_FORM_LIST));

            // The free-text responsers field takes priority. Only when it is blank does the map
            // fall back to the name of the single referenced responser.
            String responsers = ds.getString(RESPONSERS);
            if(StringUtils.isBlank(responsers)){
                mapCaseInfo.put("responser",ds.getString(RESPONSER_NAME));
            }else {
                mapCaseInfo.put("responser",responsers);
            }

            // The stored jmxcontext is URL-decoded with UTF-8, so "a%3Db+c" becomes "a=b c". If
            // the encoding exception is caught, context stays the empty string.
            String context = "";
            try {
                context = URLDecoder.decode(ds.getString("jmxcontext"),"UTF-8");
            } catch (UnsupportedEncodingException e) {
                log.error(e);
            }
            mapCaseInfo.put("context",context);
            mapCaseInfo.put(JMXLOACTION,ds.getString(JMXLOACTION));
            mapCaseInfo.put(FRAMECHOSE,ds.getString(FRAMECHOSE));
            mapCaseInfo.put(PREPAREINDEX,ds.getString(PREPAREINDEX));
            mapCaseInfo.put("datasourcecontent",ds.getString("datasourcecontent"));
            mapCaseInfo.put("level",ds.getString("level"));
            mapCaseInfo.put("devicetype",ds.getString("device_type"));
            mapCaseInfo.put("querylistnumber",ds.getString("query_list_number"));
        } else {
            // On a miss, records the number, field list, filter, tenant id and account id from the
            // current RequestContext, then sets the result to null.
            log.error(String.format("caseId=%s,selectFields=%s,filter=%s,RequestContext.tenantid=%s,RequestContext.sandboxId=%s",caseId,selectFields,q.toString(),RequestContext.get().getTenantId(),RequestContext.get().getAccountId()));
            mapCaseInfo = null;
        }
        return mapCaseInfo;
    }

    /***
     * 使用orm查询所有用例，包括停用用例
     * @return
     */
    public List<Map<String,Object>> getAllTestCaseByOrm() {

        // Passing null filters returns every record. The keys here ("number", "fname",
        // "ObjectNumber") differ from the detail maps. bizappid.id is loaded but not copied into
        // the map.
        List<Map<String,Object>> listCaseInfo=new ArrayList<Map<String,Object>>();
        ORM orm = ORM.create();
        String selectFields="id," + TXT_NUMBER + ","+MULTI_TXT_NAME+",bizappid.name,bizappid.id,txt_object.number,"+FRAMECHOSE;
        DynamicObjectCollection ds = orm.query(FORMNUMBER, selectFields,null);
        for(DynamicObject d:ds){
            Map<String,Object> mapCaseInfo=new HashMap<String,Object>();
            mapCaseInfo.put(NUMBER,d.getString(TXT_NUMBER));
            mapCaseInfo.put("fname",d.getString(MULTI_TXT_NAME));
            mapCaseInfo.put(SUBSYSTEMNAME,d.getString(BIZAPPNAME));
            // txt_object.number reads the number of the referenced object rather than its id.
            mapCaseInfo.put("ObjectNumber",d.getString("txt_object.number"));
            mapCaseInfo.put(FRAMECHOSE,d.getString(FRAMECHOSE));
            listCaseInfo.add(mapCaseInfo);
        }
        return listCaseInfo;
    }
    /***
     * 根据表单id获取用例列表
     *
     * @param formId
     * @return
     */
    public List<Map<String,Object>> getTestCasesByFormId(String formId) {

        // Returns one map per case whose txt_object equals formId, or an empty list when there is
        // none. Each map uses the same keys as getTestCaseByOrm, without the JMX, level and device
        // fields.
        List<Map<String,Object>> ret = new ArrayList<Map<String,Object> >();
        ORM orm = ORM.create();
        QFilter q=new QFilter(TXT_OBJECT,"=",formId);
        QFilter[]filters={q};
        String selectFields="id,"+TXT_NUMBER+","+MULTI_TXT_NAME+",txt_object,bizappid,"
                            +BIZAPPNAME+",txt_test_plugin,txt_param,cbox_type,txt_form_list,responser,"
                            +RESPONSER_NAME+","+RESPONSERS;
        DynamicObjectCollection collection = orm.query(
                FORMNUMBER,
                selectFields,
                filters);
        for (DynamicObject ds : collection){
            Map<String,Object> mapCaseInfo=new HashMap<String,Object>();
            mapCaseInfo.put(CASEID,ds.getString("id"));
            mapCaseInfo.put(CASENUMBER,ds.getString(TXT_NUMBER));
            mapCaseInfo.put(SUBSYSID,ds.getString(BIZAPPID));
            mapCaseInfo.put(APPID,ds.getString(BIZAPPID));
            mapCaseInfo.put(APPNAME,ds.getString(BIZAPPNAME));
            mapCaseInfo.put(PARAM,ds.getString(TXT_PARAM));
            mapCaseInfo.put(PLUGIN,ds.getString(TXT_TEST_PLUGIN));
            mapCaseInfo.put(FORMID,ds.getString(TXT_OBJECT));
            mapCaseInfo.put(CASENAME,ds.getString(MULTI_TXT_NAME));
            mapCaseInfo.put("type",ds.getString(CBOX_TYPE));
            mapCaseInfo.put(LISTFORM,ds.getString(TXT_FORM_LIST));
            // Same rule as in getTestCaseByOrm: a non-blank responsers text wins, and otherwise
            // the referenced responser's name is used.
            String responsers = ds.getString(RESPONSERS);
            if(StringUtils.isBlank(responsers)){
                mapCaseInfo.put("responser",ds.getString(RESPONSER_NAME));
            }else {
                mapCaseInfo.put("responser",responsers);
            }
            ret.add(mapCaseInfo);
        }
        return ret;
    }
    /***
     * 获取表单的单元测试插件列表
     *
     * @param objectId
     * @return
     */
    public List<Object> getFormUnitTestPlugins(String objectId) {
        // Each row becomes a positional list of eight strings in the order id, number, object id,
        // subsystem id, type, param, test plugin and plugin type. Callers index into it by
        // position, so that order must stay fixed. No rows gives an empty list.
        String sql = getReadFormUnitTestPluginsSql(FORM_UNITTEST_TABLE);
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FOBJECTID", Types.VARCHAR, objectId);
        try {
            return DB.query(DBRoute.basedata,sql,params, new ResultSetHandler<List<Object>>() {

                                @Override
                                public List<Object> handle(ResultSet rs)
                                        throws KDException {
                                    List<Object> list = new ArrayList<Object>();
                                    try {
                                        while (rs.next()) {
                                            List<Object> list_item = new ArrayList<Object>();
                                            // Columns are read by name, so the select order does
                                            // not matter here; only the order of the add calls
                                            // below does.
                                            String id = rs.getString("FDETAILFUNCID");
                                            String number = rs.getString("fnumber");
                                            // This local reads the row's FOBJECTID and hides the
                                            // method parameter of the same name inside the
                                            // handler.
                                            String objectId = rs.getString("FOBJECTID");
                                            String subSysId = rs.getString("FSUBSYSTEMID");
                                            String type = rs.getString("FTYPE");
                                            String param = rs.getString("FPARAM");
                                            String testPlugin = rs.getString("FTESTPLUGIN");
                                            String pluginType = rs.getString("FPLUGINTYPE");
                                            list_item.add(id);
                                            list_item.add(number);
                                            list_item.add(objectId);
                                            list_item.add(subSysId);
                                            list_item.add(type);
                                            list_item.add(param);
                                            list_item.add(testPlugin);
                                            list_item.add(pluginType);
                                            list.add(list_item);
                                        }
                                        return list;
                                    } catch (SQLException e) {
                                        throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format("Error:%s", e.getMessage()) });
                                    }
                                }
                            });
        } catch (Exception e) {
            // Wraps every failure again with the caught exception as its argument, matching
            // getJsPluginContext.
            throw new KDException(e, BosErrorCode.sQL, new Object[] { e });
        }
    }

    /**
     * Only FOBJECTID is bound as a parameter; the table name goes into the text through %s.
     */
    private String getReadFormUnitTestPluginsSql(final String tableName) {
        return String
                .format("select FDETAILFUNCID, FNUMBER, FOBJECTID, FSUBSYSTEMID, FTYPE, FPARAM, FTESTPLUGIN,FPLUGINTYPE from %s where FOBJECTID = ? ",
                        tableName);
    }

    /**
     * Selects only FSCRIPTCONTEXT_TAG, which getJsPluginContext returns as a string.
     */
    private String getReadJsPluginContextSql() {
        return String
                .format("select FSCRIPTCONTEXT_TAG from %s where FID = ? ", JS_PLUGIN_TABLE);
    }

    /**
     * 根据表单number获取subSysId
     *
     * @param number:表单number
     * @return
     */
    public Object getSubSysId(String number) {

        // Returns FSUBSYSID of the first T_META_ENTITYDESIGN row with the given number, as the raw
        // driver object, or null when there is no such row.
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FNUMBER", Types.VARCHAR, number);
        final String sql = "select FSUBSYSID from T_META_ENTITYDESIGN where FNUMBER = ?";
        try {
            return DB.query(DBRoute.meta, sql, params,
                            new ResultSetHandler<Object>() {
                                @Override
                                public Object handle(ResultSet rs)
                                        throws SQLException {
                                    Object ob = null;
                                    if (rs.next()) {
                                        ob = rs.getObject(1);
                                    }
                                    return ob;
                                }
                            });
        } catch (Exception e) {
            String msg = String.format(errorMsg, e.getMessage(), sql);
            throw new KDException(e, BosErrorCode.sQL, new Object[]{msg});
        }
    }

    /**
     * 根据应用编号获取用例内置数据集（内置用例）
     *
     * @return
     */
    public List<Map<String, Object>> getPublishedUnitTestCaseWithApp(String app) {

        // Builds one placeholder per comma-separated app number; "a,b,c" yields "?,?,?," and the
        // substring then removes the trailing comma. String.split drops trailing empty strings, so
        // "a,b," gives two elements, and "" gives one empty element. An input made only of commas
        // gives zero elements, and the substring call then throws StringIndexOutOfBoundsException.
        String[] apps = app.split(",");
        String placeholders="";
        for(int i=0;i<apps.length;i++)
        {
            placeholders+="?,";
        }
        placeholders = placeholders.substring(0,placeholders.length()-1);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        try (DataSet publishedCases = getPublishedCase();
             DataSet appInfo = getMetaAppInfoWithApps(apps,placeholders)) {
            // Unlike the unfiltered methods, this is an inner join, so cases whose app is not
            // among the requested numbers are dropped.
            JoinDataSet jds = publishedCases.join(appInfo, JoinType.INNER);
            DataSet rs =
                    jds.on("fbizappid", "fid")
                       .select(new String[]{FNUMBER, FNAME,
                                       FBIZAPPID, FBIZUNITID, FLEVEL, FDEVICETYPE},
                               new String[]{SUBSYSTEMNAME, APPNUMBER}).finish();
            while (rs.hasNext()) {
                Row row = rs.next();
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(NUMBER, row.getString(0));
                map.put("name", row.getString(1));
                map.put(APPID, row.getString(2));
                map.put(UNITID, row.getString(3));
                map.put("level", row.getString(4));
                map.put("devicetype", row.getString(5));
                map.put(SUBSYSNAME, row.getString(6));
                map.put(APPNUMBER, row.getString(7));
                list.add(map);
            }

        } catch (Exception e) {
            String msg = String.format("error:%s;  sql:publishedCases.Join(appInfo,JoinType.INNER)", e.getMessage());
            throw new KDException(e, BosErrorCode.sQL, new Object[]{msg});
        }

        return list;
    }

    /**
     * 根据表单id获取表单的modeltype信息
     * @param formid
     * @return
     */
    public Object getFormTypeInfo(String formid){
        // Looks up bos_entityobject by dentityid and returns null when there is no match. The
        // "number" key is filled from the record id, not from the number field.
        ORM orm = ORM.create();
        String selectFields="id,dentityid,modeltype,istemplate,name,number";
        QFilter q=new QFilter("dentityid","=",formid);

        QFilter[] filters={q};
        DynamicObject ds = orm.queryOne("bos_entityobject", selectFields, filters);
        if (ds == null) {
            return null;
        }
        Map<String,Object> formTypeInfo=new HashMap<String,Object>();
        formTypeInfo.put("modeltype",ds.getString("modeltype"));
        formTypeInfo.put("istemplate",ds.getBoolean("istemplate"));
        formTypeInfo.put("name",ds.getString("name"));
        formTypeInfo.put(NUMBER,ds.getString("id"));


        return formTypeInfo;
    }

    /**
     * 表单是否注册了用例，只按表单过滤
     * @param formid
     * @return
     */
    public Object hasFormRegisterUnittestCase(String formid){
        // Returns Boolean true when at least one case has txt_object equal to formid. Only that
        // filter is passed to the query, so the release state does not change the result.
        ORM orm = ORM.create();
        String selectFields="id,txt_test_plugin";
        QFilter q1=new QFilter(TXT_OBJECT,"=",formid);
        QFilter q2=new QFilter(CHECKRELEASETYPE,"=",1);
        QFilter[] filters={q1};
        DynamicObject ds = orm.queryOne(FORMNUMBER, selectFields, filters);
        return ds != null;
    }

    /**
     * 表单是否注册了用例插件，如果用例注册过插件，但是插件都未启用，也认为没有注册用例插件
     * @param formid
     * @return
     */
    public Object hasFormRegisterUnittestCaseWithPlugin(String formid){
        // Reads txt_test_plugin of each case bound to the form and returns true as soon as one
        // plugin entry has Enabled true. For example, a value of [{Enabled:false},{Enabled:true}]
        // gives true. No case, or no case with an enabled entry, gives false.
        ORM orm = ORM.create();
        String selectFields="id,txt_test_plugin";
        QFilter q1=new QFilter(TXT_OBJECT,"=",formid);
        QFilter q2=new QFilter(CHECKRELEASETYPE,"=",1);
        QFilter[] filters={q1};
        for (DynamicObject ds : orm.query(FORMNUMBER, selectFields, filters)){
            String plugin = ds.getString(TXT_TEST_PLUGIN);
            if (plugin == null|| plugin.isEmpty()){
                continue;
            }
            // The plugin text is expected to be a JSON object whose "value" holds a list of maps,
            // each with a Boolean "Enabled" entry.
            Map<String, Object> mapPlugin = SerializationUtils.fromJsonString(plugin, Map.class);
            List<Map<String,Object>> lstPlugin = (List)mapPlugin.get("value");
            boolean hasEnable = false;
            for (Map<String,Object> map : lstPlugin) {
                boolean bEnable = (Boolean)map.get("Enabled");
                if (bEnable){
                    hasEnable = true;
                    break;
                }
            }
            if (hasEnable) {
                return hasEnable;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 根据appId获取系统启动时第一个要加载的用例（prepareindex为0，checkreleasetype为1）
     * @param appId
     * @return
     */
    public Map<String,Object> getPrepareEnvStartCase(String appId){
        // All three filters apply: matching app, prepareindex "0" and checkreleasetype "1". The
        // values are compared as strings. When no case matches, the miss is logged with appId in
        // the caseId slot and null is returned.
        Map<String,Object> mapCaseInfo=new HashMap<String,Object>();
        ORM orm = ORM.create();
        QFilter q=new QFilter("bizappid","=",appId);
        QFilter qfilterIndex=new QFilter(PREPAREINDEX,"=","0");
        QFilter qfilterRelease=new QFilter(CHECKRELEASETYPE,"=","1");
        QFilter[] filters={q,qfilterIndex,qfilterRelease};
        String selectFields="id,"+TXT_NUMBER+","+MULTI_TXT_NAME+",txt_object,bizappid,"
                             +BIZAPPNAME+",txt_test_plugin,txt_param,cbox_type,txt_form_list,responser,"
                             +RESPONSER_NAME+","+RESPONSERS+","+"jmxcontext,jmxloaction,framechose,checkreleasetype";
        DynamicObject ds = orm.queryOne(FORMNUMBER, selectFields, filters);
        if(ds != null)
        {
            mapCaseInfo.put(CASEID,ds.getString("id"));
            mapCaseInfo.put(CASENUMBER,ds.getString(TXT_NUMBER));
            mapCaseInfo.put(SUBSYSID,ds.getString(BIZAPPID));
            mapCaseInfo.put(APPID,ds.getString(BIZAPPID));
            mapCaseInfo.put(APPNAME,ds.getString(BIZAPPNAME));
            mapCaseInfo.put(PARAM,ds.getString(TXT_PARAM));
            mapCaseInfo.put(PLUGIN,ds.getString(TXT_TEST_PLUGIN));
            mapCaseInfo.put(FORMID,ds.getString(TXT_OBJECT));
            mapCaseInfo.put(CASENAME,ds.getString(MULTI_TXT_NAME));
            mapCaseInfo.put("type",ds.getString(CBOX_TYPE));
            mapCaseInfo.put(LISTFORM,ds.getString(TXT_FORM_LIST));

            // Same responser rule as getTestCaseByOrm: non-blank responsers text first, otherwise
            // the referenced responser's name.
            String responsers = ds.getString(RESPONSERS);
            if(StringUtils.isBlank(responsers)){
                mapCaseInfo.put("responser",ds.getString(RESPONSER_NAME));
            }else {
                mapCaseInfo.put("responser",responsers);
            }

            String context = "";
            try {
                context = URLDecoder.decode(ds.getString("jmxcontext"),"UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Unlike getTestCaseByOrm, only the exception message is logged here, and context
                // stays the empty string.
                log.error(e.getMessage());
            }
            mapCaseInfo.put("context",context);
            mapCaseInfo.put(JMXLOACTION,ds.getString(JMXLOACTION));
            mapCaseInfo.put(FRAMECHOSE,ds.getString(FRAMECHOSE));
        } else {
            log.error(String.format("caseId=%s,selectFields=%s,filter=%s,RequestContext.tenantid=%s,RequestContext.sandboxId=%s",appId,selectFields,q.toString(),RequestContext.get().getTenantId(),RequestContext.get().getAccountId()));
            mapCaseInfo = null;
        }
        return mapCaseInfo;
    }

    /***
     * HTTP请求的用例模板，更新数据集内容到t_bas_unittesthttpdatasets表
     *
     * @param caseNumber
     * @param groupCaseName
     * @param excelName
     * @param data
     */
    public void updateDataSetValue(String caseNumber,String groupCaseName,String excelName,String data) {

        // The pair (fcasenumber, fgroupcasename) identifies a data set. Its presence decides
        // whether the write below is an update or an insert. The check runs through DB.query apart
        // from the write.
        final String querysql = "select fcasenumber from t_bas_unittesthttpdatasets where fcasenumber=? and fgroupcasename=?";
        Object[] params = new Object[]{new SqlParameter(FCASENUMBER, Types.VARCHAR, caseNumber),
                                       new SqlParameter(FGROUPCASENAME, Types.VARCHAR, groupCaseName)};
        boolean hasThisDataSet = false;
        try {
            hasThisDataSet = DB.query(DBRoute.basedata, querysql, params, new ResultSetHandler<Boolean>() {
                @Override
                public Boolean handle(ResultSet rs) throws SQLException {
                    return rs.next();
                }
            });
        } catch (Exception e) {
            String msg = String.format(errorMsg, e.getMessage(), querysql);
            throw new KDException(e, BosErrorCode.sQL, new Object[]{msg});
        }
        // Insert parameters follow the column order: case number, excel name, group name, data.
        String insertOrUpdateSql = "insert into t_bas_unittesthttpdatasets (FCASENUMBER,FEXCELNAME,FGROUPCASENAME,FDATA) values (?,?,?,?)";
        Object[] saveParams = new Object[]{new SqlParameter(FCASENUMBER, Types.VARCHAR, caseNumber),
                                              new SqlParameter("fexcelname", Types.VARCHAR, excelName),
                                              new SqlParameter(FGROUPCASENAME, Types.VARCHAR, groupCaseName),
                                              new SqlParameter("fdata", Types.VARCHAR, data)};
        if (hasThisDataSet) {
            // The update rewrites the key columns with the same values and matches on them through
            // the last two parameters. For case "C1" and group "G1" the six values are C1,
            // excelName, G1, data, C1, G1.
            insertOrUpdateSql = "update t_bas_unittesthttpdatasets set fcasenumber = ? , fexcelname = ? ,fgroupcasename = ?, fdata=?  WHERE fcasenumber =? and  fgroupcasename=?";
            saveParams = new Object[]{new SqlParameter(FCASENUMBER, Types.VARCHAR, caseNumber),
                                                new SqlParameter("fexcelname", Types.VARCHAR, excelName),
                                                new SqlParameter(FGROUPCASENAME, Types.VARCHAR, groupCaseName),
                                                new SqlParameter("fdata", Types.VARCHAR, data),
                                                new SqlParameter(FCASENUMBER, Types.VARCHAR, caseNumber),
                                                new SqlParameter(FGROUPCASENAME, Types.VARCHAR, groupCaseName)};
        }

        // The write runs inside the handle opened by TX.beginRequired, which is closed when the
        // block exits. Errors from DB.update propagate unwrapped, unlike the query above.
        try (TXHandle h = TX.beginRequired()) {
            DB.update(DBRoute.basedata, insertOrUpdateSql, saveParams);
        }
    }
    /**
     * 根据应用编号获取用例内置数据集（内置+外置用例）
     *
     * @return
     */
    public List<Map<String, Object>> getAllUnitTestCaseWithApp(String app) {

        // Same placeholder building as getPublishedUnitTestCaseWithApp, using a StringBuilder:
        // "a,b" gives "?,?" after the trailing comma is cut.
        String[] apps = app.split(",");
        StringBuilder placeholders = new StringBuilder();
        for(String s:apps)
        {
            placeholders.append("?,");
        }
        // Rebuilds the builder without its last character, which is the trailing comma.
        placeholders = new StringBuilder(placeholders.substring(0,placeholders.length()-1));
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        try (DataSet allCases = getAllCase();
             DataSet appInfo = getMetaAppInfoWithApps(apps,placeholders.toString())) {
            // Inner join over all cases, published and unpublished, so only cases belonging to the
            // requested apps remain.
            JoinDataSet jds = allCases.join(appInfo, JoinType.INNER);
            DataSet rs =
                    jds.on("fbizappid", "fid")
                       .select(new String[]{FNUMBER, FNAME,
                                       FBIZAPPID, FBIZUNITID, FLEVEL, FDEVICETYPE},
                               new String[]{SUBSYSTEMNAME, APPNUMBER}).finish();
            while (rs.hasNext()) {
                Row row = rs.next();
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(NUMBER, row.getString(0));
                map.put("name", row.getString(1));
                map.put(APPID, row.getString(2));
                map.put(UNITID, row.getString(3));
                map.put("level", row.getString(4));
                map.put("devicetype", row.getString(5));
                map.put(SUBSYSNAME, row.getString(6));
                map.put(APPNUMBER, row.getString(7));
                list.add(map);
            }

        } catch (Exception e) {
            String msg = String.format("error:%s;  sql:allCases.join(appInfo,JoinType.INNER)", e.getMessage());
            throw new KDException(e, BosErrorCode.sQL, new Object[]{msg});
        }

        return list;
    }

    /***
     * 根据case number 获取case 详情,使用orm查询
     * 支持多个number,以逗号分隔字符串
     * @param numbers
     * @return
     */
    public List<Map<String,Object>> getAllTestCaseByNumbers(String numbers) {

        // Splits the comma-separated numbers without trimming, so "a, b" searches for "a" and "
        // b". Numbers with no matching case are simply absent from the result.
        List<Map<String,Object>> listCaseInfo=new ArrayList<Map<String,Object>>();
        ORM orm = ORM.create();
        String selectFields="id,"+TXT_NUMBER+","+MULTI_TXT_NAME+",bizappid.number";
        String[] arrayNumber = numbers.split(",");
        QFilter q=new QFilter(TXT_NUMBER,"in",arrayNumber);
        QFilter[]filters={q};
        DynamicObjectCollection ds = orm.query(FORMNUMBER, selectFields, filters);
        for (DynamicObject d : ds){
            Map<String,Object> mapCaseInfo=new HashMap<String,Object>();
            mapCaseInfo.put("id",d.getString("id"));
            mapCaseInfo.put(NUMBER,d.getString(TXT_NUMBER));
            mapCaseInfo.put("name",d.getString(MULTI_TXT_NAME));
            // The app number comes from the referenced app through the dotted path
            // bizappid.number.
            mapCaseInfo.put(APPNUMBER,d.getString("bizappid.number"));
            listCaseInfo.add(mapCaseInfo);
        }
        return listCaseInfo;
    }
}
