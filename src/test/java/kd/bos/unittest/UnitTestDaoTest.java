/*
 * Checks that UnitTestDao's SQL list queries, its detail lookup and its ORM queries read back the
 * same stored cases. Before each test, a fixture is built: an app ut_app, a bill form ut_bill in
 * unit_1, a published case1 of that app with one plug-in, prepare index "0" and an encoded HTTP
 * plan, and an unpublished case2 with no app. Later tests add scripts, entity rows, data sets and
 * results on top of that fixture and read them back through the DAO's static methods.
 */
package kd.bos.unittest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;

public class UnitTestDaoTest {
	private String appId;
	private Object caseId;

	@Before
	public void storeCases() {
		// reset empties the tables the DAO reads, so counts such as one published and two total
		// cases hold whatever ran before.
		TestData.reset();
		appId = TestData.app("ut_app", "单测应用");
		TestData.form("ut_bill", appId, "unit_1", "BillFormModel");
		DynamicObject published = TestData.newCase("case1", "用例一", appId);
		published.set("bizunitid", "unit_1");
		published.set("txt_object", "ut_bill");
		// Only case1 is marked released, which is why the published lists below hold exactly one
		// case.
		published.set("checkreleasetype", true);
		published.set("level", "2");
		published.set("txt_test_plugin", TestData.plugins("a.B"));
		published.set("prepareindex", "0");
		// The plan is stored URL-encoded: the space becomes "+" and the "+" becomes "%2B".
		// getTestCase must give back the original text, so both characters check the decoding.
		published.set("jmxcontext", URLEncoder.encode("[{\"name\":\"a b+c\"}]", StandardCharsets.UTF_8));
		caseId = TestData.save(published);
		// case2 has no app and no plan: it shows in the all-cases list with a null app number and
		// gives an empty context rather than null.
		TestData.save(TestData.newCase("case2", "用例二", null));
	}

	/**
	 * Gives null when no case has that number.
	 */
	private static Map<String, Object> byNumber(List<Map<String, Object>> cases, String number) {
		return cases.stream().filter(c -> number.equals(c.get("number"))).findFirst().orElse(null);
	}

	@Test
	public void storedCaseReadsTheSameThroughSqlListsAndOrm() {
		List<Map<String, Object>> published = UnitTestDao.getPublishedUnitTestCase();
		assertEquals(1, published.size());
		Map<String, Object> listed = published.get(0);
		assertEquals("用例一", listed.get("name"));
		assertEquals(appId, listed.get("appid"));
		assertEquals("unit_1", listed.get("unitid"));
		assertEquals("单测应用", listed.get("subsysname"));
		assertEquals("ut_app", listed.get("appnumber"));
		List<Map<String, Object>> all = UnitTestDao.getAllUnitTestCase();
		assertEquals(2, all.size());
		assertNull(byNumber(all, "case2").get("appnumber"));
		// App numbers go in as a comma-separated list; "other" matches nothing, so only case1 is
		// counted.
		assertEquals(1, UnitTestDao.getPublishedUnitTestCaseWithApp("ut_app,other").size());
		assertEquals(1, UnitTestDao.getAllUnitTestCaseWithApp("ut_app").size());
		assertTrue(UnitTestDao.getAllUnitTestCaseWithApp("other").isEmpty());

		Map<String, Object> detail = UnitTestDao.getTestCase("case1");
		assertEquals(caseId, detail.get("caseId"));
		assertEquals("用例一", detail.get("casename"));
		assertEquals(appId, detail.get("appid"));
		assertEquals("单测应用", detail.get("appname"));
		assertEquals("ut_bill", detail.get("formId"));
		assertEquals("[{\"name\":\"a b+c\"}]", detail.get("context"));
		assertEquals("0", detail.get("prepareindex"));
		assertEquals("", UnitTestDao.getTestCase("case2").get("context"));
		assertNull(UnitTestDao.getTestCase("missing"));

		Map<String, Object> orm = byNumber(UnitTestDao.getAllTestCaseByORM(), "case1");
		assertEquals("用例一", orm.get("fname"));
		assertEquals("单测应用", orm.get("subsystemname"));
		assertEquals("ut_bill", orm.get("ObjectNumber"));
		// The trailing comma must not add a third, empty number: exactly the two stored cases come
		// back.
		List<Map<String, Object>> byNumbers = UnitTestDao.getAllTestCaseByNumbers("case1,case2,");
		assertEquals(2, byNumbers.size());
		assertEquals("ut_app", byNumber(byNumbers, "case1").get("appnumber"));
		assertEquals(caseId, byNumber(byNumbers, "case1").get("id"));
		assertEquals("case1", UnitTestDao.getTestCasesByFormId("ut_bill").get(0).get("casenumber"));
	}

