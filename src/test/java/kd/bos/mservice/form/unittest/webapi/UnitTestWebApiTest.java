/*
 * Checks three web API plug-ins of the unit-test module: concurrent case execution, group queries
 * and clearing data locks. Each plug-in is called through doCustomService with a parameter map and
 * answers with an ApiResult. Validation errors arrive in its message and the payload in its data.
 * Before each test two cases are stored under one app: caseA with author, level, release flag and
 * a JUnit plug-in, and caseB bare. caseA's id is kept for the group and tag rows.
 */
package kd.bos.mservice.form.unittest.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.mutex.impl.DataMutexImpl_Redis;
import kd.bos.unittest.TestData;

public class UnitTestWebApiTest {
	private String appId;
	private Object caseId;

	@Before
	public void storeCases() {
		TestData.reset();
		appId = TestData.app("ut_app", "单测应用");
		DynamicObject kase = TestData.newCase("caseA", "用例A", appId);
		kase.set("txt_test_plugin", TestData.plugins("kd.bos.unittest.sample.SampleJUnitPlugIn"));
		kase.set("responsers", "张三");
		kase.set("checkreleasetype", true);
		kase.set("level", "1");
		caseId = TestData.save(kase);
		TestData.save(TestData.newCase("caseB", "用例B", appId));
	}

	/**
	 * Builds a map from alternating key and value arguments, so an even number of arguments is
	 * expected.
	 */
	private static Map<String, Object> params(Object... pairs) {
		Map<String, Object> params = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			params.put((String) pairs[i], pairs[i + 1]);
		}
		return params;
	}

	@Test
	public void concurrentExecutionChecksItsInputAndRunsTheCases() throws Exception {
		UnitTestCaseConcurrentExecuteApiPlugin api = new UnitTestCaseConcurrentExecuteApiPlugin();
		// Input is checked before any job starts: an empty number list and a thread count below 2
		// are each refused with their own message.
		assertEquals("用例编码不能为空", api.doCustomService(params("caseNumbers", new ArrayList<>(), "threadNumbers", 2)).getMessage());
		assertEquals("线程数不能小于2", api.doCustomService(params("caseNumbers", new ArrayList<>(Arrays.asList("caseA")), "threadNumbers", 1)).getMessage());
		ApiResult result = TestData.callWaitingOnJob(() -> api.doCustomService(
				params("caseNumbers", new ArrayList<>(Arrays.asList("caseA", "caseB")), "threadNumbers", 80, "methodTimeout", 60000)));
		assertTrue(result.getMessage(), result.getSuccess());
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> cases = (List<Map<String, Object>>) result.getData();
		assertEquals(2, cases.size());
	}

	@Test
	public void groupsAndTheirCases() {
		// Two groups with zh_CN names, of which only g1 holds caseA, at sort 3. caseA also carries
		// one tag.
		TestData.sql("insert into t_ut_group_type (FID) values ('g1'), ('g2')");
		TestData.sql("insert into t_ut_group_type_l (FPKID, FID, FLOCALEID, FNAME) values ('l1', 'g1', 'zh_CN', '冒烟'), ('l2', 'g2', 'zh_CN', '回归')");
		TestData.sql("insert into t_ut_group_type_case (FID, FKCASEID, FSORT) values ('g1', ?, 3)", caseId);
		TestData.sql("insert into t_ut_app_tag_l (FPKID, FID, FLOCALEID, FNAME) values ('t1', 'tag1', 'zh_CN', '核心')");
		TestData.sql("insert into t_bas_unittestdetail_tag (FPKID, FID, FBASEDATAID) values ('p1', ?, 'tag1')", caseId);
		UnitTestGroupApiPlugin api = new UnitTestGroupApiPlugin();
		assertEquals(2, ((List<?>) api.doCustomService(params("method", "getAllGroup")).getData()).size());
		assertEquals("groupId不能为空", api.doCustomService(params("method", "getCasesByGroupId")).getMessage());
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> inGroup = (List<Map<String, Object>>) api.doCustomService(params("method", "getCasesByGroupId", "groupId", "g1")).getData();
		assertEquals(1, inGroup.size());
		Map<String, Object> kase = inGroup.get(0);
		assertEquals("caseA", kase.get("caseNumber"));
		assertEquals("用例A", kase.get("caseName"));
		assertEquals("张三", kase.get("caseAuthor"));
		// Values come back as strings, so the release flag reads 1 and the sort reads 3.
		assertEquals("1", kase.get("isPublished"));
		assertEquals("3", kase.get("groupSort"));
		assertEquals("单测应用", kase.get("appName"));
		assertEquals("核心", ((List<Map<String, Object>>) kase.get("caseTags")).get(0).get("tagName"));
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> all = (List<Map<String, Object>>) api.doCustomService(params("method", "getAllCasesWithGroup")).getData();
		assertEquals(2, all.size());
		for (Map<String, Object> row : all) {
			// Every stored case is listed, and a case outside any group gets an empty group name.
			assertEquals("caseA".equals(row.get("caseNumber")) ? "冒烟" : "", row.get("groupName"));
		}
		// An unknown method name is answered with a message rather than an exception.
		assertEquals("调用的method不存在", api.doCustomService(params("method", "nothing")).getMessage());
	}

	@Test
	public void clearUpReleasesEveryDataLock() {
		// A second require on the same key fails while the first still holds it, which shows the
		// lock is taken.
		assertTrue(DataMutexImpl_Redis.require("bill-1", "save"));
		assertFalse(DataMutexImpl_Redis.require("bill-1", "submit"));
		// Clearing takes no parameters and must release the lock without any action from its
		// holder.
		ApiResult result = new UnitTestClearUpMutexApiPlugin().doCustomService(new HashMap<>());
		assertEquals("清除网控成功", result.getData());
		assertFalse(DataMutexImpl_Redis.isLocked("bill-1"));
	}
}
