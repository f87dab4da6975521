/*
 * Runs a saved HTTP test case after first preparing a live session for it.
 * executeHttpFrameWithNoEnv resets testResult from the KDCase and opens the portal home page to
 * capture two page ids. It then replays the target app's "enter application" case and finally runs
 * the case through testJunitFunction. Values captured by regex from responses are kept per app id
 * in a map and substituted into later ${name} placeholders, and createRuntimeParams passes that
 * app's map on as appEnv. Each step adds a KDCaseMethodResult to testResult and raises its
 * function count. The finally block serialises testResult and passes the captured page ids to
 * release.
 */
package kd.bos.mservice.form.unittest;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.unittest.AnalysisResponseBody;
import kd.bos.form.unittest.AssertController;
import kd.bos.form.unittest.JMXForAnalysis;
import kd.bos.form.unittest.KDCase;
import kd.bos.form.unittest.KDCaseMethodResult;
import kd.bos.form.unittest.RegularController;
import kd.bos.form.unittest.UnitTestCase;
import kd.bos.form.unittest.UnitTestGroup;
import kd.bos.form.unittest.UnitTestHttpProxy;
import kd.bos.mservice.form.FormService;
import kd.bos.mservice.form.FormServiceImpl;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.portal.PortalMainFormServiceHelper;
import kd.bos.unittest.UnitTestDao;

/**
 * @Description http用例执行控制
 */
public class HttpActionFrameTestCase extends TestCase implements ITestCase {
	private static final String PAGE_ID = "pageId";
	private static final String FORM_ID = "formId";
	private static final String PREPARE = "prepare : ";
	private static final String PARENT_PAGE_ID = "parentPageId";
	private static final String REF_NAME = "refName";

	/**
	 * Fallback store of captured values, keyed by app id and then by reference name; the helpers
	 * write here only when they are given a null map.
	 */
	private final Map<String, Map<String, Object>> prepareAppMap = new HashMap<>();
	/**
	 * Ids of the cases being run by this instance: an id is added when a run starts and removed in
	 * its finally block.
	 */
	private final ConcurrentLinkedQueue<String> runCaseIdQueue = new ConcurrentLinkedQueue<>();
	private ObjectMapper mapper = new ObjectMapper();

	private FormService formServiceImpl = new FormServiceImpl();
	/**
	 * Captures the name between "${" and "}" lazily, so "a${x}b${y}" yields "x" and then "y" on
	 * successive find calls.
	 */
	private Pattern paraPattern = Pattern.compile("(?<=\\$\\{)(.*?)(?=\\})");

	@Override
	public String execute(KDCase kcase) {
		return executeHttpFrameWithNoEnv(kcase);
	}
	
	private static final String ALL_SYS_PARA = "allSysPara";
	/**
	 * Captured values for the current run, keyed by app id plus ALL_SYS_PARA; it is replaced with
	 * a fresh map at the start of every executeHttpFrameWithNoEnv, and createRuntimeParams reads
	 * it, so the run order matters.
	 */
	private Map<String, Map<String, Object>> prepareAppMapNoStatic;
	
