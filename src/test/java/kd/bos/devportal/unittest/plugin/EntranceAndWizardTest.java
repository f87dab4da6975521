/*
 * Follows the two paths of the unit-test entrance form. The case image opens the case detail form
 * filled with the app and unit passed in, and closing it closes the entrance. The script label
 * opens a three-step wizard that checks the number, takes a JMX script and an Excel data source,
 * and saves an HTTP case. That case is then run through UnitTestService, and a last wizard run
 * with an over-long name shows how a failed save is reported in the wizard's return data.
 */
package kd.bos.devportal.unittest.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.mservice.unittest.UnitTestService;
import kd.bos.mvc.form.FormView;
import kd.bos.service.ServiceFactory;
import kd.bos.unittest.TestData;

public class EntranceAndWizardTest {

	private static FormView entrance(String appId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_unittest_entrance");
		// The app and unit passed here are what the opened detail form shows.
		parameter.setCustomParam("bizappid", appId);
		parameter.setCustomParam("bizunitid", "unit_1");
		return TestData.show(parameter);
	}

	/**
	 * A one-sheet workbook with a name header in the first column and two values below it,
	 * serialized to bytes for upload.
	 */
	private static byte[] workbook() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			XSSFSheet sheet = wb.createSheet("问候.问候");
			String[] cells = {"name", "Tom", "Amy"};
			for (int r = 0; r < cells.length; r++) {
				sheet.createRow(r).createCell(0).setCellValue(cells[r]);
			}
			wb.write(out);
		}
		return out.toByteArray();
	}

	private static void next(FormView wizard, String number) {
		wizard.getModel().setValue("txt_number", number);
		wizard.click("btnnext1");
	}

	@Test
	public void entranceOpensCaseFormOrWizardThatSavesARunnableHttpCase() throws Exception {
		TestData.reset();
		String appId = TestData.app("ut_app", "单测应用");
		// The stored case takes the number entry, which the wizard must refuse as already
		// existing.
		TestData.storeEntryCase(appId);

		FormView caseEntrance = entrance(appId);
		caseEntrance.click("imagecase");
		FormView detail = caseEntrance.getChild("ide_unit_test_detail");
		assertEquals(appId, detail.getModel().getValue("bizappid_id"));
		assertEquals("unit_1", detail.getModel().getValue("bizunitid"));
		detail.close();
		assertTrue(caseEntrance.isClosed());

		FormView scriptEntrance = entrance(appId);
		scriptEntrance.click("labelscript");
		FormView wizard = scriptEntrance.getChild("bos_unittest_httppagenew");
		assertTrue(wizard.isVisible("step1"));
		assertFalse(wizard.isVisible("step2") || wizard.isVisible("step3"));
		wizard.getModel().setValue("multi_txt_name", "问候");
		// Two numbers are refused in order: one with a hyphen breaks the letters, digits and
		// underscore rule, and entry already exists. The wizard stays on step 1 until greet_case.
		next(wizard, "bad-no");
		next(wizard, "entry");
		assertTrue(wizard.isVisible("step1"));
		assertTrue(wizard.getMessages().get(0).contains("编码必须由字母、数字或下划线组成"));
		assertTrue(wizard.getMessages().get(1).contains("您输入的编码已存在"));
		next(wizard, "greet_case");
		assertFalse(wizard.isVisible("step1"));
		assertTrue(wizard.isVisible("step2"));
		wizard.click("jmxloaction");
		wizard.upload(TestData.upload("greet.jmx", TestData.resource("/jmx/greet.jmx")));
		wizard.click("importdatasource");
		wizard.upload(TestData.upload("data.xlsx", workbook()));
		wizard.click("btnnext2");
		wizard.click("btnfinish");
		assertTrue(wizard.isClosed());
		assertTrue(scriptEntrance.isClosed());
		assertEquals(Boolean.TRUE, ((Map<?, ?>) scriptEntrance.getReturnData()).get("success"));

		// Runs the saved case by its number. It reports two methods: the last, named 记录, is not
		// completed, and the one before it is.
		JSONObject result = JSON.parseArray(ServiceFactory.getService(UnitTestService.class).testByCaseId("greet_case", false)).getJSONObject(0);
		JSONArray methods = result.getJSONArray("testCaseResults");
		assertEquals(2, result.getIntValue("methodNumber"));
		assertEquals("记录", methods.getJSONObject(methods.size() - 1).getString("name"));
		assertFalse(methods.getJSONObject(methods.size() - 1).getBooleanValue("completed"));
		assertTrue(methods.getJSONObject(methods.size() - 2).getBooleanValue("completed"));

		FormView failing = entrance(appId);
		failing.click("labelscript");
		wizard = failing.getChild("bos_unittest_httppagenew");
		// A 201-character name makes the save fail. The wizard returns success false with a
		// message naming the FNAME column.
		wizard.getModel().setValue("multi_txt_name", "问".repeat(201));
		next(wizard, "long_name");
		wizard.click("btnnext2");
		wizard.click("btnfinish");
		Map<?, ?> failed = (Map<?, ?>) wizard.getReturnData();
		assertEquals(Boolean.FALSE, failed.get("success"));
		assertTrue(String.valueOf(failed.get("message")), String.valueOf(failed.get("message")).contains("FNAME"));
	}
}
