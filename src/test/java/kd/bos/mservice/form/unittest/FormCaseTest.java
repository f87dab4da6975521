/*
 * Runs form-type test cases through UnitTestService against a stored bill and checks the
 * per-method results. Each test resets TestData, registers an app with a bill form and one saved
 * record, and stores a case whose plug-in is FormCaseJUnitPlugIn. It then reads the first entry of
 * the JSON the service returns. The static FormCaseJUnitPlugIn.lastPageId lets the test check
 * afterwards that the view the case opened was released.
 */
package kd.bos.mservice.form.unittest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.EventObject;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mservice.unittest.UnitTestService;
import kd.bos.mvc.SessionManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.unittest.TestData;
import kd.bos.unittest.sample.FormCaseJUnitPlugIn;

public class FormCaseTest {
	private String appId;

	@Before
	public void storeFormAndBill() {
		TestData.reset();
		appId = TestData.app("ut_app", "单测应用");
		TestData.form("ut_test_bill", appId, "unit_1", "BillFormModel");
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ut_test_bill");
		bill.set("number", "B001");
		bill.set("name", "Tom");
		TestData.save(bill);
	}

	/**
	 * The type goes into cbox_type: the first test pairs 1 with the form case and 0 with the list
	 * case, and bos_list names the list form. lastPageId is cleared before the run so a value left
	 * by an earlier case cannot satisfy the check.
	 */
	private JSONObject run(String number, String object, String type) {
		DynamicObject kase = TestData.newCase(number, number, appId);
		kase.set("txt_object", object);
		kase.set("cbox_type", type);
		kase.set("txt_form_list", "bos_list");
		kase.set("txt_test_plugin", TestData.plugins(FormCaseJUnitPlugIn.class.getName()));
		TestData.save(kase);
		FormCaseJUnitPlugIn.lastPageId = null;
		return JSON.parseArray(ServiceFactory.getService(UnitTestService.class).testByCaseId(number, false)).getJSONObject(0);
	}

	/**
	 * Returns the entry for methodName, or null when that method never ran.
	 */
	private static JSONObject method(JSONObject result, String methodName) {
		JSONArray methods = result.getJSONArray("testCaseResults");
		for (int i = 0; i < methods.size(); i++) {
			if (methodName.equals(methods.getJSONObject(i).getString("methodName"))) {
				return methods.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void formAndListCasesRunOnTheLiveViewThenReleaseIt() {
		for (String[] kase : new String[][] {{"formCase", "1"}, {"listCase", "0"}}) {
			JSONObject result = run(kase[0], "ut_test_bill", kase[1]);
			// Status 0 means every method passed, and the whole JSON serves as the failure
			// message.
			assertEquals(result.toJSONString(), 0, result.getIntValue("status"));
			for (String step : new String[] {"testGetDynamicFormConfig", "testGetUIMetadata", "testLoadData", "readsLoadedData"}) {
				assertTrue(kase[0] + " " + step, method(result, step).getBooleanValue("completed"));
			}
			assertTrue(FormCaseJUnitPlugIn.lastPageId != null);
			// The page opened for the case must no longer be registered in the session once the
			// case ends.
			assertNull(SessionManager.getCurrent().getView(FormCaseJUnitPlugIn.lastPageId));
		}
	}

	/** The plug-in of ut_broken_bill: fails when the form creates its data. */
	public static class FailingLoadPlugin extends AbstractFormPlugin {
		@Override
		public void afterCreateNewData(EventObject e) {
			// Throwing here makes data loading fail, which the second test expects to stop the
			// case at testLoadData.
			throw new IllegalStateException("load failed");
		}
	}

	@Test
	public void formThatCannotOpenOrLoadFailsTheCase() {
		// A form number that does not exist fails the first step with a message carrying code=404,
		// and the case gets status 2.
		JSONObject result = run("missingCase", "no_such_form", "1");
		assertEquals(2, result.getIntValue("status"));
		JSONObject config = method(result, "testGetDynamicFormConfig");
		assertTrue(!config.getBooleanValue("completed"));
		assertTrue(config.getString("message").contains("code=404"));

		result = run("brokenCase", "ut_broken_bill", "1");
		assertFalse(result.toJSONString(), result.getBooleanValue("completed"));
		assertEquals(2, result.getIntValue("status"));
		assertFalse(method(result, "testLoadData").getBooleanValue("completed"));
		// Methods after the failed load are not run, so readsLoadedData has no entry at all.
		assertNull(method(result, "readsLoadedData"));
	}
}