	@Test
	public void formScriptAndEntryCaseQueries() {
		// The script row's id is the text "5"; getJsPluginContext is checked with both the int 5
		// and the string "5".
		TestData.sql("insert into t_meta_pluginscript (FID, FSCRIPTCONTEXT_TAG) values ('5', 'function sort(){}')");
		TestData.sql("insert into t_meta_entitydesign (FNUMBER, FSUBSYSID) values ('ut_bill', 'sub_1')");
		TestData.sql("update t_bas_unittestdetail set FOBJECTID = 'ut_bill' where FNUMBER = 'case1'");
		assertEquals("function sort(){}", UnitTestDao.getJsPluginContext(5));
		assertEquals("function sort(){}", UnitTestDao.getJsPluginContext("5"));
		assertEquals("sub_1", UnitTestDao.getSubSysId("ut_bill"));
		@SuppressWarnings("unchecked")
		Map<String, Object> formType = (Map<String, Object>) UnitTestDao.getFormTypeInfo("ut_bill");
		assertEquals("BillFormModel", formType.get("modeltype"));
		assertEquals("ut_bill", formType.get("number"));
		assertEquals(Boolean.FALSE, formType.get("istemplate"));
		assertNull(UnitTestDao.getFormTypeInfo("nothing"));
		assertEquals(Boolean.TRUE, UnitTestDao.hasFormRegisterUnittestCase("ut_bill"));
		assertEquals(Boolean.TRUE, UnitTestDao.hasFormRegisterUnittestCaseWithPlugin("ut_bill"));
		assertEquals(Boolean.FALSE, UnitTestDao.hasFormRegisterUnittestCase("nothing"));
		// the form's first case has only a disabled plug-in, its second an enabled one
		String[] plugins = {TestData.plugins("a.B").replace("true", "false"), TestData.plugins("a.C")};
		for (int i = 0; i < plugins.length; i++) {
			DynamicObject kase = TestData.newCase("case" + (3 + i), "用例", appId);
			kase.set("txt_object", "ut_bill2");
			kase.set("txt_test_plugin", plugins[i]);
			TestData.save(kase);
		}
		assertEquals(Boolean.TRUE, UnitTestDao.hasFormRegisterUnittestCaseWithPlugin("ut_bill2"));
		assertEquals(1, UnitTestDao.getFormPlugins("ut_bill").size());

		assertEquals("case1", UnitTestDao.getPrepareEnvStartCase(appId).get("casenumber"));
		// A blank prepare index no longer counts as set: once case1's is a space, the app has no
		// start case.
		DB.update(DBRoute.basedata, "update t_bas_unittestdetail_a set FPREPAREINDEX = ? where FID = ?", new Object[] {" ", caseId});
		assertNull(UnitTestDao.getPrepareEnvStartCase(appId));
	}

	@Test
	public void dataSetValueIsInsertedThenUpdated() {
		// Both calls share the case and group and differ only in file name. The one row counted
		// afterwards holds the second name and data, so the second call updated the row the first
		// inserted. Traced: count 1, then data2.xlsx, then [2] gives "1data2.xlsx[2]".
		UnitTestDao.updateDataSetValue("case1", "grp.case", "data.xlsx", "[1]");
		UnitTestDao.updateDataSetValue("case1", "grp.case", "data2.xlsx", "[2]");
		String row = DB.query(DBRoute.basedata, "select count(*), max(FEXCELNAME), max(FDATA) from t_bas_unittesthttpdatasets", null,
				rs -> rs.next() ? rs.getInt(1) + rs.getString(2) + rs.getString(3) : null);
		assertEquals("1data2.xlsx[2]", row);
	}

	@Test
	public void resultIsStoredWithOneRowPerMethod() {
		Map<String, Object> ok = new HashMap<>();
		// 250 characters, longer than the 200 that the stored method description keeps, as checked
		// below.
		ok.put("name", "a".repeat(250));
		ok.put("methodName", "m1");
		ok.put("message", "执行成功");
		ok.put("startTime", "2026-12-16 10:00:00");
		ok.put("endTime", "2026-12-16 10:00:01");
		ok.put("consumeTime", 1000);
		ok.put("completed", true);
		Map<String, Object> failed = new HashMap<>(ok);
		failed.put("name", "second");
		// The copy differs only in name and completion. One failed method gives the header result
		// type "0" with the failure message, while each row's return is "1" or "0" from its
		// completed flag.
		failed.put("completed", false);
		Map<String, Object> result = new HashMap<>();
		result.put("startTime", "2026-12-16 10:00:00");
		result.put("fucSum", 2);
		result.put("status", 2);
		result.put("caseId", caseId);
		result.put("appid", appId);
		result.put("testCaseResults", Arrays.asList(ok, failed));
		assertTrue(UnitTestDao.saveTestCaseResult(result));

		DynamicObjectCollection stored = ORM.create().query("ide_unit_test_result", null);
		assertEquals(1, stored.size());
		DynamicObject header = stored.get(0);
		assertEquals("0", header.getString("resulttype"));
		assertEquals("有执行失败的用例，请查看详情", header.getString("returnmsg"));
		assertEquals(2, header.getInt("testnumber"));
		DynamicObjectCollection rows = header.getDynamicObjectCollection("entryentity");
		assertEquals(2, rows.size());
		assertEquals(200, rows.get(0).getString("funcdescript").length());
		assertEquals("1", rows.get(0).getString("return"));
		assertEquals("0", rows.get(1).getString("return"));
		assertEquals(1000L, rows.get(0).getLong("consume"));
		assertFalse(rows.get(1).getString("funcname").isEmpty());
	}
}
