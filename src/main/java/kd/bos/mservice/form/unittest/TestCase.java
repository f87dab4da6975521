/*
 * Runs one unit-test case against the form service and records every step in the shared
 * testResult. A caller first calls testGetDynamicFormConfig to open a form, then testLoadData to
 * load it, which caches formView. It then calls testJunitFunction, which uses createRuntimeParams
 * to turn the case's plugin list into runner parameters that carry that cached view. Every test
 * step adds to the function count in testResult, sets status 2 on failure and appends a
 * KDCaseMethodResult. currentPageId must name the opened page before testJunitFunction so that its
 * cleanup can destroy that page's controller.
 */
package kd.bos.mservice.form.unittest;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorPageCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.unittest.ExcelDataObject;
import kd.bos.form.unittest.KDCase;
import kd.bos.form.unittest.KDCaseMethodResult;
import kd.bos.form.unittest.KDUnitTestRunnerManager;
import kd.bos.instance.Instance;
import kd.bos.mservice.form.FormService;
import kd.bos.mservice.form.FormServiceImpl;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.IFormController;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.MetadataServiceImpl;
import kd.bos.unittest.UnitTestDao;

import org.junit.Ignore;
import org.junit.Test;

/**
 * @desc TestCase represent a test case
 */
public class TestCase {


    public static final String JS_PLUGIN_CLASS_NAME = "kd.bos.unittest.UnitTestScriptPlugin";
    /**
     * Runner class name put into every script-plugin entry by createRuntimeParams, with the script
     * text passed separately under "context".
     */
    public static final String NEW_JS_PLUGIN_CLASS_NAME = "kd.bos.unittest.KDUnitTestScriptPlugIn";
    private static final String CLASS = "class";
    private static final String TEST_CASE_2 = "TestCase_2";
    private static final String FORM_ID = "formId";

    /**
     * Both services are created by the constructor, so every TestCase talks to its own service
     * instances.
     */
    protected FormService formService = null;
    protected MetadataService metaDataService = null;

    /**
     * Read by testJunitFunction after a form-based run to look up and destroy the page's
     * controller, so it must be set before that call.
     */
    public String currentPageId;
    /**
     * Shared accumulator: every test step increments its function sum, sets status 2 on failure
     * and appends its per-item results.
     */
    public TestObjectResult testResult = new TestObjectResult();

    // 动态表单定义
    private IFormView formView = null;


    public TestCase() {
        formService = new FormServiceImpl();
        metaDataService = new MetadataServiceImpl();
    }

    /**
     * 计算测试插件中测试项个数， 因为单个Java类测试插件会执行多个测试方法，所以需要计算单个number
     *
     * @param pluginInfos
     */
    protected int countMethodNumber(List<Map<String, Object>> pluginInfos) {
        // The count adds up per entry. Java classes count their @Test methods, and action entries
        // count data rows. Any other type adds nothing.
        int methodCount = 0;

        for (Map<String, Object> map : pluginInfos) {
            if (KDCase.CasePluginType.javaclass.equals(map.get("type"))) {
                try {
                    // A missing class is rethrown as KDException, so one bad entry aborts the
                    // whole count.
                    Class<?> clazz = Class.forName((String) map.get("class"));
                    // 取得所有方法
                    Method[] methods = clazz.getMethods();
                    for (Method method : methods) {
                        // 统计带 @Test 且未带 @Ignore 注解的方法
                        if (!ArrayUtils.isNotEmpty(method.getAnnotationsByType(Ignore.class))) {
                            if (ArrayUtils.isNotEmpty(method.getAnnotationsByType(Test.class))) {
                                methodCount++;
                            }
                        }
                    }
                } catch (ClassNotFoundException e) {
                    throw new KDException(BosErrorCode.bOS, e.getMessage());
                }
            } else if (KDCase.CasePluginType.action.equals(map.get("type"))) {
                // 校验数据
                String dataSourceString = (String) map.get("datasourcecontent");
                if (StringUtils.isNotBlank(dataSourceString)) {
                    // The data source is a JSON object whose values are lists of ExcelDataObject.
                    // Each value is re-serialized and parsed again to get typed objects.
                    Map<String, Object> contentMap = SerializationUtils.fromJsonString(dataSourceString, Map.class);
                    Iterator<Map.Entry<String, Object>> it = contentMap.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Object> entry = it.next();
                        String tempString = SerializationUtils.toJsonString(entry.getValue());
                        List<ExcelDataObject> list = SerializationUtils.fromJsonStringToList(tempString, ExcelDataObject.class);

                        for (ExcelDataObject excelDataObject : list) {
                            // Each object counts one test per data row, or 1 when it has no row
                            // list. For example, objects with 3 rows and with a null list give 3 +
                            // 1 = 4.
                            if (excelDataObject.getDataList() != null)
                                methodCount += excelDataObject.getDataList().size();
                            else{
                                methodCount += 1;
                            }

                        }
                    }
                }
                else
                {
                    // An action with no data source still counts as one test.
                    methodCount++;
                }

            }
        }

