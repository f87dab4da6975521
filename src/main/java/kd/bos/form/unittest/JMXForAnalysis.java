/*
 * Turns a JMeter test plan (JMX XML) into a tree of UnitTestGroup, UnitTestCase and
 * UnitTestHttpProxy beans and returns it as a JSON string inside a status/result map.
 * analysisJMXFile reads the stream and parses it with dom4j. getNodes then finds the first
 * GenericController by throwing a StopException. analysisUnitTestGroup walks that element's
 * siblings, pairing each enabled controller with the hashTree after it, and goes down through
 * analysisUnitTestCaseList, analysisUnitTestHttpProxyList and the per-node parsers. Each level
 * reports failure through a map with a "status" flag and a "msg" text instead of throwing.
 * getCaseName flattens the JSON back into group/case/method triples.
 */
package kd.bos.form.unittest;

import com.alibaba.fastjson.JSONArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.SAXReaderUtil;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * JMX分析类,当前JMX含有4种节点类型:
 * 1.HTTPSamplerProxy
 * 2.ResponseAssertion
 * 3.ConstantTimer
 * 4.RegexExtractor
 * 说明：本方案支持上述节点类型都不出现的情况
 */
public class JMXForAnalysis {

    private static final String RESPONSE_ASSERTION_PATH = "ResponseAssertion";
    private static final String GENERIC_CONTROLLER_PATH = "GenericController";
    private static final String CONSTANT_TIMER_PATH = "ConstantTimer";
    private static final String HASH_TREE_PATH = "hashTree";
    private static final String REGEX_EXTRACTOR_PATH = "RegexExtractor";
    private static final String HTTP_SAMPLER_PROXY_PATH = "HTTPSamplerProxy";
    /**
     * Every enabled group controller's testname must start with this localized label, as checked
     * by checkCaseGroupNameIsNorm.
     */
    private static final String NAME_FOR_CHECK_CASE_GROUP = ResManager.loadKDString("用例分组", "JMXForAnalysis_0", "bos-unittest");

    /**
     * Every enabled case controller's testname must start with this localized label, as checked by
     * checkCaseNameIsNorm.
     */
    private static final String NAME_FOR_CHECK_CASE = ResManager.loadKDString("测试用例", "JMXForAnalysis_1", "bos-unittest");

    /**
     * Key of the Boolean flag in every status/result map; callers unbox it directly, so each map
     * that reaches them must contain it.
     */
    private static final String STATUS = "status";

    private static final String ENABLED = "enabled";
    private static final String TESTNAME = "testname";
    private static final String STRING_PROP = "stringProp";
    /**
     * Key of the payload, which is the bean list or JSON string on success and a message string on
     * failure.
     */
    private static final String RESULT = "result";


