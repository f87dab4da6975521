/*
 * Exports the pre-insert SQL and preset data stored for unit test cases and hands them to the
 * browser. expUnitTestSql reads a case's rows from ide_unit_test_detail and reduces them to a map
 * with at most an "sql" and an "xml" entry. For a single case, the export callbacks offer each
 * entry as its own URL. For several cases, they pack all entries into a zip written to a local
 * file, put it in the temp file cache and download it. Every failure is shown on the form view as
 * an error notification that starts with a localized message. The remaining methods build file
 * names or pass Git settings through.
 */
package kd.bos.designer.unittest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.baserecordset.AbstractDataSetOperater;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.util.DevportalCommonUtil;

public class UnitTestUtils {

    public static final String ERROR = "ERROR";
    public static final String SUCCESS = "SUCCESS";
    /**
     * Default Chinese text for the export-failure prefix, looked up under resource key
     * UNIT_TEST_UTILS_0 in the bos-unittest project so it can be localized.
     */
    private static final String MESS = "导出失败,失败原因：";
    private static final String UNIT_TEST_UTILS_0 = "UnitTestUtils_0";

    /**
     * 按单元测试用例ID取得前置sql和预置数据
     */
    public static Map<String, String> expUnitTestSql(String unittestid) {
        AbstractDataSetOperater dbOperator = new AbstractDataSetOperater("ide_unit_test_detail");
        List<String> listIds = new ArrayList<>();
        listIds.add(unittestid);
        Map<String, String> returnMap = new HashMap<>(10);
        // Queries with a one-element id list; no rows means the case has nothing to export, and
        // null is returned, which both callers turn into a system error.
        List<Map<String, Object>> lstMap = dbOperator.getExpDataSetSqlWithIds(listIds);
        if (lstMap.isEmpty()) {
            return null;
        }
        String sql = "";
        // When several rows come back, each overwrites the previous one, so the map ends with the
        // last row's sql; a case with no pre-insert sql (null) gets no "sql" entry, so only its
        // xml is exported.
        for (Map<String, Object> map : lstMap) {
            sql = (String) map.get("sql");
            if (sql != null) {
                returnMap.put("sql", sql);
            }
            if (map.get("xml") != null) {
                Map<String, Object> xmlMap = (Map<String, Object>) map.get("xml");
                // The xml value is itself a map, and every entry overwrites the "xml" key, so only
                // the last entry's value survives.
                for (Map.Entry<String, Object> entry : xmlMap.entrySet()) {
                    returnMap.put("xml", entry.getValue().toString());
                }
            }
        }
        return returnMap;
    }

