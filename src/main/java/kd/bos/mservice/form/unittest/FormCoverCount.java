/*
 * Builds a JSON summary of unit-test coverage of forms, one object per business app. Form metadata
 * is read twice: once for all forms and once for forms whose design data contains a plugins
 * element. Each pass counts forms per app (queryAllForm) and released tested objects per app
 * (queryCountForm), then formats both counts into a ratio string (count). Both passes write into
 * one shared per-app map, so they must run before the caller-supplied test results are merged into
 * that same map. The merged entries, plus apps that have no counted forms when no app filter is
 * given, are serialised as a JSON array.
 */
package kd.bos.mservice.form.unittest;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 表单覆盖率 result:[{appid:'',appName:'',allCover:'',allCoverWithPlugin:'',success:'',appCaseNumber:''},{}]
 * 全部覆盖：覆盖单据数/总单据数（覆盖率） 带插件的全部覆盖 成功与否：例项出错或者失败置值false  appCaseNumber例项个数
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class FormCoverCount {

    /**
     * 全部覆盖
     */
    private static final String ALL_COVER = "allCover";

    /**
     * 带插件的全部覆盖
     */
    private static final String ALL_COVER_WITH_PLUGIN = "allCoverWithPlugin";

    /**
     * 成功失败情况
     */
    private static final String SUCCESS = "success";

    /**
     * 例个数
     */
    private static final String APP_CASE_NUMBER = "appCaseNumber";


    /**
     * 0/0
     */
    private static final String COVER_WITH = "0/0(100.00%)";


    /**
     * 应用id
     */

    private static final String APPID = "appid";


    /**
     * 请求的异常
     */
    private static final String ERROR_S_SQL_S = "error:%s;  sql:%s";

    // Used only to record failures that are swallowed: unparsable result entries and serialisation
    // errors.
    private static Log log = LogFactory.getLog(FormCoverCount.class);

    /**
     * 计算表单覆盖率
     *
     */
    public static String getFormCoverCount(List<String> resultList, String s_appNumbers) {
        // One mapper serves both reading each result entry and writing the final JSON array.
        ObjectMapper mapper = new ObjectMapper();

        List<Map<String, String>> formCoverResultLists = new ArrayList<>(10);
        Map<String, Map<String, String>> bizCoverPercent = new HashMap<>();

        StringBuilder allFormSql = new StringBuilder();
        // The SQL is fetched through ResManager by key, and the app filter is appended to it
        // afterwards. It lists form numbers and app ids, excluding template forms and forms whose
        // zh_CN name matches the excluded pattern. Each form is joined to its business-unit
        // relation and its app.
        allFormSql.append(ResManager.loadKDString("select a.fnumber,t_meta_bizunitrelform.FBIZAPPID,t_meta_bizapp.FNUMBER from " +
                "(select t_meta_formdesign.FNUMBER,t_meta_formdesign.fbizappid,t_meta_formdesign.FID from t_meta_formdesign " +
                "INNER JOIN (select fid,fname,flocaleid from t_meta_formdesign_l where FLOCALEID='zh_CN' " +
                "and fname not LIKE '%废弃%') formdesign_l ON t_meta_formdesign.fid=formdesign_l.fid where fistemplate!='1') " +
                "A INNER JOIN t_meta_bizunitrelform on a.fid=t_meta_bizunitrelform.FFORMID","FormCoverCount_0","bos-unittest"));
        allFormSql.append(" INNER JOIN t_meta_bizapp on t_meta_bizunitrelform.FBIZAPPID=t_meta_bizapp.FID");
        // The query groups by FOBJECT, so each released tested object yields one row and is
        // counted at most once.
        String countSql = "select FOBJECT,min(FBIZAPPID) from t_bas_unittestdetail where FRELEASETYPE='1' GROUP BY FOBJECT";

        StringBuilder allFormSqlWithPlugin = new StringBuilder();
        allFormSqlWithPlugin.append(ResManager.loadKDString("select a.fnumber,t_meta_bizunitrelform.FBIZAPPID,t_meta_bizapp.FNUMBER from " +
                "(select t_meta_formdesign.FNUMBER,t_meta_formdesign.fbizappid,t_meta_formdesign.FID from t_meta_formdesign " +
                "INNER JOIN (select fid,fname,flocaleid from t_meta_formdesign_l where FLOCALEID='zh_CN' and fname not LIKE '%废弃%') " +
                "formdesign_l ON t_meta_formdesign.fid=formdesign_l.fid where fistemplate!='1') A INNER JOIN " +
                "t_meta_bizunitrelform on a.fid=t_meta_bizunitrelform.FFORMID INNER JOIN (select fid from t_meta_formdesign " +
                "where fdata like '%<Plugins>%') C on a.fid=c.fid","FormCoverCount_1","bos-unittest"));
        allFormSqlWithPlugin.append(" INNER JOIN t_meta_bizapp on t_meta_bizunitrelform.FBIZAPPID=t_meta_bizapp.FID");

        // 应用编号作为参数传入，避免拼接到SQL中
        List<Object> appNumberParams = new ArrayList<>();
        // Each comma-separated app number adds one placeholder and one parameter. For example,
        // "a,b" appends " where FNUMBER=? or FNUMBER=?" to both form queries with params [a, b].
        if (StringUtils.isNotBlank(s_appNumbers)) {
            String[] appNumbers = s_appNumbers.split(",");
            for (int i = 0; i < appNumbers.length; i++) {
                if (i == 0) {
                    allFormSql.append(" where t_meta_bizapp.FNUMBER=?");
                    allFormSqlWithPlugin.append(" where t_meta_bizapp.FNUMBER=?");
                } else {
                    allFormSql.append(" or t_meta_bizapp.FNUMBER=?");
                    allFormSqlWithPlugin.append(" or t_meta_bizapp.FNUMBER=?");
                }
                appNumberParams.add(appNumbers[i]);
            }
        }
        // With no filter, the parameter array is null, matching the unparameterised calls
        // elsewhere.
        Object[] appParams = appNumberParams.isEmpty() ? null : appNumberParams.toArray();

        // Same as countSql, restricted to detail rows whose FTESTPLUGIN is not an empty string.
        String countSqlWithPlugin = "select FOBJECT,min(FBIZAPPID) from (select FID,FBIZAPPID,FOBJECT from " +
                "t_bas_unittestdetail where FTESTPLUGIN!='' and FRELEASETYPE='1') A group by FOBJECT";
        // Lists every app id with its zh_CN name, including apps that have no forms.
        String allAppSql = "select t_meta_bizapp.fid,t_meta_bizapp_l.fname from t_meta_bizapp INNER JOIN " +
                "t_meta_bizapp_l on t_meta_bizapp.FID=t_meta_bizapp_l.FID where flocaleid='zh_CN'";

        Map<String, String> objectApp = new HashMap<>();
        Map<String, Integer> allFormCount = new HashMap<>();
        Map<String, Integer> coverCount = new HashMap<>();
        Map<String, String> appSets = new HashMap<>();
       
        // Fills objectApp first so that queryCountForm can map each tested object number to an app
        // from this pass.
        queryAllForm(objectApp, allFormSql.toString(), appParams, allFormCount);
        queryCountForm(coverCount, countSql, objectApp);
        count(coverCount,allFormCount,bizCoverPercent,ALL_COVER);

        // Fresh maps keep the plugin pass's counts from adding to the first pass's counts.
        // bizCoverPercent is kept, so both ratios land in the same per-app map.
        objectApp = new HashMap<>();
        allFormCount = new HashMap<>();
        coverCount = new HashMap<>();

        queryAllForm(objectApp, allFormSqlWithPlugin.toString(), appParams, allFormCount);
        queryCountForm(coverCount, countSqlWithPlugin, objectApp);
        count(coverCount,allFormCount,bizCoverPercent,ALL_COVER_WITH_PLUGIN);

        queryAllApp(appSets, allAppSql);

        String result = null;
        
        // Each entry is a JSON object carrying appid, status and methodNumber. A nonzero status
        // marks the app as failed. The methodNumber values of entries for the same app are summed
        // into appCaseNumber. An entry that throws is logged and skipped, and the loop continues.
        for (String s : resultList) {
            try {
                Map<String, Object> map = mapper.readValue(s, Map.class);
                String bizId = (String) map.get(APPID);
                Integer status = (Integer) map.get("status");
                Map<String,String> mapTemp=bizCoverPercent.get(bizId);
                if (status!=0&&bizCoverPercent.containsKey(bizId)) {
                    mapTemp.put(SUCCESS,"false");
                    bizCoverPercent.put(bizId,mapTemp);
                }
                String number = mapTemp.get(APP_CASE_NUMBER);
                if (number != null) {
                    mapTemp.put(APP_CASE_NUMBER, String.valueOf(Integer.parseInt(number) + Integer.parseInt(map.get("methodNumber").toString())));
                } else {
                    mapTemp.put(APP_CASE_NUMBER, map.get("methodNumber").toString());
                }
                bizCoverPercent.put(bizId, mapTemp);
            } catch (Exception e) {
                log.error(e);
            }
        }

        // Only apps that had at least one counted form in the first pass have an entry here. An
        // app with no failing result defaults to success "true".
        for (Map.Entry<String, Map<String, String>> entry: bizCoverPercent.entrySet()) {
            String bizApp = entry.getKey();
            Map<String,String> tempMap =entry.getValue();
            if (tempMap.get(SUCCESS) == null) {
                tempMap.put(SUCCESS, "true");
                bizCoverPercent.put(bizApp, tempMap);
            }
           Map<String,String> appRow=new HashMap();
            appRow.put(APPID, bizApp);
            appRow.put("appName", appSets.get(bizApp));
            appRow.put(SUCCESS, tempMap.get(SUCCESS));
            appRow.put(ALL_COVER, tempMap.get(ALL_COVER));

            // Removing the app here leaves appSets holding only apps that have no counted forms,
            // so the unfiltered tail loop does not output an app twice.
            if (appSets.containsKey(bizApp)) {
                appSets.remove(bizApp);
            }
            // An app with forms but none carrying plugins has no second ratio, so it is shown as
            // "0/0(100.00%)".
            if (tempMap.get(ALL_COVER_WITH_PLUGIN) == null) {
            	appRow.put(ALL_COVER_WITH_PLUGIN, COVER_WITH);
            } else {
            	appRow.put(ALL_COVER_WITH_PLUGIN, tempMap.get(ALL_COVER_WITH_PLUGIN));
            }
            if (tempMap.get(APP_CASE_NUMBER) == null) {
            	appRow.put(APP_CASE_NUMBER, "0");
            } else {
            	appRow.put(APP_CASE_NUMBER, tempMap.get(APP_CASE_NUMBER));
            }
            formCoverResultLists.add(appRow);
        }
        
        // Only when no app filter was given are apps without counted forms appended, with zero
        // counts and no success key.
        if (StringUtils.isBlank(s_appNumbers)) {
            Map<String,String> tempMap;
            for (Map.Entry<String, String> entry : appSets.entrySet()) {
                tempMap = new HashMap<>();
                tempMap.put(APPID, entry.getKey());
                tempMap.put("appName", entry.getValue());
                tempMap.put(ALL_COVER, COVER_WITH);
                tempMap.put(ALL_COVER_WITH_PLUGIN, COVER_WITH);
                tempMap.put(APP_CASE_NUMBER, "0");
                formCoverResultLists.add(tempMap);
            }
        }

        try {
            // If serialisation fails, the error is logged and the method returns null.
            result = mapper.writeValueAsString(formCoverResultLists);
        } catch (Exception e) {
            log.error(e);
        }
        return result;
    }

    /**
     * 计算覆盖率
     */
    private static void count(Map<String,Integer> numeratorMap, Map<String,Integer> denominatorMap, Map<String,Map<String, String>> bizCoverPercent, String displayName) {
        // Percent format with at least two fraction digits. For example, 3 covered of 8 gives
        // "3/8(37.50%)" in locales that use a dot for decimals.
        NumberFormat format = NumberFormat.getPercentInstance();
        format.setMinimumFractionDigits(2);

        // Iterates the denominator map, so an app with tested objects but no counted forms gets no
        // entry.
        for (Map.Entry<String,Integer> entry: denominatorMap.entrySet()) {
            String bizAppId = entry.getKey();
            Map<String,String> tempMap = new HashMap<>();
            // An app with forms but no tested objects gets a covered count of 0, for example
            // "0/5(0.00%)".
            Integer divNum = numeratorMap.get(bizAppId);
            if (divNum == null) {
                divNum = 0;
            }

            Integer allNum = entry.getValue();

            // Reusing the existing map lets the plugin pass add its key beside the first pass's
            // key instead of replacing it.
            Map<String, String> existing = bizCoverPercent.get(bizAppId);
            if (existing != null) {
                tempMap = existing;
            }

            // A zero denominator is written as the fixed "0/0(100.00%)" string instead of
            // dividing.
            if (allNum == 0) {
                tempMap.put(displayName, COVER_WITH);
            } else {
                tempMap.put(displayName, divNum + "/" + allNum + "(" + format.format(((float)divNum/(float)allNum))+")");
            }
            bizCoverPercent.put(bizAppId, tempMap);
        }
    }


    /**
     * @param number  单据编号
     * @return 是否在不需要覆盖线上的例表中
     */
    private static boolean isUncheckForm(String number){
        // Linear scan with equals over the list returned for each call. Both query handlers call
        // it once per row.
        List<String> list=UnitTestServiceImpl.getUnCheckControlFormNumberList();
        for (String s:list) {
            if(s.equals(number)){
                return true;
            }
        }
        return false;
    }

    /**
     * 查询所有应用
     */
    private static void queryAllApp(final Map<String,String> appSets, String sql) {
        try {
            // Runs against the meta route without parameters. A later row with the same app id
            // overwrites the earlier name.
            DB.query(DBRoute.meta, sql,null, new ResultSetHandler<Boolean>() {
            	
                @Override
                public Boolean handle(ResultSet rs) throws Exception {
                    while (rs.next()){
                        String appId = rs.getString(1);
                        String appName = rs.getString(2);
                        appSets.put(appId, appName);
                    }
                    return Boolean.TRUE;
                }
            });
        } catch (Exception e) {
            // Any failure is rethrown as a KDException carrying the message and the SQL text,
            // which aborts getFormCoverCount.
            String msg = String.format(ERROR_S_SQL_S, e.getMessage(), sql);
            throw new KDException(e, BosErrorCode.sQL, msg);
        }
    }

    /**
     * 获取所有单据
     */
    private static void  queryAllForm(final Map<String,String> objectApp, String sql, Object[] params, final Map<String,Integer> allFormCount) {
        try {
            // Only this query takes the app-number parameters. params is null when there is no
            // filter.
            DB.query(DBRoute.meta, sql, params, new ResultSetHandler<Boolean>() {
            	
                @Override
                public Boolean handle(ResultSet rs) throws Exception {
                    while (rs.next()){
                        // Rows with an empty app id are skipped, as are form numbers on the
                        // unchecked list.
                        if(!rs.getString(2).equals("")) {
                            String number = rs.getString(1);
                            if(!isUncheckForm(number)){
                                String appId = rs.getString(2);
                                objectApp.put(number, appId);

                                // The count grows by one for each qualifying row. objectApp keeps
                                // the last app id seen for a given form number.
                                Integer formCount = allFormCount.get(appId);
                                if (formCount == null) {
                                    allFormCount.put(appId, 1);
                                } else {
                                    allFormCount.put(appId, (formCount + 1));
                                }
                            }
                        }
                    }
                    return Boolean.TRUE;
                }
            });
        } catch (Exception e) {
            String msg = String.format(ERROR_S_SQL_S, e.getMessage(), sql);
            throw new KDException(e, BosErrorCode.sQL, msg);
        }
    }

    /**
     * countForm
     */
    private static void  queryCountForm(final Map<String,Integer> coverCount, String sql, final Map<String,String> objectApp) {
        try {
            // Runs on the basedata route, while the form lists come from meta.
            DB.query(DBRoute.basedata, sql,null, new ResultSetHandler<Boolean>() {
            	
                @Override
                public Boolean handle(ResultSet rs) throws Exception {
                    while (rs.next()){
                        String number = rs.getString(1);
                        if(!isUncheckForm(number)) {
                            // The app is taken from objectApp, not from the queried FBIZAPPID
                            // column. A tested object that is not among the forms counted in the
                            // same pass adds nothing.
                            String bizAppId = objectApp.get(number);
                            if(bizAppId!=null) {
                                Integer formCount = coverCount.get(bizAppId);
                                if (formCount == null) {
                                    coverCount.put(bizAppId, 1);
                                } else {
                                    coverCount.put(bizAppId, (formCount + 1));
                                }
                            }
                        }
                    }
                    return Boolean.TRUE;
                }
            });
        } catch (Exception e) {
            String msg = String.format(ERROR_S_SQL_S, e.getMessage(), sql);
            throw new KDException(e, BosErrorCode.sQL, msg);
        }
    }

    /**
     * 查询
     *
     */
    private static void queryData(final Map<String,Map<String,String>> storeMap, String sql, final String storeKey){
        // Unlike count, this reads precomputed covered and total numbers straight from each result
        // row: columns 2 and 3, with the app id in column 1.
        NumberFormat format = NumberFormat.getPercentInstance();
        format.setMinimumFractionDigits(2);
        try {
            DB.query(DBRoute.meta, sql,null, new ResultSetHandler<Boolean>() {
            	
                @Override
                public Boolean handle(ResultSet rs) throws Exception {
                    while (rs.next()){
                        String bizAppId = rs.getString(1);
                        int divNum = rs.getInt(2);
                        int allNum = rs.getInt(3);
                        Map<String, String> mapInfo = new HashMap<>();
                        Map<String, String> map = storeMap.get(bizAppId);

                        // An existing entry for the app is reused, so earlier keys survive and
                        // only storeKey is set.
                        if (map != null) {
                            mapInfo = map;
                        }

                        // A zero total is written as "0/0(0.00%)", whereas count writes 100.00%
                        // for the same case.
                        if (allNum != 0) {
                            mapInfo.put(storeKey, divNum + "/" + allNum + "(" + format.format((float) divNum / (float) allNum) + ")");
                        } else {
                            mapInfo.put(storeKey, "0/0(0.00%)");
                        }
                        storeMap.put(bizAppId, mapInfo);
                    }
                    return Boolean.TRUE;
                }
            });
        } catch (Exception e) {
            String msg = String.format(ERROR_S_SQL_S, e.getMessage(), sql);
            throw new KDException(e, BosErrorCode.sQL, msg);
        }
    }

}