    /**
     * Analyses the JMX file at a fixed local path and discards the returned map; an IOException
     * from opening or closing the file becomes a KDException with systemError.
     */
    public static void main(String[] args){
        String path = ResManager.loadKDString("D:/jmeter新框架测试带数据2.jmx", "JMXForAnalysis_6", "bos-unittest");
        File f = new File(path);
        try (InputStream in = new FileInputStream(f)) {
            analysisJMXFile(in);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    /**
     * 获取测试用例名称
     * @param json
     * @return Object[][]{Object[]{"用例分组一","测试用例分组一","方法一"}}
     */
    public static List<Object> getCaseName(String json) {
        // A failed decode sets status to false, and then the returned list stays empty.
        HashMap<String, Object> temp = jsonToUnitTestGroupBean(json);
        List<Object> result = new ArrayList<>();
        // jsonToUnitTestGroupBean always stores a Boolean under STATUS, so this unboxing cannot
        // meet null.
        if(!(boolean)temp.get(STATUS)){
            return result;
        }
        List<UnitTestGroup> list = (List<UnitTestGroup>)temp.get(RESULT);
        if(ObjectUtils.isEmpty(list)){
            return result;
        }
        // Adds one Object[3] {group name, case name, method name} per HTTP proxy, and groups
        // without cases or cases without proxies add nothing. For example, one group whose two
        // cases hold 1 and 2 methods gives 3 rows.
        for(UnitTestGroup unitTestGroup:list){
            List<UnitTestCase> unitTestCases = unitTestGroup.getUnitTestCases();
            if(ObjectUtils.isEmpty(unitTestCases)){
                continue;
            }
            //用例
            for(UnitTestCase unitTestCase :unitTestCases){
                if(ObjectUtils.isEmpty(unitTestCase.getUnitTestHttpProxys())){
                    continue;
                }
                for(UnitTestHttpProxy unitTestHttpProxy:unitTestCase.getUnitTestHttpProxys()){
                    Object[] tempArr = new Object[3];
                    tempArr[0] = unitTestGroup.getName();
                    tempArr[1] = unitTestCase.getName();
                    tempArr[2] = unitTestHttpProxy.getName();
                    result.add(tempArr);
                }
            }
        }
        return result;
    }

    /**
     * Decodes a JSON array into UnitTestGroup beans. On any exception it stores status false and,
     * under RESULT, a localized message that embeds the whole input instead of a list, so callers
     * must check status before casting the result.
     */
    public static HashMap<String,Object> jsonToUnitTestGroupBean(String json){
        HashMap<String, Object> result = new HashMap<>();
        try {
            List<UnitTestGroup> list = JSONArray.parseArray(json,UnitTestGroup.class);
            result.put(STATUS,Boolean.TRUE);
            result.put(RESULT,list);
        }catch (Exception e){
            result.put(STATUS,Boolean.FALSE);
            String err = String.format(ResManager.loadKDString("数据解析失败,当前脚本内容HttpContext:\r\n%s", "JMXForAnalysis_2", "bos-unittest"), json);
            result.put(RESULT,err);
        }
        return result;
    }

    /**
     * Depth-first walk in document order: each child is fully explored before its next sibling.
     * The first GenericController met aborts the whole recursion by throwing StopException
     * carrying that element, and the method returns normally when none exists.
     */
    public static void getNodes(Element node) throws Exception {
        //递归遍历当前节点所有的子节点
        List<Element> listElement = node.elements();//所有一级子节点的list
        for (Element el : listElement) {
            if (el.getName().equals(GENERIC_CONTROLLER_PATH)) {
                //抛出异常，停止遍历
                throw new StopException("had find GenericController at frist",el);
            }
            getNodes(el);//递归
        }
    }

    /**
     * 第一个用例分组节点解析，用例分组节点应该归置到xml文件的第一层
     *
     * @param e 一级Element节点
     */
    public static HashMap<String,Object> analysisUnitTestGroup(Element e) {
        HashMap<String, Object> result = new HashMap<>();
        boolean status = false;
        StringBuilder msg = new StringBuilder();
        // Group controllers are looked up among the siblings of the first one found, so every
        // group must sit at that same level.
        Element parentEle = e.getParent();
        List<Element> childrensOfParentEle = parentEle.elements();
        if (ObjectUtils.isEmpty(childrensOfParentEle)) {
            // On null, analysisJMXFile puts nothing in its result map.
            return null;
        }
        List<UnitTestGroup> unitTestGroupList = new ArrayList<>();

        for (int index = 0; index < childrensOfParentEle.size(); index++) {
            Element tempDataElement = childrensOfParentEle.get(index);
            tempDataElement.attribute(ENABLED);
            // Only enabled controllers count. attributeValue gives null for a missing attribute
            // and parseBoolean(null) is false, so a controller without the enabled attribute is
            // skipped.
            if (tempDataElement.getName().equals(GENERIC_CONTROLLER_PATH) && Boolean.parseBoolean(tempDataElement.attributeValue(ENABLED))) {
                String name = childrensOfParentEle.get(index).attribute(TESTNAME).getText();
                // The first wrongly named group stops the scan, and only its name is reported.
                if(!checkCaseGroupNameIsNorm(name)){
                    status = false;
                    msg.append(name).append(ResManager.loadKDString(":用例分组命名不规范", "JMXForAnalysis_3", "bos-unittest"));
                    break;
                }
                status = true;
                UnitTestGroup unitTestGroup = new UnitTestGroup();
                unitTestGroup.setName(name);
                // 用例分组设置完毕,开始设置用例分组下用例
                Element hashTreeEle = childrensOfParentEle.get(index + 1);

                HashMap<String, Object> resultTempData = analysisUnitTestCaseList(hashTreeEle);
                // An empty map here (no cases, or case and hashTree counts that differ) leaves
                // this group out of the list while status stays true.
                if (!ObjectUtils.isEmpty(resultTempData)) {
                    Object statusObj = resultTempData.get(STATUS);
                    // A missing or false status from the case level aborts the scan and passes its
                    // message up unchanged.
                    if(statusObj==null || !(boolean)statusObj){
                        status=false;
                        //获取用例命名不是否规范的异常抛出
                        msg.append(String.valueOf(resultTempData.get("msg")));
                        break;
                    }
                    unitTestGroup.setUnitTestCases((List<UnitTestCase>)resultTempData.get("unitTestCaseTempList"));
                    unitTestGroupList.add(unitTestGroup);
                }
            }
        }
        // status reflects the last group handled. If no enabled GenericController exists, it stays
        // false and the message is empty.
        if(status){
            result.put(STATUS,status);
            result.put("unitTestGroupList",unitTestGroupList);
        }else{
            result.put(STATUS,status);
            result.put("msg",msg.toString());
        }
        return result;

    }

    /**
     * Pairs the i-th GenericController child with the i-th hashTree child by position. An empty
     * map, which the caller reads as "no cases", is returned when either list is empty or their
     * sizes differ.
     */
    public static HashMap<String, Object> analysisUnitTestCaseList(Element parentElement) {
        //循环用例子节点
        HashMap<String, Object> result = new HashMap<>();
        boolean status = false;
        StringBuilder msg = new StringBuilder();
        List<UnitTestCase> unitTestCaseTempList = new ArrayList<>();
        List<Element> eleHashTreeList = parentElement.elements(HASH_TREE_PATH);
        List<Element> eleUnitTestCaseNameList = parentElement.elements(GENERIC_CONTROLLER_PATH);
        if (ObjectUtils.isEmpty(eleHashTreeList) || ObjectUtils.isEmpty(eleUnitTestCaseNameList)) {
            return new HashMap<>();
        }
        // For example, three controllers and three hashTrees are paired 0-0, 1-1 and 2-2, while
        // three controllers and two hashTrees give an empty map.
        if (eleHashTreeList.size() == eleUnitTestCaseNameList.size()) {
            int caseCount = eleUnitTestCaseNameList.size();
            for (int i = 0; i < caseCount; i++) {
                Element eleUnitTestCaseNameTempData = eleUnitTestCaseNameList.get(i);
                // A disabled case is skipped but still uses up its index, which keeps later pairs
                // aligned.
                if (!Boolean.parseBoolean(eleUnitTestCaseNameTempData.attributeValue(ENABLED))) {
                    continue;
                }
                UnitTestCase unitTestCase = new UnitTestCase();
                String name = eleUnitTestCaseNameTempData.attributeValue(TESTNAME);
                // The first wrongly named case ends the loop. STATUS false and the bare name are
                // written now, and the branch at the end adds the localized suffix to the message.
                if(!checkCaseNameIsNorm(name)){
                    status=false;
                    msg = msg.append(name);
                    result.put(STATUS,status);
                    result.put("msg",msg.toString());
                    break;
                }
                status = true;
                unitTestCase.setName(name);


                // Null when the case's hashTree has no samplers, in which case the case keeps no
                // proxy list.
                List<UnitTestHttpProxy> unitTestHttpProxyTempData = analysisUnitTestHttpProxyList(eleHashTreeList.get(i));
                if (!ObjectUtils.isEmpty(unitTestHttpProxyTempData)) {
                    unitTestCase.setUnitTestHttpProxys(unitTestHttpProxyTempData);
                }
                unitTestCaseTempList.add(unitTestCase);
            }
            // If every case is disabled, status stays false and the message is only the suffix.
            if(status){
                result.put(STATUS,status);
                result.put("unitTestCaseTempList",unitTestCaseTempList);
            }else{
                result.put(STATUS,status);
                result.put("msg",msg+ResManager.loadKDString(":用例命名不规范", "JMXForAnalysis_4", "bos-unittest"));
            }
        } else {
            return new HashMap<>();
        }
        //同一用例下方法名不能重复
        for(UnitTestCase testCase:unitTestCaseTempList){
            Set<String> names = new HashSet<>();
            for(UnitTestHttpProxy proxy:testCase.getUnitTestHttpProxys()){
                if(!names.contains(proxy.getName())){
                    names.add(proxy.getName());
                }else{
                    status=false;
                    result.put(STATUS,status);
                    result.put("msg",ResManager.loadKDString("同用例下有重名方法", "JMXForAnalysis_5", "bos-unittest"));
                }
            }
        }
        return result;
    }

    /**
     * 一个用例下可能有多个测试方法，不能确保每个测试方法都会有后续的子节点，
     * 在截止此方式当前在分析时，hashTree节点层级与UnitTestHttpProxy层级是一比一对应的
     *
     * @param e
     */
    public static List<UnitTestHttpProxy> analysisUnitTestHttpProxyList(Element e) {

        // Returns null when either the hashTree children or the HTTPSamplerProxy children are
        // missing.
        List<Element> eleHashTreeList = (e.elements(HASH_TREE_PATH));
        List<Element> httpSamplerProxyElementList = e.elements(HTTP_SAMPLER_PROXY_PATH);
        if (ObjectUtils.isEmpty(eleHashTreeList) || ObjectUtils.isEmpty(httpSamplerProxyElementList)) {
            return null;
        }
        List<UnitTestHttpProxy> unitTestHttpProxyListData = new ArrayList<>(eleHashTreeList.size());
        int i = 0;
        // i advances for every sampler, disabled ones too, so the i-th sampler is always paired
        // with the i-th hashTree. For example, with samplers A (disabled) and B, one proxy is
        // built from B and hashTree index 1.
        for (Element httpSamplerProxyEleTempData : httpSamplerProxyElementList) {
            if (Boolean.parseBoolean(httpSamplerProxyEleTempData.attributeValue(ENABLED))) {
                UnitTestHttpProxy t = analysisUnitTestHttpProxy(eleHashTreeList.get(i), httpSamplerProxyEleTempData);
                unitTestHttpProxyListData.add(t);
            }
            i++;
        }
        return unitTestHttpProxyListData;
    }

    /**
     * The name and request settings come from the sampler, and the assertions and extractors come
     * from its hashTree; either element may be absent.
     */
    public static UnitTestHttpProxy analysisUnitTestHttpProxy(Element hashTreeElement, Element httpSamplerProxyElement) {
        UnitTestHttpProxy unitTestHttpProxyTempData = new UnitTestHttpProxy();
        if (!ObjectUtils.isEmpty(httpSamplerProxyElement)) {
            String name = httpSamplerProxyElement.attributeValue(TESTNAME);
            unitTestHttpProxyTempData.setName(name);
            analysisHTTPSamplerProxyNode(httpSamplerProxyElement, unitTestHttpProxyTempData);
        }
        if (!ObjectUtils.isEmpty(hashTreeElement)) {
            analysisHashTreeNode(hashTreeElement, unitTestHttpProxyTempData);
        }
        return unitTestHttpProxyTempData;
    }

    /**
     * Only domain, port and path are taken from the sampler's stringProp children, trimmed; any
     * other stringProp is ignored.
     */
    public static void analysisHTTPSamplerProxyNode(Element httpSamplerProxyElement, UnitTestHttpProxy unitTestHttpProxyTempData) {
        List<Element> httpParamsElement = httpSamplerProxyElement.elements(STRING_PROP);
        if (!ObjectUtils.isEmpty(httpParamsElement)) {
            HTTPInvokeMethod httpInvokeMethod = new HTTPInvokeMethod();
            for (Element e : httpParamsElement) {
                if (e.attributeValue("name").equals("HTTPSampler.domain")) {
                    httpInvokeMethod.setDomain(e.getText().trim());
                }
                if (e.attributeValue("name").equals("HTTPSampler.port")) {
                    httpInvokeMethod.setPort(e.getText().trim());
                }
                if (e.attributeValue("name").equals("HTTPSampler.path")) {
                    httpInvokeMethod.setPath(e.getText().trim());
                }
            }
            unitTestHttpProxyTempData.setInvokeMethod(httpInvokeMethod);
        }
        //解析参数
        HashMap<String, Object> userParams = new HashMap<>();
        List<Element> paramsElements = httpSamplerProxyElement.elements("elementProp");
        for (Element paramsElement : paramsElements) {
            // The arguments elementProp is matched case-insensitively, and the break means only
            // the first match is read.
            if (paramsElement.attributeValue("name").equalsIgnoreCase("HTTPsampler.Arguments")) {

                if (!ObjectUtils.isEmpty(paramsElement)) {

                    List<Element> paramsElementList = paramsElement.elements("collectionProp");
                    if (!ObjectUtils.isEmpty(paramsElementList)) {

                        // Only the first collectionProp is read; each elementProp inside it holds
                        // one argument.
                        List<Element> userParamsElementList = paramsElementList.get(0).elements("elementProp");

                        if (!ObjectUtils.isEmpty(userParamsElementList)) {
                            for (Element userParamsElement : userParamsElementList) {

                                String paramName = getNodeByName("Argument.name", userParamsElement, STRING_PROP);
                                String value = getNodeByName("Argument.value", userParamsElement, STRING_PROP);
                                // A missing Argument.name or Argument.value becomes "" through
                                // getNodeByName, and when a name repeats the last value wins.
                                userParams.put(paramName, value);

                            }
                        }
                    }
                }
                break;
            }
        }
        // Params are always set, even to an empty map when the sampler has no arguments.
        unitTestHttpProxyTempData.setParams(userParams);
    }

    /**
     * 解析节点下子节点
     *
     * @param hashTreeElement
     * @param unitTestHttpProxyTempData
     */
    public static void analysisHashTreeNode(Element hashTreeElement, UnitTestHttpProxy unitTestHttpProxyTempData) {
        List<Element> responseAssertionElementList = hashTreeElement.elements(RESPONSE_ASSERTION_PATH);
        if (!ObjectUtils.isEmpty(responseAssertionElementList)) {
            List<AssertController> assertControllerList = new ArrayList<>();
            for (Element responseAssertionElement : responseAssertionElementList) {

                // Only enabled ResponseAssertion elements become AssertController entries.
                if (Boolean.parseBoolean(responseAssertionElement.attributeValue(ENABLED))) {
                    AssertController assertController = new AssertController();
                    //解析test_strings
                    Element test_stringsElement = responseAssertionElement.element("collectionProp");
                    if (!ObjectUtils.isEmpty(test_stringsElement)) {
                        List<Element> test_stringsElementChildrens = test_stringsElement.elements(STRING_PROP);
                        if (!ObjectUtils.isEmpty(test_stringsElementChildrens)) {
                            List<String> test_StringList = new ArrayList<>(10);
                            for (Element test_stringsElementChildren : test_stringsElementChildrens) {
                                test_StringList.add(test_stringsElementChildren.getText());
                            }
                            assertController.setAsserion_test_strings(test_StringList);
                        } else {
                            assertController.setAsserion_test_strings(null);
                        }
                    } else {
                        assertController.setAsserion_test_strings(null);
                    }
                    assertController.setAssertion_test_field(getNodeByName("Assertion.test_field", responseAssertionElement, STRING_PROP));
                    // test_type is stored in the JMX as an intProp but is kept here as its text.
                    assertController.setAssertion_test_type(getNodeByName("Assertion.test_type", responseAssertionElement, "intProp"));
                    assertControllerList.add(assertController);
                }
            }
            //方法下的断言设置完成
            unitTestHttpProxyTempData.setAssertController(assertControllerList);
        }

        // Each enabled RegexExtractor becomes a RegularController that holds its name and the six
        // RegexExtractor settings, copied untrimmed.
        List<Element> regularControllerElementList = hashTreeElement.elements(REGEX_EXTRACTOR_PATH);
        if (!ObjectUtils.isEmpty(regularControllerElementList)) {
            List<RegularController> regularControllerList = new ArrayList<>();
            for (Element regularControllerElement : regularControllerElementList) {

                if (Boolean.parseBoolean(regularControllerElement.attributeValue(ENABLED))) {
                    List<Element> regularControllerParamsElement = regularControllerElement.elements(STRING_PROP);

                    RegularController regularController = new RegularController();
                    String regularControllerName = regularControllerElement.attributeValue(TESTNAME);
                    regularController.setName(regularControllerName);
                    // An extractor with no stringProp children is not added.
                    if (!ObjectUtils.isEmpty(regularControllerParamsElement)) {
                        for (Element e : regularControllerParamsElement) {
                            if (e.attributeValue("name").equals("RegexExtractor.useHeaders")) {
                                regularController.setRegexExtractor_useHeaders(e.getText());
                            }
                            if (e.attributeValue("name").equals("RegexExtractor.refname")) {
                                regularController.setRegexExtractor_refname(e.getText());
                            }
                            if (e.attributeValue("name").equals("RegexExtractor.regex")) {
                                regularController.setRegexExtractor_regex(e.getText());
                            }
                            if (e.attributeValue("name").equals("RegexExtractor.template")) {
                                regularController.setRegexExtractor_template(e.getText());
                            }
                            if (e.attributeValue("name").equals("RegexExtractor.default")) {
                                regularController.setRegexExtractor_default(e.getText());
                            }
                            if (e.attributeValue("name").equals("RegexExtractor.match_number")) {
                                regularController.setRegexExtractor_match_number(e.getText());
                            }
                        }
                        regularControllerList.add(regularController);
                    }
                }
                // The same list instance is assigned on each pass, so the proxy ends up holding
                // every extractor collected.
                unitTestHttpProxyTempData.setRegularController(regularControllerList);
            }

        }

    }

    /**
     * Returns status true with the group tree as a JSON string, or status false with a message.
     * The map stays empty when no GenericController exists or the group scan returns null.
     */
    public static HashMap<String, Object> analysisJMXFile(InputStream in) {
        HashMap<String, Object> resultData = new HashMap<>();
        try {
            StringBuffer buffer = new StringBuffer();
            // Reads the JMX as UTF-8 and leaves the stream open, so closing it is the caller's job.
            // Lines are joined with line breaks, so text values spanning several lines keep them,
            // and only the whitespace around the whole document is trimmed.
            BufferedReader bf = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String str = null;
            while ((str = bf.readLine()) != null) {
                buffer.append(str).append('\n');
            }
            String tempXML = buffer.toString().trim();
            Reader strReader = new StringReader(tempXML);

            // SAXReaderUtil supplies the reader used to parse the joined text.
            SAXReader saxReader = SAXReaderUtil.getSAXReader();
            try {
                Document document = saxReader.read(strReader);
                Element ele = document.getRootElement();
                Element groupController = null;
                try {
                    // getNodes signals a hit only by throwing, so the found element has to be
                    // taken from the exception.
                    getNodes(ele);
                } catch (Exception e) {
                    if (e instanceof StopException) {
                        StopException se = (StopException) e;
                        // Any other exception, or a different message, leaves groupController null,
                        // and the method then returns an empty map.
                        if (se.getMessage().equals("had find GenericController at frist")) {
                            groupController = se.getElement();
                        }
                    }
                }
                if (groupController != null) {
                    HashMap<String, Object> result = analysisUnitTestGroup(groupController);
                    if(result!=null) {
                        if ((boolean) result.get(STATUS)) {
                            List<UnitTestGroup> unitTestGroups = (List<UnitTestGroup>) result.get("unitTestGroupList");
                            // The bean list is turned into a JSONArray, and its string form
                            // becomes the RESULT payload.
                            JSONArray jsonObjectResult = (JSONArray)JSONArray.toJSON(unitTestGroups);
                            getCaseName(jsonObjectResult.toJSONString());
                            resultData.put(STATUS,Boolean.TRUE);
                            resultData.put(RESULT,jsonObjectResult.toJSONString());
                        } else {
                            resultData.put(STATUS,Boolean.FALSE);
                            resultData.put(RESULT,result.get("msg"));
                        }
                    }
                }
            } catch (DocumentException | RuntimeException e) {
                // The parser's or the analysis's exception text is appended to the localized
                // failure message.
                resultData.put(STATUS,Boolean.FALSE);
                resultData.put(RESULT,ResManager.loadKDString("文件解析失败", "JMXForAnalysis_7", "bos-unittest")+e);
            }
        } catch (Exception e) {
            // Any other exception, a read error for example, gives status false with this fixed
            // localized message.
            resultData.put(STATUS,Boolean.FALSE);
            resultData.put(RESULT,ResManager.loadKDString("文件不存在", "JMXForAnalysis_8", "bos-unittest"));
        }
        return resultData;
    }
    private static String getNodeByName(String name, Element e, String flag) {
        // Builds an XPath for the first child tag with a matching name attribute. For example,
        // flag "stringProp" with name "Argument.value" gives stringProp[@name='Argument.value'].
        // The method returns the trimmed text, or "" when there is no match.
        Element temp = (Element) e.selectSingleNode(flag + "[@name='" + name + "']");

        if (!ObjectUtils.isEmpty(temp)) {
            return temp.getText().trim();
        }
        return "";
    }
    private static boolean checkCaseGroupNameIsNorm(String name){
        // Splits on an ASCII colon, a full-width colon or whitespace, and requires the first token
        // to equal the localized group label. For example, the label followed by ":" and any title
        // passes.
        String[] nameList = name.split(":|：|\\s+");
        return nameList.length > 0 && NAME_FOR_CHECK_CASE_GROUP.equals(nameList[0]);
    }
    private static boolean checkCaseNameIsNorm(String name){
        // Same split as for groups, but the first token must equal the localized case label.
        String[] nameList = name.split(":|：|\\s+");
        return nameList.length > 0 && NAME_FOR_CHECK_CASE.equals(nameList[0]);
    }





}