	/**
	 * Looks up the app's preparation case and records one result for that lookup, then parses its
	 * context into groups. For every proxy whose path ends in batchInvokeAction.do or getConfig.do
	 * it substitutes placeholders, invokes the call, stores regex captures, checks assertions and
	 * records one result. Returns false when no preparation case exists or its context does not
	 * parse; otherwise it returns true even when a step recorded a failure message.
	 */
	private boolean openPrepareAppEnv(String appId,Map<String, Map<String, Object>> prepareAppMapPara) throws Exception {
		/**
		 * 执行目标应用的初始化进入应用用例
		 */
		Map<String, Object> prepareEnvInfo = UnitTestDao.getPrepareEnvStartCase(appId);
		testResult.setFucSum(testResult.getFucSum() + 1);
		KDCaseMethodResult envCaseRet = new KDCaseMethodResult();
		envCaseRet.setHasassert(true);
		envCaseRet.setName(ResManager.loadKDString("prepare: 获取初始化进入应用用例信息", "HttpActionFrameTestCase_0", "bos-unittest",
				new Object[0]));
		envCaseRet.setMethodName(ResManager.loadKDString("prepare: 获取初始化进入应用用例信息",
				"HttpActionFrameTestCase_0", "bos-unittest", new Object[0]));
		envCaseRet.setStartTime(new Date());

		if (prepareEnvInfo == null) {
			envCaseRet.setEndTime(new Date());
			envCaseRet.setCompleted(false);
			envCaseRet.setMessage(ResManager.loadKDString("无法获取初始化进入应用信息，请添加进入应用用例", "HttpActionFrameTestCase_1",
					"bos-unittest", new Object[0]));
			testResult.addTestCaseResult(envCaseRet);
			return false;
		} else {
			// 通过prepareEnvInfo取解析context来获取UnitTestHttpProxy
			envCaseRet.setMessage(ResManager.loadKDString("执行成功\n获取初始化进入应用信息,当前初始化应用用例为:\n ",
					"HttpActionFrameTestCase_2", "bos-unittest", new Object[0]) + "=========================================\n"
					+ "casename: " + prepareEnvInfo.get("casename") + ",casenumber: "
					+ prepareEnvInfo.get("casenumber"));
			envCaseRet.setEndTime(new Date());
			envCaseRet.setCompleted(true);
			testResult.addTestCaseResult(envCaseRet);

			String context = (String) prepareEnvInfo.get("context");
			// 转换成功后得到UnitTestGroup集合
			HashMap<String, Object> para = JMXForAnalysis.jsonToUnitTestGroupBean(context);
			Object paraResult = para.get("result");
			// 如果结果正确则执行这个语句
			List<UnitTestGroup> groupList = new ArrayList<>();
			// The parser returns a map whose "result" is either the group list or an error object,
			// and the text of that error object becomes the message.
			if (paraResult instanceof List<?>) {
				groupList = (List<UnitTestGroup>) paraResult;
			} else {
				envCaseRet.setEndTime(new Date());
				envCaseRet.setCompleted(false);
				envCaseRet.setMessage(paraResult.toString());
				return false;
			}

			for (UnitTestGroup unitTestGroup : groupList) {
				// 1- case
				for (UnitTestCase unitTestCase : unitTestGroup.getUnitTestCases()) {
					// 1- List
					for (UnitTestHttpProxy unitTestHttpProxy : unitTestCase.getUnitTestHttpProxys()) {
						// 获取提取后缀名
						String path = unitTestHttpProxy.getInvokeMethod().getPath();
						// 用于判断是否是需要进行特殊处理的后缀名
						String lastItem = path.substring(path.lastIndexOf('/') + 1);
						if (isHandleActions(lastItem)) {
							testResult.setFucSum(testResult.getFucSum() + 1);
							// 1-1 封参数
							KDCaseMethodResult ret = new KDCaseMethodResult();
							ret.setHasassert(true);
							ret.setName("prepare" + unitTestCase.getName());
							ret.setMethodName("prepare" + unitTestHttpProxy.getName());
							ret.setStartTime(new Date());
							// 遍历调用方法
							Map<String, Object> param = unitTestHttpProxy.getParams();
							// Each parameter value is turned into a string, its known ${name}
							// placeholders are replaced from the app's map, and it is written back
							// under the same key. Unknown names stay in place, e.g. "${x}" with no
							// entry x remains "${x}".
							Iterator<Map.Entry<String, Object>> it = param.entrySet().iterator();
							while (it.hasNext()) {
								Map.Entry<String, Object> entry = it.next();
								String value = entry.getValue().toString();
								// 此处的value中包含的 ${} 是需要被替换掉的
								Matcher matcher = paraPattern.matcher(value);
								while (matcher.find()) {
									String findKey = matcher.group();
									// The caller's map takes priority; prepareAppMap is consulted
									// only when the caller passed null.
									if (prepareAppMapPara != null) {
										if (prepareAppMapPara.get(appId) != null && prepareAppMapPara.get(appId).containsKey(findKey)) {
											value = value.replace("${" + findKey + "}",
													prepareAppMapPara.get(appId).get(findKey).toString());
										}
									} else {
										if (prepareAppMap.get(appId) != null && prepareAppMap.get(appId).containsKey(findKey)) {
											value = value.replace("${" + findKey + "}",
													prepareAppMap.get(appId).get(findKey).toString());
										}
									}
								}
								param.put(entry.getKey(), value);
							}

							// 1-2 执行具体调用方法
							// 此处根据不同的lastItem去调用不同的方法
							String result = "";
							// The service is dispatched under the "bos" app unless the parameters
							// carry their own appId.
							String tempApp = "bos";
							if (param.get("appId") != null) {
								tempApp = param.get("appId").toString();
							}
							switch (lastItem) {
							case "batchInvokeAction.do":
								result = (String) DispatchServiceHelper.invokeBOSService(tempApp,
										"FormService", "batchInvokeAction",
										new Object[] {
												param.get(PAGE_ID).toString(),
												unitTestHttpProxy.getParams().get("params").toString() });
								break;

							case "getConfig.do":

								// getConfig parses the "params" JSON into a map and calls the
								// local FormServiceImpl instead of dispatching.
								Map<String, Object> paras = (Map<String, Object>) SerializationUtils
										.fromJsonString(param.get("params").toString(), Map.class);
								result = formServiceImpl.getConfig(paras);
								break;
							// isHandleActions admits only the two cases above, so this branch
							// would leave result as an empty string.
							default:
								break;
							}
							assertInvokeAction(result);
							String errorInfo = null;
							// 1-3 通过正则的方式获取那些需要在后续用例中使用的值
							if (unitTestHttpProxy.getRegularController() != null) {
								errorInfo = regularCatch(result, unitTestHttpProxy,  appId,  prepareAppMapPara);
							}
							// 1-3 通过断言的方式校验返回结果
							if (unitTestHttpProxy.getAssertController() != null) {
								for (AssertController assertController : unitTestHttpProxy.getAssertController()) {
									assertCatch(result, assertController, ret);
								}
							}

							// A regex error overrides any assertion message, and the plain success
							// text is used only when neither is set; the step is marked completed
							// either way.
							if (errorInfo != null) {
								ret.setMessage(errorInfo);
							}
							if (errorInfo == null && ret.getMessage() == null) {
								ret.setMessage(
										ResManager.loadKDString("执行成功\n", "HttpActionFrameTestCase_3",
												"bos-unittest", new Object[0]) + result);
							}
							ret.setEndTime(new Date());
							ret.setCompleted(true);

							testResult.addTestCaseResult(ret);
						}
					}
				}
			}
			return true;
		}
	}

