/*
 * Replays the recorded HTTP steps of a case (its "context" JSON of groups, cases and samplers) as
 * the app's entry case is replayed: a step's ${name} values come from its data row, then from the
 * captured values ("appEnv"); batchInvokeAction.do steps go to the form service by dispatch and
 * getConfig.do steps to the form service itself; the answer is checked for errors, its regex
 * captures are kept for the next steps and its response assertions checked. A case with a data
 * source runs all its steps once per data row; each step is a test method named by its sampler.
 */
package kd.bos.unittest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.unittest.AssertController;
import kd.bos.form.unittest.ExcelDataObject;
import kd.bos.form.unittest.JMXForAnalysis;
import kd.bos.form.unittest.KDCaseMethodResult;
import kd.bos.form.unittest.UnitTestCase;
import kd.bos.form.unittest.UnitTestGroup;
import kd.bos.form.unittest.UnitTestHttpProxy;
import kd.bos.mservice.form.FormServiceImpl;
import kd.bos.mservice.form.unittest.HttpActionFrameTestCase;
import kd.bos.mservice.form.unittest.TestCase;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Steps are registered once, in initParams, under keys such as "3.Login". invoke() finds a step
 * only by that key, so callers must use the keys that sort() returns.
 */
public class UnitTestHttpActionPlugin extends UnitTestCommonPlugIn {
	private static final String APP = "app";
	/**
	 * The non-greedy group makes "${a}-${b}" yield the two names a and b instead of the single
	 * name "a}-${b".
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(.*?)\\}");

	private final HttpActionFrameTestCase frame = new HttpActionFrameTestCase();
	/**
	 * Captured values by scope, and only the APP scope is used. Regex captures of one step land
	 * here and fill the placeholders of later steps, so steps depend on running in order.
	 */
	private final Map<String, Map<String, Object>> captures = new HashMap<>();
	/**
	 * Insertion order is the registration order, which sort() reports as the step order.
	 */
	private final Map<String, UnitTestHttpProxy> stepProxies = new LinkedHashMap<>();
	/**
	 * Every step of one data-row pass maps to the same row map.
	 */
	private final Map<String, Map<String, String>> stepRows = new HashMap<>();

