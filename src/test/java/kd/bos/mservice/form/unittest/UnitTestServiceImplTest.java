/*
 * Checks how UnitTestServiceImpl runs stored cases, lists them, answers check-in queries and
 * computes per-app coverage. Before each test the data is reset and two cases are stored under one
 * app. caseA uses a JUnit sample plug-in and is marked released, while caseB uses a step sample
 * plug-in whose second step fails. Runs return a JSON array with one object per requested number
 * and also store result records.
 */
package kd.bos.mservice.form.unittest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mservice.unittest.UnitTestService;
import kd.bos.orm.ORM;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.unittest.TestData;

public class UnitTestServiceImplTest {
	private String appId;

	@Before
	public void storeCases() {
		TestData.reset();
		appId = TestData.app("ut_app", "单测应用");
		DynamicObject junit = TestData.newCase("caseA", "JUnit用例", appId);
		junit.set("txt_test_plugin", TestData.plugins("kd.bos.unittest.sample.SampleJUnitPlugIn"));
		junit.set("checkreleasetype", true);
		TestData.save(junit);
		DynamicObject steps = TestData.newCase("caseB", "步骤用例", appId);
		steps.set("txt_test_plugin", TestData.plugins("kd.bos.unittest.sample.SampleStepPlugIn"));
		TestData.save(steps);
	}