	/**
	 * The suffixes accepted here must match the switch cases in openPrepareAppEnv, or a proxy
	 * would be counted as a step but never invoked.
	 */
	public boolean isHandleActions(String lastItem) {
		switch (lastItem) {
		case "batchInvokeAction.do":
		case "getConfig.do":
			return true;
		}
		return false;
	}

	/**
	 * Overwrites the step message when the response fails the controller's check, so with several
	 * controllers only the last failure is kept.
	 */
	public void assertCatch(String result, AssertController assertController, KDCaseMethodResult ret) {
		AnalysisResponseBody analyser = new AnalysisResponseBody();
		// 1- checkMatchTypeAndAnalysis 如果没有通过则返回一个错误信息
		Map<String, Object> resultMap = analyser.checkMatchTypeAndAnalysis(assertController, result);
		Object fail = resultMap.get("fail");
		if (fail != null) {
			ret.setMessage(   fail + ResManager.loadKDString("\n返回结果为:\n", "HttpActionFrameTestCase_4", "bos-unittest",
					new Object[0]) + result);
		}
	}

	/**
	 * For each controller this collapses doubled backslashes in its regex and stores the edited
	 * regex back on the controller. It then extracts from the response and saves the value under
	 * the controller's reference name in the app's map. It stops at the first exception and
	 * returns diagnostic text, so the remaining controllers are skipped; it returns null when all
	 * of them succeed.
	 */
	public String regularCatch(String result, UnitTestHttpProxy unitTestHttpProxy, String appId, Map<String, Map<String, Object>> prepareAppMapPara) {
		  AnalysisResponseBody analyser = new AnalysisResponseBody();

		for (RegularController regularController : unitTestHttpProxy.getRegularController()) {
			String regex = regularController.getRegexExtractor_regex();
			// The literal "\\\\" is two backslash characters, so a stored pattern such as (\\w+)
			// becomes (\w+).
			if (regex != null && regex.contains("\\\\")) {
				regex = regex.replace("\\\\", "\\");
			}
			regularController.setRegexExtractor_regex(regex);
			try {
				Map<String, Object> resultMap = analyser.analysisRegexExtractor(result, regularController);

				// The value is copied under the reference name so that, when the app has no map
				// yet, the whole resultMap can become that map with the value already under the
				// right key.
				resultMap.put(regularController.getRegexExtractor_refname(),
						resultMap.get(HttpActionFrameTestCase.REF_NAME));
				if(prepareAppMapPara != null) {
					Map<String, Object> map = prepareAppMapPara.get(appId);
					if(map != null) {
						map.put(regularController.getRegexExtractor_refname(), resultMap.get(HttpActionFrameTestCase.REF_NAME));
						prepareAppMapPara.put(appId,map);
					}else {
						prepareAppMapPara.put(appId, resultMap);
					}
				}else {
					/**
	        		 * 将解析结果返回的参数存入map
	        		 */

					Map<String, Object> map = prepareAppMap.get(appId);
					if(map != null) {
						map.put(regularController.getRegexExtractor_refname(), resultMap.get(HttpActionFrameTestCase.REF_NAME));
						prepareAppMap.put(appId,map);
					}else {
						prepareAppMap.put(appId, resultMap);
					}
				}


			} catch (Exception e) {
				String errorInfo = ResManager.loadKDString("很奇怪的偶发问题，把错误信息先打印出来看:",
						"HttpActionFrameTestCase_5", "bos-unittest", new Object[0])
						+ "\n" + "  result:" + "\n" + result + "\n" + "   controllerInfo:\n"
						+ "\n controllerName:" + regularController.getName() + "\n RegexExtractor_default:"
						+ regularController.getRegexExtractor_default() + "\n RegexExtractor_match_number:"
						+ regularController.getRegexExtractor_match_number() + "\n RegexExtractor_refname:"
						+ regularController.getRegexExtractor_refname() + "\n RegexExtractor_regex:"
						+ regularController.getRegexExtractor_regex() + "\n RegexExtractor_template:"
						+ regularController.getRegexExtractor_template() + "\n RegexExtractor_useHeaders:"
						+ regularController.getRegexExtractor_useHeaders() + "\n cause by" + e.getMessage();

				return errorInfo;
			}
		}
		return null;
	}

