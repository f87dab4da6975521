/*
 * Tests the single-case bill ide_unit_test_detail. hostData stores an app with two units, a bill
 * form linked to unit_1, two users, and an app setting that names a responser. Each test then
 * opens the bill through detail with custom params, edits fields, clicks controls, answers dialogs
 * and saves. Assertions read the view's model, its visibility and messages, and the stored cases
 * through UnitTestDao.
 */
package kd.bos.designer.unittest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.unittest.TestData;
import kd.bos.unittest.UnitTestDao;

public class UnitTestDetailPluginTest {
	private String appId;

	@Before
	public void hostData() {
		TestData.reset();
		appId = TestData.app("ut_app", "单测应用");
		TestData.unit("unit_1", "orders", appId, null);
		TestData.unit("unit_main", "MainPage", appId, null);
		TestData.form("ut_test_bill", appId, "unit_1", "BillFormModel");
		TestData.sql("insert into t_sec_user (FID, FNUMBER, FNAME) values ('u1', 'zs', '张三'), ('u2', 'ls', '李四')");
		// This setting row supplies the responser that new cases take by default; its git user
		// name is blank.
		TestData.sql("insert into t_ut_app_set (FID, FAPPID, FRESPONSER, FGITUSERNAME) values (1, ?, '王五', ' ')", appId);
	}

	private static FormView detail(Object pk, Map<String, Object> params) {
		BillShowParameter bill = new BillShowParameter();
		bill.setFormId("ide_unit_test_detail");
		bill.setPkId(pk);
		// Custom params are copied onto the show parameter, and a null pk opens a new case.
		bill.getCustomParams().putAll(params);
		return TestData.show(bill);
	}

	@Test
	public void newCaseTakesAppUnitAndObjectDefaults() {
		// Defaults may come nested under appinfo or as top-level appid and unitid, and both forms
		// set the unit.
		Map<String, Object> appinfo = new HashMap<>();
		appinfo.put("appid", appId);
		appinfo.put("unitid", "unit_1");
		IDataModel prefilled = detail(null, Collections.singletonMap("appinfo", appinfo)).getModel();
		assertEquals(appId, prefilled.getValue("bizappid_id"));
		assertEquals("unit_1", prefilled.getValue("bizunitid"));
		assertEquals("王五", prefilled.getValue("responsers"));
		Map<String, Object> top = new HashMap<>();
		top.put("appid", appId);
		top.put("unitid", "unit_1");
		assertEquals("unit_1", detail(null, top).getModel().getValue("bizunitid"));

		FormView view = detail(null, Collections.emptyMap());
		IDataModel model = view.getModel();
		// Choosing a business object fills in its app and its unit, and sets the list form to
		// bos_list.
		model.setValue("txt_object", "ut_test_bill");
		assertEquals(appId, model.getValue("bizappid_id"));
		assertEquals("unit_1", model.getValue("bizunitid"));
		assertEquals("bos_list", model.getValue("txt_form_list"));
		// A bill object offers four type items, and the list form field appears only once type 0
		// is chosen.
		assertEquals(4, ((ComboEdit) view.getControl("cbox_type")).getComboItems().size());
		assertFalse(view.isVisible("txt_form_list"));
		model.setValue("cbox_type", "0");
		assertTrue(view.isVisible("txt_form_list"));
		// framechose 1 shows the jmx file field and hides the object field.
		model.setValue("framechose", "1");
		assertTrue(view.isVisible("jmxloaction"));
		assertFalse(view.isVisible("txt_object"));
		// Clearing the app and setting it again picks unit_main as the unit.
		model.setValue("bizappid", null);
		model.setValue("bizappid", appId);
		assertEquals("unit_main", model.getValue("bizunitid"));

		TestData.form("ut_free_bill", appId, "unit_1", "BillFormModel");
		// Even with its unit link deleted, the form still offers four types, while clearing the
		// object leaves a single item.
		TestData.sql("delete from t_meta_bizunitrelform where FFORMID = 'form_ut_free_bill'");
		model.setValue("txt_object", "ut_free_bill");
		assertEquals(4, ((ComboEdit) view.getControl("cbox_type")).getComboItems().size());
		model.setValue("txt_object", null);
		assertEquals(1, ((ComboEdit) view.getControl("cbox_type")).getComboItems().size());
	}