	public UnitTestHttpActionPlugin() {
		setPluginType(0);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void initParams(Map<String, Object> mapParam) {
		super.initParams(mapParam);
		Map<String, Object> appEnv = (Map<String, Object>) mapParam.get("appEnv");
		// A missing appEnv becomes an empty map, so fill() can look names up without a null check.
		captures.put(APP, appEnv == null ? new HashMap<>() : appEnv);
		HashMap<String, Object> parsed = JMXForAnalysis.jsonToUnitTestGroupBean((String) mapParam.get("context"));
		// A parse failure comes back as a non-list "result", and that value becomes the exception
		// message.
		if (!(parsed.get("result") instanceof List)) {
			throw new KDException(BosErrorCode.systemError, String.valueOf(parsed.get("result")));
		}
		List<ExcelDataObject> data = dataSource((String) mapParam.get("datasourcecontent"));
		for (UnitTestGroup group : (List<UnitTestGroup>) parsed.get("result")) {
			for (UnitTestCase kase : group.getUnitTestCases()) {
				// Each data row repeats all samplers of the case: 2 rows and 3 samplers register 6
				// steps.
				for (Map<String, String> row : rowsOf(data, group, kase)) {
					for (UnitTestHttpProxy proxy : kase.getUnitTestHttpProxys()) {
						String path = proxy.getInvokeMethod().getPath();
						// The last path segment decides, e.g. "/form/batchInvokeAction.do" gives
						// "batchInvokeAction.do". Samplers the frame does not handle are skipped
						// without a step.
						if (frame.isHandleActions(path.substring(path.lastIndexOf('/') + 1))) {
							// Numbering by the count registered so far keeps keys unique when the
							// same sampler repeats for another row: "1.Save" and then "4.Save".
							String function = (stepProxies.size() + 1) + "." + proxy.getName();
							stepProxies.put(function, proxy);
							stepRows.put(function, row);
						}
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static List<ExcelDataObject> dataSource(String json) {
		List<ExcelDataObject> data = new ArrayList<>();
		if (StringUtils.isNotBlank(json)) {
			for (Object objects : SerializationUtils.fromJsonString(json, Map.class).values()) {
				data.addAll(SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(objects), ExcelDataObject.class));
			}
		}
		return data;
	}

	/** The data rows of a case, or one empty row when it has none. */
	private static List<? extends Map<String, String>> rowsOf(List<ExcelDataObject> data, UnitTestGroup group, UnitTestCase kase) {
		// The first sheet that matches wins. Names match only with the localized group and case
		// prefixes, and a sheet without rows is passed over.
		for (ExcelDataObject object : data) {
			if (group.getName().equals(ResManager.loadKDString("用例分组:", "UnitTestHttpActionPlugin_0", "bos-unittest") + object.getCaseGroupName())
					&& kase.getName().equals(ResManager.loadKDString("测试用例:", "UnitTestHttpActionPlugin_1", "bos-unittest") + object.getCaseName())
					&& object.getDataList() != null && !object.getDataList().isEmpty()) {
				return object.getDataList();
			}
		}
		// A case without data still runs once, and its placeholders then resolve from the captures
		// alone.
		return Collections.singletonList(new HashMap<>());
	}

	@Override
	public Object invoke(String sMethodName, Object... args) {
		// Answers [[sampler name, step key], ...] in registration order.
		if ("sort".equals(sMethodName)) {
			List<List<Object>> steps = new ArrayList<>();
			for (Map.Entry<String, UnitTestHttpProxy> step : stepProxies.entrySet()) {
				List<Object> names = new ArrayList<>();
				names.add(step.getValue().getName());
				names.add(step.getKey());
				steps.add(names);
			}
			return steps;
		}
		// Any other name is treated as a step key from sort().
		return runStep(stepProxies.get(sMethodName), stepRows.get(sMethodName));
	}

	@SuppressWarnings("unchecked")
	private String runStep(UnitTestHttpProxy proxy, Map<String, String> row) {
		Map<String, Object> params = new HashMap<>();
		for (Map.Entry<String, Object> param : proxy.getParams().entrySet()) {
			// Every value is stringified before filling, so a null param value becomes "null".
			params.put(param.getKey(), fill(String.valueOf(param.getValue()), row));
		}
		String path = proxy.getInvokeMethod().getPath();
		String result;
		// The path suffix picks the route. batchInvokeAction.do is dispatched to FormService of
		// the given appId, or "bos" without one. Every other registered path goes to getConfig
		// with "params" parsed as a JSON map.
		if (path.endsWith("batchInvokeAction.do")) {
			String app = params.get("appId") == null ? "bos" : params.get("appId").toString();
			result = (String) DispatchServiceHelper.invokeBOSService(app, "FormService", "batchInvokeAction",
					params.get("pageId").toString(), params.get("params").toString());
		} else {
			result = new FormServiceImpl().getConfig(SerializationUtils.fromJsonString(params.get("params").toString(), Map.class));
		}
		// The answer is checked for errors before any capture, so a failed call stores nothing.
		TestCase.assertInvokeAction(result);
		if (proxy.getRegularController() != null) {
			// regularCatch stores its matches into captures under APP, and a non-null return is an
			// error text.
			String error = frame.regularCatch(result, proxy, APP, captures);
			if (error != null) {
				throw new KDException(BosErrorCode.systemError, error);
			}
		}
		if (proxy.getAssertController() != null) {
			// Assertions are checked in order, and the first failure throws AssertionError, which
			// the runner reports as FAILED rather than ERROR. Each passing one is recorded, so the
			// step counts as asserted.
			for (AssertController assertion : proxy.getAssertController()) {
				KDCaseMethodResult check = new KDCaseMethodResult();
				frame.assertCatch(result, assertion, check);
				if (check.getMessage() != null) {
					throw new AssertionError(check.getMessage());
				}
				getUnitTestResult().add(String.valueOf(assertion.getAsserion_test_strings()));
			}
		}
		return result;
	}

	private String fill(String value, Map<String, String> row) {
		Matcher matcher = PLACEHOLDER.matcher(value);
		StringBuffer filled = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			// The data row takes precedence over captures. With row {} and captures {pageId=abc},
			// "${pageId}" becomes "abc". A name found in neither, or mapped to null, is left as
			// "${pageId}".
			Object found = row.containsKey(name) ? row.get(name) : captures.get(APP).get(name);
			// quoteReplacement keeps any "$" or "\" in the value literal instead of reading it as
			// a group reference.
			matcher.appendReplacement(filled, Matcher.quoteReplacement(found == null ? matcher.group() : found.toString()));
		}
		matcher.appendTail(filled);
		return filled.toString();
	}
}
