/*
 * Checks HTTP-plan cases run through UnitTestService, along with the check applied to each step's
 * response. An HTTP case first runs preparation steps, including its app's entry case, then
 * replays its plan steps once for each data row. A case whose app has no entry case is stored as
 * failed.
 */
package kd.bos.mservice.form.unittest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mservice.form.FormServiceImpl;
import kd.bos.mservice.unittest.UnitTestService;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.service.ServiceFactory;
import kd.bos.unittest.TestData;

public class HttpCaseTest {

	@Test
	public void httpCaseReplaysItsStepsPerDataRowAfterTheAppEntryCase() throws Exception {
		TestData.reset();
		// Two data rows, Tom then Amy, so each of the plan's two steps runs twice.
		TestData.storeGreetCase(TestData.app("ut_app", "单测应用"),
				Arrays.asList(new HashMap<>(Collections.singletonMap("name", "Tom")), new HashMap<>(Collections.singletonMap("name", "Amy"))));

		JSONObject result = JSON.parseArray(ServiceFactory.getService(UnitTestService.class).testByCaseId("greet", false)).getJSONObject(0);
		assertEquals(2, result.getIntValue("status"));
		assertEquals(2, result.getIntValue("methodNumber"));
		JSONArray methods = result.getJSONArray("testCaseResults");
		// The first five entries are preparation steps, with the entry case listed twice, and all
		// five are expected to complete.
		List<String> prepared = Arrays.asList("prepare : 获取主页config", "prepare : 获取主页pageId", "prepare: 获取初始化进入应用用例信息", "prepare测试用例:进入应用", "prepare测试用例:进入应用");
		for (int i = 0; i < prepared.size(); i++) {
			assertEquals(prepared.get(i), methods.getJSONObject(i).getString("name"));
			assertTrue(methods.getJSONObject(i).getString("message"), methods.getJSONObject(i).getBooleanValue("completed"));
		}
		String[] steps = {"问候", "记录", "问候", "记录"};
		// Only the fourth step, the record step of the second row, is expected to fail. Its
		// message names Amy while the first row's record message must not, which shows that each
		// replay uses its own row.
		boolean[] passed = {true, true, true, false};
		for (int i = 0; i < steps.length; i++) {
			JSONObject step = methods.getJSONObject(prepared.size() + i);
			assertEquals(steps[i], step.getString("name"));
			assertEquals(step.getString("message"), passed[i], step.getBooleanValue("completed"));
		}
		assertTrue(methods.getJSONObject(prepared.size() + 3).getString("message").contains("已记录 Amy"));
		assertFalse(methods.getJSONObject(prepared.size() + 1).getString("message").contains("Amy"));
	}

	@Test
	public void httpCaseOfAnAppWithoutEntryCaseIsStoredAsFailed() throws Exception {
		TestData.reset();
		DynamicObject lone = TestData.newCase("lone", "无入口", TestData.app("ut_bare", "无入口应用"));
		// framechose 1 makes the case run the plan stored in jmxcontext.
		lone.set("framechose", "1");
		lone.set("jmxcontext", TestData.plan("greet.jmx"));
		TestData.save(lone);

		JSONObject result = JSON.parseArray(ServiceFactory.getService(UnitTestService.class).testByCaseId("lone", false)).getJSONObject(0);
		assertFalse(result.getBooleanValue("completed"));
		// This case gets status 1, not the status 2 of failed steps, and the stored result row
		// records the failure message.
		assertEquals(1, result.getIntValue("status"));
		assertEquals("执行失败", ORM.create().queryOne("ide_unit_test_result", null).getString("returnmsg"));
	}

	@Test
	public void stepAnsweredWithAnErrorNotificationFails() {
		TestData.reset();
		FormView bill = TestData.show("ut_test_bill");
		// Queues an error notification on the view so that the response to loadData carries it.
		bill.showErrorNotification("保存失败");
		String response = new FormServiceImpl().invokeAction(bill.getPageId(), "", "loadData", new Object[0], new ArrayList<>());
		try {
			// assertInvokeAction must throw on that response, with a message that joins a code and
			// the notification text with a comma.
			TestCase.assertInvokeAction(response);
			fail(response);
		} catch (RuntimeException e) {
			assertEquals("2,保存失败", e.getMessage());
		}
	}
}