        return methodCount;
    }


    /**
     * 根据测试用例参数创建集成一体化测试入参
     *
     * @param kcase
     */
    public HashMap<String, Object> createRuntimeParams(KDCase kcase) {
        HashMap<String, Object> runMap = new HashMap<String, Object>();
        List<Map<String, Object>> classPlugins = new ArrayList<Map<String, Object>>();
        // The plugin JSON holds a "value" list. A blank plugin string gives an empty plugin list
        // and a method number of 0.
        if (StringUtils.isNotBlank(kcase.getPlugin())) {
            Map<String, Object> mapPlugin = SerializationUtils.fromJsonString(kcase.getPlugin(), Map.class);
            List<Map<String, Object>> lstPlugin = (List<Map<String, Object>>) mapPlugin.get("value");
            for (Map<String, Object> map : lstPlugin) {
                // "Enabled" is unboxed directly, so each entry must carry a Boolean under that
                // key.
                boolean bEnable = (boolean) map.get("Enabled");
                if (!bEnable) {
                    continue;
                }
                if (StringUtils.isNotBlank(map.get("ClassName"))) {
                    String plugInClass = map.get("ClassName").toString();
                    // A blank or missing Type defaults to "0", which is treated as a Java class
                    // plugin.
                    String sPluginType = "0"; // JavaClass
                    if (StringUtils.isNotBlank(map.get("Type"))) {
                        sPluginType = map.get("Type").toString();
                    }
                    Map<String, Object> mapPluginInfo = new HashMap<String, Object>();
                    if ("0".equals(sPluginType)) { // Java Class
                        mapPluginInfo.put("type", KDCase.CasePluginType.javaclass);
                        mapPluginInfo.put(CLASS, plugInClass);
                    } else {
                        // Script plugins do not run their own class. The script text is loaded by
                        // the entry's FPK and run through the fixed script runner class.
                        String sJsPluginContext = UnitTestDao.getJsPluginContext(map.get("FPK"));
                        mapPluginInfo.put("type", KDCase.CasePluginType.js);
                        mapPluginInfo.put(CLASS, NEW_JS_PLUGIN_CLASS_NAME);
                        // Context 文件内容
                        mapPluginInfo.put("context", sJsPluginContext);
                    }
                    classPlugins.add(mapPluginInfo);
                }
            }
        }
        // The expected method count is recorded before any test runs.
        testResult.setMethodNumber(countMethodNumber(classPlugins));
        runMap.put("pluginInfos", classPlugins);
        runMap.put("testloaderclass", "kd.bos.unittest.runner.KDUnitTestLoader");
        //动态表单UI 元数据版测试用例
        if (kcase.getCaseType() == KDCase.CaseType.JavaClassWithform) {
            runMap.put("formview", formView);
            String sparam = kcase.getParam();
            if (StringUtils.isNotBlank(sparam)) {
                Map<String, Object> param = SerializationUtils.fromJsonString(sparam, Map.class);
                if (param != null) {
                    runMap.put("param", param);
                }
            }
        }
        return runMap;
    }

    /**
     * 开始调用junit测试
     *
     * @param kcase
     * @throws Throwable
     */
    public void testJunitFunction(KDCase kcase)
            throws Throwable {

        // The parameters are built first, so for form-bound cases formView must already have been
        // set by testLoadData.
        HashMap<String, Object> runtimeParams = createRuntimeParams(kcase);
        ArrayList<KDCaseMethodResult> lstKDResult = null;
        try {
            lstKDResult = KDUnitTestRunnerManager.RunUnitTest(runtimeParams);
        }
        finally {
            // The form controller is destroyed even when the runner throws. A thrown error still
            // propagates, so no results are recorded for that run.
            if(kcase.getCaseType() == KDCase.CaseType.JavaClassWithform) {
                // 移除动态表单注册在TLS上缓存的model等数据
                IFormView pageView = SessionManager.getCurrent().getView(currentPageId);
                if(pageView != null){
                    IFormController srv = pageView.getService(IFormController.class);
                    srv.destory();
                }
            }
        }

        // HTTP action cases count distinct result names, and every result is marked as having
        // assertions. For example, results named a, a, b add 2 to the function sum.
        if(kcase.getCaseType() == KDCase.CaseType.HttpActionFrame) {
            // 重新计算 method sum，同名方法只计一次
            Set<String> methodSet = new HashSet<String>();
            for (KDCaseMethodResult caseResult : lstKDResult) {
                caseResult.setHasassert(true);
                methodSet.add(caseResult.getName());
            }
            testResult.setFucSum(testResult.getFucSum() + methodSet.size());
        }
        else {
            testResult.setFucSum(testResult.getFucSum() + lstKDResult.size());
        }
        // Only the first incomplete result gets this node's deployment details appended to its
        // message, and any incomplete result marks the whole case failed.
        for (KDCaseMethodResult kdCaseMethodResult : lstKDResult) {
            if (!kdCaseMethodResult.getCompleted()) {
				kdCaseMethodResult.setMessage(kdCaseMethodResult.getMessage() + System.getProperty("line.separator") + getNodeInfo());
				testResult.setStatus(TestObjectResult.STATUS_PARTIALFAILURE);
                break;
            }
        }

        // A single result without assertions flags the whole case as having no assertions.
        for (KDCaseMethodResult kdCaseMethodResult : lstKDResult) {
            if (kdCaseMethodResult.getHasassert() == false) {
                testResult.setHasnoassert(true);
                break;
            }
        }

        testResult.addTestCaseResultAll(lstKDResult);
    }

    /**
     * Returns the full printed stack trace as text.
     */
    protected String getTrace(Exception e) {

        // 将出错的栈信息输出到printWriter中
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        e.printStackTrace(writer);
        StringBuffer buffer = stringWriter.getBuffer();
        return buffer.toString();
    }

    /**
     * Same as the Exception overload, but accepts any Throwable, such as errors raised by test
     * code.
     */
    protected String getTrace(Throwable e) {

        // 将出错的栈信息输出到printWriter中
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        e.printStackTrace(writer);
        StringBuffer buffer = stringWriter.getBuffer();
        return buffer.toString();
    }

    /**
     * load单据数据
     *
     * @param currentPageId
     */

    public boolean testLoadData(String currentPageId) {
        // Counts as one tested function whether it passes or fails. The result item is always
        // recorded by the finally block, including on the early return.
        testResult.setFucSum(testResult.getFucSum() + 1);
        boolean bRet = false;
        KDCaseMethodResult ret = new KDCaseMethodResult();
        ret.setHasassert(true);
        // Uses its parameter, not the currentPageId field.
        try {
            ret.setName(ResManager.loadKDString("绑定动态表单数据",
                    "TestCase_0", "bos-unittest"));
            ret.setMethodName("testLoadData");
            ret.setStartTime(new Date());
            // 获取表单初始化数据
            String loaddata = formService.invokeAction(currentPageId, "", "loadData", new Object[]{},
                    new ArrayList<>());
            ret.setEndTime(new Date());
            // A blank loadData response fails the step and skips the session lookup, leaving
            // formView unchanged.
            if (StringUtils.isBlank(loaddata)) {
                ret.setEndTime(new Date());
                testResult.setStatus(TestObjectResult.STATUS_PARTIALFAILURE);
                ret.setCompleted(false);
				ret.setMessage(ResManager.loadKDString("LoadData失败，读取动态表单数据为空~",
						"TestCase_1", "bos-unittest"));
            } else {
                // The return value only reports that loadData returned data. Error actions found
                // below change the recorded result and status but not the returned value.
                bRet = true;
                ret.setCompleted(true);
                ret.setMessage(ResManager.loadKDString("执行成功", TEST_CASE_2, "bos-unittest"));
                // 标记为请求线程，并取得当前表单视图
                SessionManager.getCurrent().setRequestThread(true);
               // Caches the page's view for createRuntimeParams. The request-thread flag is set
               // first, just before the view is fetched from the current session.
               formView = SessionManager.getCurrent().getView(currentPageId);
                // 检测结果是否返回错误信息
                List<Object> lstActRet = (List<Object>) SerializationUtils
                        .fromJsonString(loaddata, List.class);
                if (null != lstActRet) {
                    List<Map<String, Object>> para = new ArrayList<Map<String, Object>>();
                    for (Object object : lstActRet) {
                        Map<String, Object> itemMap = (Map<String, Object>) object;
                        para = (List<Map<String, Object>>) itemMap.get("p");
                        // An error dialog fails the step with its title and info. Later actions
                        // keep being scanned, and none of them can restore success.
                        if ("showErrMsg".equalsIgnoreCase((String) itemMap.get("a"))) {
                            testResult.setStatus(TestObjectResult.STATUS_PARTIALFAILURE);
                            ret.setCompleted(false);
							ret.setMessage(String.format(ResManager.loadKDString("检测出失败：%s,%s", "TestCase_3", "bos-unittest"),
									(String) para.get(0).get("errorTitle"),
									(String) para.get(0).get("errorInfo")));
							continue;
                        } else if ("showForm".equalsIgnoreCase((String) itemMap.get("a"))) {// 加载打开的子表单数据
                            String innerPageId = (String) para.get(0).get("pageId");
                            formService.invokeAction(innerPageId, "", "loadData", new Object[]{},
                                    new ArrayList<>());
                            continue;
                        } else if ("ShowNotificationMsg".equalsIgnoreCase((String) itemMap.get("a")) && StringUtils.isNotBlank(para.get(0))) {
                            String content = (String) para.get(0).get("content");
                            // A notification fails the step only when its content contains the
                            // error-code marker text.
                            if (StringUtils.isNotBlank(content) && content.contains("错误代码")) {
                                testResult.setStatus(TestObjectResult.STATUS_PARTIALFAILURE);
                                ret.setCompleted(false);
                                ret.setMessage(String.format(ResManager.loadKDString("检测出失败：%s,%s", "TestCase_3", "bos-unittest"),
                                        "弹框提示", content));
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception fails the step, and its stack trace becomes the message.
            ret.setEndTime(new Date());
            testResult.setStatus(TestObjectResult.STATUS_PARTIALFAILURE);
            ret.setCompleted(false);
            ret.setMessage(getErrorInfoFromException(e));
            return bRet;
        } finally {
            ret.setEndTime(new Date());
            testResult.addTestCaseResult(ret);
        }
        return bRet;
    }

    /**
     * 调用metaDataService.loadFormMeta(formId)该方法
     *
     * @param config
     */
    public boolean testGetUIMetadata(Map<String, Object> config) {
        // Counts as one function and records one result item. It passes when the form metadata for
        // config's formId is non-blank.
        testResult.setFucSum(testResult.getFucSum() + 1);
        boolean bRet = false;
        KDCaseMethodResult ret = new KDCaseMethodResult();
        ret.setHasassert(true);
        try {
			ret.setName(ResManager.loadKDString("获取动态表UI元数据", "TestCase_4", "bos-unittest"));
            ret.setMethodName("testGetUIMetadata");
            ret.setStartTime(new Date());
            // A missing formId key passes null to loadFormMeta.
            String meta = this.metaDataService.loadFormMeta((String) config.get(FORM_ID));
            ret.setEndTime(new Date());
            if (StringUtils.isBlank(meta)) {
                ret.setEndTime(new Date());
                testResult.setStatus(TestObjectResult.STATUS_PARTIALFAILURE);
                ret.setCompleted(false);
                ret.setMessage(ResManager.loadKDString("失败，读取表单UI元数据为空~(FormId=", "TestCase_5", "bos-unittest") + (String) config.get(FORM_ID) + ")");
            } else {
                bRet = true;
                ret.setCompleted(true);
                ret.setMessage(ResManager.loadKDString("执行成功", TEST_CASE_2, "bos-unittest"));
            }
        } catch (Exception e) {
            ret.setEndTime(new Date());
            testResult.setStatus(TestObjectResult.STATUS_PARTIALFAILURE);
            ret.setCompleted(false);
            ret.setMessage(getErrorInfoFromException(e));
            return bRet;
        } finally {
            // Unlike testLoadData, no end time is set here on success, so the one set after
            // loading stands.
            testResult.addTestCaseResult(ret);
        }
        return bRet;
    }

    /**
     * 获取异常信息
     *
     * @param e
     */
    private String getErrorInfoFromException(Exception e) {
        // Returns the stack trace wrapped in CRLFs. If printing itself fails, it returns a fixed
        // fallback text instead.
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            return "\r\n" + sw + "\r\n";
        } catch (Exception e2) {
            return "bad getErrorInfoFromException";
        }
    }

    /**
     * 单据操作从Result结果匹配error，匹配到则抛出异常
     *
     * @param actionResult
     */
    public static void assertInvokeAction(String actionResult) {
        // #1 检测错误信息
        if (actionResult.contains("\"errorTitle\":")
                || actionResult.contains("\"ShowNotificationMsg\"")) {
            List<Object> lstActRet = (List<Object>) SerializationUtils
                    .fromJsonString(actionResult, List.class);
            if (null != lstActRet) {
                List<Map<String, Object>> para = new ArrayList<Map<String, Object>>();
                for (Object object : lstActRet) {
                    Map<String, Object> itemMap = (Map<String, Object>) object;
                    para = (List<Map<String, Object>>) itemMap.get("p");
                    // The first error dialog throws with its title and info, so later actions are
                    // not checked.
                    if ("showErrMsg".equalsIgnoreCase((String) itemMap.get("a"))) {
                        throw new RuntimeException(String.format("%s,%s",
                                (String) para.get(0).get("errorTitle"),
                                (String) para.get(0).get("errorInfo")));
                    } else if ("ShowNotificationMsg".equalsIgnoreCase((String) itemMap.get("a"))) {
                        // Notifications throw only when their type is non-zero, and the type must
                        // be an Integer to unbox. Type 0 passes.
                        if (0 != (Integer) para.get(0).get("type")) {
                            throw new RuntimeException(String.format("%s,%s",
                                    para.get(0).get("type"),
                                    (String) para.get(0).get("content")));
                        }

                    }
                }
            }
        }
    }

    /**
     * 获取单据动态表单配置信息
     *
     * @param para
     * @throws Exception
     */
    public Map<String, Object> testGetDynamicFormConfig(Map<String, Object> para) throws Exception {

        // The item takes its name and method name from the request's httpName and httpMethodName
        // when present, or else default labels.
        testResult.setFucSum(testResult.getFucSum() + 1);
        KDCaseMethodResult ret = new KDCaseMethodResult();
        ret.setHasassert(true);
        Map<String, Object> config = null;
        try {
            Object httpNameObj = para.get("httpName");
            if (httpNameObj != null) {
                ret.setName((String) httpNameObj);
            } else {
                ret.setName(ResManager.loadKDString("获取动态表单配置", "TestCase_6", "bos-unittest"));
            }
            Object httpMethodNameObj = para.get("httpMethodName");
            if (httpMethodNameObj != null) {
                ret.setMethodName((String) httpMethodNameObj);
            } else {
                ret.setMethodName("testGetDynamicFormConfig");
            }
            ret.setStartTime(new Date());
            // assertInvokeAction throws on an error dialog or a non-zero notification in the
            // config response. The catch below records that as a failed step.
            String retGetconfig = formService.getConfig(para);
            assertInvokeAction(retGetconfig);
            config = (Map<String, Object>) SerializationUtils.fromJsonString(retGetconfig, Map.class);
            ret.setEndTime(new Date());
            if (null == config) {
                ret.setEndTime(new Date());
                testResult.setStatus(TestObjectResult.STATUS_PARTIALFAILURE);
                ret.setCompleted(false);
                ret.setMessage(ResManager.loadKDString("读取表单配置元数据为空",
                        "TestCase_7", "bos-unittest"));

            } else {
                String formid = (String) config.get(FORM_ID);
                // An error_403 or error_404 formId means the form refused to open. A cancel
                // message, when present, is included in the text.
                if ("error_403".equalsIgnoreCase(formid) || "error_404".equalsIgnoreCase(formid)) {
                    ErrorPageCode pageCode;
                    if ("error_403".equalsIgnoreCase(formid)) {
                        pageCode = ErrorPageCode.ERROR_403;
                    } else {
                        pageCode = ErrorPageCode.ERROR_404;
                    }
                    String msg = null;
                    Object cancelMsg = config.get("cancelMessage");
                    if (cancelMsg != null) {
                        msg = String.format("code=%s, 业务插件preOpenForm中已取消单打开， cancelMessage=%s", pageCode.getCode(),
                                (String) cancelMsg);
                    } else {
                        msg = String.format("code=%s, msg=%s", pageCode.getCode(), pageCode.getName());
                    }
                    ret.setCompleted(false);
                    ret.setMessage(msg);
                    // The throw goes to this method's own catch, which replaces this message with
                    // the exception's stack trace. That trace still contains the text.
                    throw new RuntimeException(msg);
                }else {

                    ret.setCompleted(true);
                    ret.setMessage(ResManager.loadKDString("执行成功", TEST_CASE_2, "bos-unittest"));
                }
            }
        } catch (Exception e) {
            ret.setEndTime(new Date());
            testResult.setStatus(TestObjectResult.STATUS_PARTIALFAILURE);
            ret.setCompleted(false);
            ret.setMessage(getErrorInfoFromException(e));

            // Returns the parsed config even on failure, so it may be non-null for a refused form.
            // Callers must check testResult rather than null.
            return config;

        } finally {
            testResult.addTestCaseResult(ret);
        }
        return config;
    }

    // 释放动态表单页面
    public void release(String pid) {
        // Sends the release action with an empty parameter map to free the page on the server
        // side.
        formService.invokeAction(pid, "", "release", new Object[]{new HashMap<String, Object>()},
                new ArrayList<>());
    }

    /**
     * 获取Node信息
     */
    protected String getNodeInfo() {
        // Builds text such as " AppName: x InstanceId: y AppIds: [..] DeployedAppIds: [..]", which
        // is appended to failed runner messages.
        String info = " AppName: "+ Instance.getAppName();
        info += " InstanceId: "+ Instance.getInstanceId() ;
		info += " AppIds: " + Arrays.toString(Instance.getAppIds());
		info += " DeployedAppIds: " + Arrays.toString(Instance.getDeployedAppIds());
        return info;
    }

}