	/**
	 * Looks a result up by caseNumber rather than by position, returning null when none matches.
	 */
	private static JSONObject byNumber(JSONArray results, String number) {
		for (int i = 0; i < results.size(); i++) {
			if (number.equals(results.getJSONObject(i).getString("caseNumber"))) {
				return results.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void runsStoredCasesByNumberAndStoresOneResultEach() {
		UnitTestService service = ServiceFactory.getService(UnitTestService.class);
		// The unknown number still yields a result, so three numbers give three results.
		JSONArray results = JSON.parseArray(service.testByCaseId("caseA,caseB,missing", false));
		assertEquals(3, results.size());
		JSONObject passed = byNumber(results, "caseA");
		// Status 0 means all methods passed, 2 that some method failed, and 1 that the case could
		// not run.
		assertEquals(0, passed.getIntValue("status"));
		assertEquals(2, passed.getIntValue("methodNumber"));
		assertEquals(2, passed.getJSONArray("testCaseResults").size());
		assertFalse(passed.getBooleanValue("hasnoassert"));
		JSONObject partly = byNumber(results, "caseB");
		assertEquals(2, partly.getIntValue("status"));
		assertEquals("检查", partly.getJSONArray("testCaseResults").getJSONObject(0).getString("name"));
		assertFalse(partly.getJSONArray("testCaseResults").getJSONObject(1).getBooleanValue("completed"));
		JSONObject missing = results.getJSONObject(2);
		assertEquals(1, missing.getIntValue("status"));
		assertTrue(missing.getString("message").startsWith("未找到当前用例 caseNumber=(missing)"));
		List<DynamicObject> stored = ORM.create().query("ide_unit_test_result", null);
		assertEquals(3, stored.size());
		// Four detail rows across the three stored results: two for caseA, two for caseB and none
		// for the missing case.
		assertEquals(4, stored.stream().mapToInt(r -> r.getDynamicObjectCollection("entryentity").size()).sum());

		// The same service reached through dispatch by method name, with arguments following the
		// method's parameters in order.
		String inner = (String) DispatchServiceHelper.invokeBOSService("ut_app", "UnitTestService", "testByCaseIdInner", "caseA", Boolean.FALSE);
		assertEquals(2, JSON.parseArray(inner).getJSONObject(0).getJSONArray("testCaseResults").size());
		// This variant drops the method details of a case that fully passed, so caseA's list is
		// empty while caseB keeps both of its entries.
		String trimmed = (String) DispatchServiceHelper.invokeBOSService("ut_app", "UnitTestService",
				"testByCaseIdWithIgnoreSuccessDetail", "caseA,caseB,missing", false, true, 60000L);
		assertTrue(byNumber(JSON.parseArray(trimmed), "caseA").getJSONArray("testCaseResults").isEmpty());
		assertEquals(2, byNumber(JSON.parseArray(trimmed), "caseB").getJSONArray("testCaseResults").size());
		assertEquals(1, JSON.parseArray(trimmed).getJSONObject(2).getIntValue("status"));
	}

	@Test
	public void listsCasesAndAllowsCheckIn() {
		UnitTestServiceImpl service = (UnitTestServiceImpl) ServiceFactory.getService("UnitTestService");
		// Only caseA is released, so it is the only published case, and an empty app number still
		// returns it rather than filtering everything out.
		List<?> published = JSON.parseArray(service.getPublishedCaseId());
		assertEquals(1, published.size());
		assertEquals("caseA", ((JSONObject) published.get(0)).getString("number"));
		assertEquals("单测应用", ((JSONObject) published.get(0)).getString("subsysname"));
		assertEquals(1, JSON.parseArray(service.getPublishedCasdIdByApp("ut_app")).size());
		assertEquals(1, JSON.parseArray(service.getPublishedCasdIdByApp("")).size());
		// The all-case lists include the unreleased caseB, and an unknown app gives an empty list.
		assertEquals(2, JSON.parseArray(service.getAllCaseId()).size());
		assertEquals(2, JSON.parseArray(service.getAllCasdIdByApp("ut_app")).size());
		assertTrue(JSON.parseArray(service.getAllCasdIdByApp("other")).isEmpty());
		JSONObject checkIn = JSON.parseObject(service.checkInStatus("ut_bill"));
		// Code 0 with this message means check-in is allowed for ut_bill.
		assertEquals(0, checkIn.getIntValue("code"));
		assertEquals("允许签入", checkIn.getString("msg"));
	}

	@Test
	public void coverageCountsReleasedFormsPerApp() {
		String otherApp = TestData.app("other_app", "其它应用");
		TestData.form("ut_bill", appId, "unit_1", "BillFormModel");
		TestData.form("ut_bill2", appId, "unit_1", "BillFormModel");
		// Only ut_bill has plug-ins in its design data and is the object of caseA. The app
		// therefore shows 1 of its 2 forms covered overall and 1 of 1 among forms with plug-ins.
		TestData.sql("update t_meta_formdesign set FDATA = '<Plugins>p</Plugins>' where FNUMBER = 'ut_bill'");
		TestData.sql("update t_bas_unittestdetail set FOBJECT = 'ut_bill' where FNUMBER = 'caseA'");
		Map<String, Object> result = new HashMap<>();
		result.put("appid", appId);
		// The input is a JSON list of JSON strings, one per case result. Here status 2 turns the
		// app's success to false, and methodNumber 3 shows up as appCaseNumber.
		result.put("status", 2);
		result.put("methodNumber", 3);
		String ret = SerializationUtils.toJsonString(Arrays.asList(SerializationUtils.toJsonString(result)));
		String stats = ((UnitTestServiceImpl) ServiceFactory.getService("UnitTestService")).getAppStaticsByResult(ret, "");
		JSONArray apps = JSON.parseArray(stats);
		assertEquals(2, apps.size());
		for (int i = 0; i < apps.size(); i++) {
			JSONObject app = apps.getJSONObject(i);
			if (appId.equals(app.getString("appid"))) {
				assertEquals("单测应用", app.getString("appName"));
				assertEquals("false", app.getString("success"));
				assertTrue(app.getString("allCover").startsWith("1/2("));
				assertTrue(app.getString("allCoverWithPlugin").startsWith("1/1("));
				assertEquals("3", app.getString("appCaseNumber"));
			} else {
				assertEquals(otherApp, app.getString("appid"));
				// An app with no forms counts 0/0 and reports it as 100.00%.
				assertEquals("0/0(100.00%)", app.getString("allCover"));
			}
		}
	}
}