	@Test
	public void dialogsAndUploadsFillTheCase() {
		FormView view = detail(null, Collections.emptyMap());
		IDataModel model = view.getModel();
		// Parameters entered in the dialog are stored as JSON under casepluginparam.
		view.click("txt_param");
		FormView params = view.getChild("ide_define_params");
		params.getModel().createNewEntryRow("entryentity");
		params.getModel().setValue("paramname", "k");
		params.getModel().setValue("paramvalue", "v");
		params.click("btnok");
		assertEquals("v", JSON.parseObject((String) model.getValue("txt_param")).getJSONObject("casepluginparam").getString("k"));

		// The plugin dialog refuses to open until a business object has been set.
		view.click("txt_test_plugin");
		assertTrue(view.getMessages().contains("message: 业务对象不能为空，请先填写业务对象"));
		model.setValue("txt_object", "ut_test_bill");
		view.click("txt_test_plugin");
		FormView plugins = view.getChild("ide_plugins");
		assertEquals("ut_test_bill", plugins.getFormShowParameter().getCustomParam("formId"));
		// The dialog returns its list under the key "value", and the field stores it as JSON in
		// the same shape.
		plugins.returnDataToParent(Collections.singletonMap("value", new ArrayList<>(Collections.singletonList(
				JSON.parseObject("{\"Enabled\":true,\"ClassName\":\"a.B\",\"Type\":\"0\"}")))));
		plugins.close();
		assertEquals("a.B", JSON.parseObject((String) model.getValue("txt_test_plugin")).getJSONArray("value").getJSONObject(0).getString("ClassName"));

		view.click("responsers");
		ListView users = (ListView) view.getChild("bos_list");
		// The names of the selected users are joined with a space into the responser text.
		users.getBillList().select("u1", "u2");
		users.returnSelection();
		assertEquals("张三 李四", model.getValue("responsers"));

		view.click("jmxloaction");
		// Uploading a jmx file stores its name and a URL-encoded JSON context built from the file.
		view.upload(TestData.upload("greet.jmx", TestData.resource("/jmx/greet.jmx")));
		assertEquals("greet.jmx", model.getValue("jmxloaction"));
		assertTrue(URLDecoder.decode((String) model.getValue("jmxcontext"), StandardCharsets.UTF_8).startsWith("[{\"name\":\"用例分组:问候\""));
		// Data import is refused while the case is unsaved.
		view.click("importdatasource");
		assertTrue(view.getMessages().contains("message: 未保存不能导入数据"));
		// The detail view receives the same encoded context that the field holds.
		view.click("jmxdetail");
		assertEquals(model.getValue("jmxcontext"), view.getChild("unit_httpdetailtree").getFormShowParameter().getCustomParam("context"));
	}

	@Test
	public void saveChecksAssertionsAndOffersTheListCase() {
		FormView view = detail(null, Collections.emptyMap());
		IDataModel model = view.getModel();
		model.setValue("txt_number", "formcase");
		model.setValue("multi_txt_name", "表单用例");
		model.setValue("txt_object", "ut_test_bill");
		model.setValue("txt_test_plugin", TestData.plugins("kd.bos.unittest.sample.SampleStepPlugIn"));
		// Saving a new case with release ticked is refused, and nothing is stored.
		model.setValue("checkreleasetype", true);
		view.click("btn_save");
		assertTrue(view.getMessages().contains("error: 请先保存后再进行发布！"));
		assertNull(UnitTestDao.getTestCase("formcase"));
		model.setValue("checkreleasetype", false);
		view.click("btn_save");
		// After a plain save the bill asks whether to add the list case; answering yes turns the
		// bill into formcase_list with type 0, and saving it stores a name ending in _列表 and
		// closes the view.
		Object pk = UnitTestDao.getTestCase("formcase").get("caseId");
		view.answerConfirm(MessageBoxResult.Yes);
		assertEquals("formcase_list", model.getValue("txt_number"));
		assertEquals("0", model.getValue("cbox_type"));
		view.click("btn_save");
		assertEquals("表单用例_列表", UnitTestDao.getTestCase("formcase_list").get("casename"));
		assertTrue(view.isClosed());

		// Publishing the stored case first fails and leaves nothing published.
		FormView stored = detail(pk, Collections.emptyMap());
		stored.getModel().setValue("checkreleasetype", true);
		stored.click("btn_save");
		assertTrue(stored.getMessages().get(0).startsWith("error: 保存(发布)失败！"));
		assertTrue(UnitTestDao.getPublishedUnitTestCase().isEmpty());
		// After the plugin is switched and saved, the case is reopened and published, and then it
		// is listed as published.
		stored.getModel().setValue("txt_test_plugin", TestData.plugins("kd.bos.unittest.sample.SampleJUnitPlugIn"));
		stored.getModel().setValue("checkreleasetype", false);
		stored.click("btn_save");
		stored = detail(pk, Collections.emptyMap());
		stored.getModel().setValue("checkreleasetype", true);
		stored.click("btn_save");
		assertEquals("formcase", UnitTestDao.getPublishedUnitTestCase().get(0).get("number"));
	}

	@Test
	public void newEntryCaseAsksToReplaceTheAppsEntryCase() {
		// The app already has an entry case numbered "entry".
		TestData.storeEntryCase(appId);
		FormView view = detail(null, Collections.emptyMap());
		IDataModel model = view.getModel();
		// A new entry case without a script index is refused with a message.
		model.setValue("framechose", "1");
		model.setValue("txt_number", "entry2");
		model.setValue("bizappid", appId);
		model.setValue("checkreleasetype", true);
		view.click("btn_save");
		assertTrue(view.getMessages().contains("message: 脚本设置不允许为空"));
		model.setValue("prepareindex", "0");
		// Saving entry2 keeps the old entry case until the replacement question is answered yes.
		view.click("btn_save");
		assertEquals("entry", UnitTestDao.getPrepareEnvStartCase(appId).get("casenumber"));
		view.answerConfirm(MessageBoxResult.Yes);
		assertEquals("entry2", UnitTestDao.getPrepareEnvStartCase(appId).get("casenumber"));
	}
}