	/**
	 * Parses the loadData response as a list of maps, scans each entry's "p" list, and returns the
	 * first map whose formId is tenant_myapp, or null when there is none.
	 */
	private Map<String, String> openResolve(String jsonString) throws Exception {
		List<Map<String, Object>> list = mapper.readValue(jsonString, List.class);
		for (Map map : list) {
			List<Object> openForms = (List<Object>) map.get("p");
			for (Object object : openForms) {
				if (object instanceof Map) {
					Map<String, String> temp = (Map<String, String>) object;
					if ("tenant_myapp".equals(temp.get(HttpActionFrameTestCase.FORM_ID)))
						return temp;
				}
			}
		}
		return null;
	}

	/**
	 * Fetches the config of the old portal form, checks that the form's metadata loads, and runs
	 * loadData on its page id. It then locates the tenant_myapp entry and stores its parentPageId
	 * and pageId under ALL_SYS_PARA in the given map. Returns the tenant_myapp page id, or null
	 * when any step fails.
	 */
	private String openHomePage(Map<String, Map<String, Object>> prepareAppMapPara) {
		/**
		 * 1- 打开主页 2- 加用例标记
		 */
		Map<String, Object> homeParams = new HashMap<>();
		// 获取之前的首页
		homeParams.put(FORM_ID, PortalMainFormServiceHelper.getOldPortalForm());
		homeParams.put("billFormId", PortalMainFormServiceHelper.getOldPortalForm());
		// 增加功能测试点
		testResult.setFucSum(testResult.getFucSum() + 1);
		KDCaseMethodResult ret = new KDCaseMethodResult();
		ret.setHasassert(true);
		ret.setName(PREPARE + ResManager.loadKDString("获取主页config", "HttpActionFrameTestCase_6", "bos-unittest",
				new Object[0]));
		ret.setMethodName(PREPARE + "getHomePageConfig");
		ret.setStartTime(new Date());
		String retGetconfig = formServiceImpl.getConfig(homeParams);
		assertInvokeAction(retGetconfig);
		Map<String, Object> config = (Map<String, Object>) SerializationUtils.fromJsonString(retGetconfig, Map.class);
		if (config == null) {
			ret.setEndTime(new Date());
			ret.setMessage(ResManager.loadKDString("测试失败,读取主页Config为空！", "HttpActionFrameTestCase_7",
					"bos-unittest", new Object[0]));
			ret.setCompleted(false);
			testResult.addTestCaseResult(ret);
			return null;
		}
		ret.setEndTime(new Date());
		ret.setMessage(
				ResManager.loadKDString("执行成功\n获取主页config成功", "HttpActionFrameTestCase_8", "bos-unittest",
						new Object[0]));
		ret.setCompleted(true);
		testResult.addTestCaseResult(ret);
		// 2封上下文
		// 增加测试点
		testResult.setFucSum(testResult.getFucSum() + 1);
		KDCaseMethodResult pageRet = new KDCaseMethodResult();
		pageRet.setHasassert(true);
		pageRet.setName(PREPARE + ResManager.loadKDString("获取主页pageId", "HttpActionFrameTestCase_9",
				"bos-unittest", new Object[0]));
		pageRet.setMethodName(PREPARE + "getHomePageId");
		pageRet.setStartTime(new Date());
		String meta = metaDataService.loadFormMeta((String) config.get(FORM_ID));
		// 加载元数据
		if (StringUtils.isNotBlank(meta)) {
			// currentPageId is updated only when the form's metadata is non-blank; the loadData
			// call below depends on it.
			currentPageId = (String) config.get(HttpActionFrameTestCase.PAGE_ID);
		} else {
			pageRet.setEndTime(new Date());
			pageRet.setMessage(ResManager.loadKDString("主页获取元数据失败", "HttpActionFrameTestCase_12",
					"bos-unittest", new Object[0]));
			pageRet.setCompleted(false);
			testResult.addTestCaseResult(pageRet);
			return null;
		}
		// 获取LoadDate
		String loaddata = formServiceImpl.invokeAction(currentPageId, "", "loadData", new Object[] {},
				new ArrayList<>());
		// Any response containing "errorTitle" is treated as a failed loadData.
		if (loaddata == null || loaddata.contains("errorTitle")) {
			pageRet.setEndTime(new Date());
			pageRet.setMessage(loaddata);
			pageRet.setCompleted(false);
			testResult.addTestCaseResult(pageRet);
			return null;
		}
		// 通过loadData
		try {
			Map<String, String> para = openResolve(loaddata);
			if (para == null) {
				pageRet.setEndTime(new Date());
				pageRet.setMessage(ResManager.loadKDString("未找到tenant_myapp,首页有调整，联系管理员", "HttpActionFrameTestCase_10",
						"bos-unittest", new Object[0]));
				pageRet.setCompleted(false);
				testResult.addTestCaseResult(pageRet);
				return null;
			} else {
				Map<String, Object> sysParas = new HashMap<>();
				sysParas.put("pc_main_console_pageId", para.get(HttpActionFrameTestCase.PARENT_PAGE_ID));
				// Both ids are required: if either is missing, nothing is stored and the raw
				// loadData text becomes the failure message.
				if (para.get(HttpActionFrameTestCase.PARENT_PAGE_ID) != null && para.get(HttpActionFrameTestCase.PAGE_ID) != null) {
					sysParas.put("tenant_myapp_pageId", para.get(HttpActionFrameTestCase.PAGE_ID));
					 if(prepareAppMapPara != null) {
						 prepareAppMapPara.put(ALL_SYS_PARA, sysParas);
					 }else {
						 prepareAppMap.put(ALL_SYS_PARA, sysParas);
					 }
				} else {
					pageRet.setEndTime(new Date());
					pageRet.setMessage(loaddata);
					pageRet.setCompleted(false);
					testResult.addTestCaseResult(pageRet);
					return null;
				}
				
				pageRet.setEndTime(new Date());
				pageRet.setMessage(
						ResManager.loadKDString("执行成功\n获取主页pageId成功: pc_main_console_pageId:",
								"HttpActionFrameTestCase_11", "bos-unittest", new Object[0])
								+ para.get(HttpActionFrameTestCase.PARENT_PAGE_ID) + " tenant_myapp_pageId:"
								+ para.get(HttpActionFrameTestCase.PAGE_ID));
				pageRet.setCompleted(true);
				testResult.addTestCaseResult(pageRet);
				return para.get(HttpActionFrameTestCase.PAGE_ID);
			}
		} catch (Exception e) {
			pageRet.setEndTime(new Date());
			pageRet.setMessage(e.getMessage());
			pageRet.setCompleted(false);
			testResult.addTestCaseResult(pageRet);
			return null;
		}
	}