    /**
     * 导出单个单元测试用例的预置SQL和预置数据文件
     */
    public static void exportUnitTestCallBack(String unittestid, String unittestnumber, IFormView formView) {
        Map<String, String> returnMap = expUnitTestSql(unittestid);
        if (returnMap == null) {
            throw new KDException(BosErrorCode.systemError);
        }
        // Each entry becomes its own temp-cache URL opened in the view; HashMap iteration order
        // decides whether the sql or the xml file opens first.
        for (Map.Entry<String, String> entry : returnMap.entrySet()) {
            if ("sql".equals(entry.getKey())) { // sql文件名字称
                String fileName = getUnittestSqlName(unittestnumber); // unittest_{编号}_pre_ins.SQL
                String unitTestSql = entry.getValue();
                try (InputStream in = new ByteArrayInputStream(unitTestSql.getBytes(StandardCharsets.UTF_8))) {
                    String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5);
                    formView.openUrl(urls);
                } catch (Exception e) {
                    formView.showErrorNotification(ResManager.loadKDString(MESS, UNIT_TEST_UTILS_0,
                        "bos-unittest", new Object[0]) + e.getMessage());
                    // Returning ends the loop, so if the first file fails the second is not
                    // offered either.
                    return;
                }
            } else if ("xml".equals(entry.getKey())) { // xml
                String fileName = getUnittestXmlName(unittestnumber);
                String unitTestXml = entry.getValue();
                try (InputStream in = new ByteArrayInputStream(unitTestXml.getBytes(StandardCharsets.UTF_8))) {
                    String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5);
                    formView.openUrl(urls);
                } catch (Exception e) {
                    formView.showErrorNotification(ResManager.loadKDString(MESS, UNIT_TEST_UTILS_0,
                        "bos-unittest", new Object[0]) + e.getMessage());
                    return;
                }
            }
        }
    }

    /**
     * 根据单元测试用例信息导出预置数据（ZIP包）
     *
     * @param lstMapCaseInfo 单元测试列表信息
     */
    public static void exportUnitTestCallBack(List<Map<String, Object>> lstMapCaseInfo, IFormView formView) {
        // The local zip name carries a random UUID so exports with the same case number do not
        // share a working file; the cached download uses the name without it.
        String zipName = getZipName(lstMapCaseInfo, true);
        File zipFile = new File(zipName);
        try {
            List<ZipTools.ZipParam> lstParam = new ArrayList<>();
            for (Map<String, Object> mapCaseInfo : lstMapCaseInfo) {
                String caseId = (String) mapCaseInfo.get("caseid");
                String caseNumber = (String) mapCaseInfo.get("casenumber");
                Map<String, String> returnMap = expUnitTestSql(caseId);
                // One case without rows ends the whole export before any zip is written; this
                // exception is caught below and shown as a notification.
                if (returnMap == null) {
                    throw new KDException(BosErrorCode.systemError);
                }
                for (Map.Entry<String, String> entry : returnMap.entrySet()) {
                    if ("sql".equals(entry.getKey())) { // sql文件名字称
                        String fileName = getUnittestSqlName(caseNumber);
                        String unitTestSql = entry.getValue();
                        InputStream sql = new ByteArrayInputStream(unitTestSql.getBytes(StandardCharsets.UTF_8));
                        ZipTools.ZipParam param = new ZipTools.ZipParam();
                        param.isfile = true;
                        param.name = fileName;
                        param.stream = sql;
                        lstParam.add(param);
                    } else if ("xml".equals(entry.getKey())) { // xml
                        String fileName = getUnittestXmlName(caseNumber);
                        String unitTestXml = entry.getValue();
                        InputStream xml = new ByteArrayInputStream(unitTestXml.getBytes(StandardCharsets.UTF_8));
                        ZipTools.ZipParam param = new ZipTools.ZipParam();
                        param.isfile = true;
                        param.name = fileName;
                        param.stream = xml;
                        // XML entries set direct to "xml" while SQL entries leave it unset, so
                        // ZipTools receives the two kinds of file with different direct values.
                        param.direct = "xml";
                        lstParam.add(param);
                    }
                }
            }
            // All entries are zipped in one call after every case has been read, so a failure in
            // any case means no zip is produced.
            ZipTools.zipStreams(lstParam, zipFile);
        } catch (Exception e) {
            formView.showErrorNotification(ResManager.loadKDString(MESS, UNIT_TEST_UTILS_0,
                "bos-unittest", new Object[0]) + e.getMessage());
            return;
        }
        try (FileInputStream zipFileInputStream = new FileInputStream(zipFile);) {
            String urls = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(getZipName(lstMapCaseInfo, false), zipFileInputStream, 5);
            zipFileInputStream.close();
            formView.download(urls);
        } catch (Exception e) {
            formView.showErrorNotification(ResManager.loadKDString(MESS, UNIT_TEST_UTILS_0,
                "bos-unittest", new Object[0]) + e.getMessage());
            return;
        } finally {
            // The local zip is deleted once the upload has been tried, whether the cache save
            // succeeded or not.
            zipFile.delete();
        }
    }

    /** 根据单元测试用例编码生成预置SQL的文件名：unittest_{编号}_pre_ins.SQL */
    public static String getUnittestSqlName(String number) {
        // For example, number UT001 gives unittest_UT001_pre_ins.SQL; getUnittestXmlName differs
        // only in the extension.
        return "unittest_" + number + "_pre_ins.SQL";
    }

    /** 根据单元测试用例编码生成预置数据的文件名：unittest_{编号}_pre_ins.xml */
    public static String getUnittestXmlName(String number) {
        return "unittest_" + number + "_pre_ins.xml";
    }

    /**
     * 生成压缩包名称（以“.zip”结尾，可选追加UUID）
     */
    public static String getZipName(List<Map<String, Object>> lstMapCaseInfo, boolean bWithUUID) {
        String zipName = "";
        // The list must not be empty. One case names the zip after its case number, and more cases
        // use the fixed name preinsdata. For example, case UT001 with bWithUUID true gives UT001_
        // followed by a random UUID and .zip, while three cases without UUID give preinsdata.zip.
        if (lstMapCaseInfo.size() <= 1) {
            zipName = (String) lstMapCaseInfo.get(0).get("casenumber");
        } else {
            zipName = "preinsdata";
        }
        if (bWithUUID) {
            zipName += "_" + UUID.randomUUID();
        }
        zipName += ".zip";
        return zipName;
    }

    /**
     * These three methods only delegate to DevportalCommonUtil and add no logic of their own.
     */
    public static boolean isGitManageType() {
        return DevportalCommonUtil.isGitManageType();
    }

    public static String getGitCommonRemoteUrl() {
        return DevportalCommonUtil.getGitCommonRemoteUrl();
    }

    public static boolean isGitMultiParallel() {
        return DevportalCommonUtil.isGitMultiParallel();
    }
}