	/**
	 * Fills testResult from the case, prepares the home page and the app environment, and then
	 * runs the case. The result is always returned as the JSON of testResult built in the finally
	 * block.
	 */
	public String executeHttpFrameWithNoEnv(KDCase kcase) {
		testResult.setStartTime(new Date());
		testResult.setStatus(0);
		testResult.setCaseId(kcase.getId());
		testResult.setCaseNumber(kcase.getNumber());
		testResult.setCaseLevel(kcase.getLevel());
		testResult.setDeviceType(kcase.getDevicetype());
		testResult.setQueryListNumber(kcase.getQuerylistnumber());
		testResult.setName(kcase.getName());
		testResult.setCaseFrame(kcase.getFrame());
		testResult.setResponser(kcase.getResponser());
		testResult.setAppid(kcase.getAppid());
		testResult.setAppname(kcase.getAppname());

		runCaseIdQueue.add(kcase.getId());
		this.prepareAppMapNoStatic = new HashMap<>();
		
		String appInfo = "";
		Map<String,Object> map = new HashMap<>();
		String sRet;
		try {

			String appid = kcase.getAppid();
			
			boolean successOpenAppEnv = false;
			// The return value is ignored; success is detected instead by whether ALL_SYS_PARA was
			// stored.
			openHomePage(prepareAppMapNoStatic);
			// 如果home页面打开成功的话加入这个参数，不成功就直接运行
			map = prepareAppMapNoStatic.get(ALL_SYS_PARA);
			if(map != null) {
				// The same map object is shared under the app id, so ${tenant_myapp_pageId} and
				// ${pc_main_console_pageId} resolve in the app's cases, and later captures for
				// this app are added to it.
				prepareAppMapNoStatic.put(appid, map);
			}
			successOpenAppEnv = openPrepareAppEnv(appid,prepareAppMapNoStatic);
			if (successOpenAppEnv) {
				String prepareindex = kcase.getPrepareindex();
				// A preparation index of "0" ends the run as a success right after preparation,
				// without running the case body; the finally block still runs.
				if (StringUtils.isNotBlank(prepareindex) && "0".equals(prepareindex)) {
					testResult.setMessage(ResManager.loadKDString("测试成功!",
							"HttpActionFrameTestCase_13", "bos-unittest", new Object[0]));
					testResult.setCompleted(true);
					testResult.setEndTime(new Date());
					return SerializationUtils.toJsonString(testResult);
				}

				testJunitFunction(kcase);
				testResult.setMessage(ResManager.loadKDString("测试成功!",
						"HttpActionFrameTestCase_13", "bos-unittest", new Object[0]));
				testResult.setCompleted(true);
			} else {
				testResult.setMessage(ResManager.loadKDString("测试失败!", "HttpActionFrameTestCase_14",
						"bos-unittest", new Object[0]));
				testResult.setCompleted(false);
				testResult.setStatus(1);
			}

		} catch (Exception e) {

			// Only ordinary exceptions get the node information appended; both this path and the
			// Throwable path set status 1.
			testResult.setMessage(getTrace(e));
			testResult.setCompleted(false);
			testResult.setStatus(1);
			appInfo = getNodeInfo();
			testResult.setMessage(testResult.getMessage() + System.getProperty("line.separator") 
					+ appInfo);
		} catch (Throwable e) {

			testResult.setMessage(getTrace(e));
			testResult.setCompleted(false);
			testResult.setStatus(1);
		} finally {
			testResult.setEndTime(new Date());
			sRet = SerializationUtils.toJsonString(testResult);
			runCaseIdQueue.remove(kcase.getId());
			// When the home page step stored its ids, map holds the ALL_SYS_PARA entries read
			// earlier; otherwise the portal page it may have opened is released.
			if(prepareAppMapNoStatic.containsKey(ALL_SYS_PARA)) {
				release((String) map.get("tenant_myapp_pageId"));
				release((String) map.get("pc_main_console_pageId"));
			} else {
				release(currentPageId);
			}
		}
		return sRet;
	}

	/**
	 * Returns true and does nothing else.
	 */
	public synchronized static boolean releaseEnv(String appId) {
		return true;
	}

	@Override
	public HashMap<String, Object> createRuntimeParams(KDCase kcase) {
		HashMap<String, Object> runMap = new HashMap<String, Object>();
		List<Map<String, Object>> classPlugins = new ArrayList();
		Map<String, Object> mapPluginInfo = new HashMap<String, Object>();
		String context = kcase.getContext();
		
		mapPluginInfo.put("appEnv", prepareAppMapNoStatic.get(kcase.getAppid()));

		mapPluginInfo.put("type", KDCase.CasePluginType.action);
		mapPluginInfo.put("class", "kd.bos.unittest.UnitTestHttpActionPlugin");
		mapPluginInfo.put("context", context);
		mapPluginInfo.put("casename", kcase.getNumber());
		mapPluginInfo.put("datasourcecontent", kcase.getDatasourcecontent());

		classPlugins.add(mapPluginInfo);
		testResult.setMethodNumber(countMethodNumber(classPlugins));
		runMap.put("pluginInfos", classPlugins);
		runMap.put("testloaderclass", "kd.bos.unittest.runner.KDUnitTestLoader");
		return runMap;
	}
}
