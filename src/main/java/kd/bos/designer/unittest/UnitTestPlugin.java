/*
 * Runs published unit test cases from a designer form and shows per-method results. The case entry
 * "entryentity" is filled from UnitTestDao when the form's data is created or refreshed. The test
 * buttons clear the result entry "entryresult", call UnitTestService for one or all case rows by
 * their number, and append one result row per returned test-case result. Toolbar items also open
 * the history-result list and the unit-test manager as modal forms.
 */
package kd.bos.designer.unittest;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mservice.unittest.UnitTestService;
import kd.bos.service.ServiceFactory;
import kd.bos.unittest.UnitTestDao;

public class UnitTestPlugin extends AbstractFormPlugin implements ClickListener {
	public static final String KEY_ENTRY_TESTCASE = "entryentity";
	public static final String KEY_ENTRY_TEST_RESULT = "entryresult";
	public static final String NUMBER = "number";
	public static final String SUBSYSNAME = "subsysname";
	
	private UnitTestService unitTestService;
	
	@Override
	public void initialize() {
		// Registers for the toolbar's item clicks, which itemClick then dispatches by key,
		// ignoring case.
		addItemClickListeners("toolbarap");
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btntest".equalsIgnoreCase(key)){
        	startAllUnitTest();
        }else if ("btntestselect".equalsIgnoreCase(key)){
        	startSelectedUnitTest();
        }else if ("btnreflesh".equalsIgnoreCase(key)){
        	loadPublishedUnitTest();
        }else if ("btnhistory".equalsIgnoreCase(key)){
        	getHistoryResult();
        } else if ("btnunitmanager".equalsIgnoreCase(key)){
        	ListShowParameter unittestmanager = new ListShowParameter();
        	unittestmanager.setFormId("ide_unit_test_manager");
        	unittestmanager.setBillFormId("ide_unit_test_detail");
        	unittestmanager.getOpenStyle().setShowType(ShowType.Modal);
    		this.getView().showForm(unittestmanager);
        }
	}
	
	/**
	 * Looks the service up through ServiceFactory on every call and stores it in the field, so the
	 * field holds only the latest lookup.
	 */
	public UnitTestService getUnitTestService(){
		this.unitTestService = ServiceFactory.getService(UnitTestService.class);
		return this.unitTestService;
	}
	
	private void getHistoryResult(){
		ListShowParameter parameter = new ListShowParameter();
	    parameter.setBillFormId("ide_unit_test_result");
	    parameter.setFormId("bos_list");
	    parameter.getOpenStyle().setShowType(ShowType.Modal);
	    parameter.getOpenStyle().setTargetKey("tabap");
	    this.getView().showForm(parameter);
	}
	
	/**
	 * The service returns a JSON list, and only its first element is read; each of its
	 * "testCaseResults" becomes one row. Rows are appended after the existing count: if earlier
	 * cases left 2 rows and this one returns 3, they fill rows 2 to 4. A run whose "completed"
	 * flag is false also raises an error notification showing the whole result map.
	 */
	private void doTestUnitCase(int index) {
		String testCaseNumber = (String) this.getModel().getValue(NUMBER,index);
		String result = getUnitTestService().testByCaseId(testCaseNumber, false);
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> lstMapResult = (List<Map<String, Object>>) SerializationUtils.fromJsonString(result,
				List.class);
		Map<String, Object> mapResult = lstMapResult.get(0);
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> lstCaseResult = (List<Map<String, Object>>) mapResult.get("testCaseResults");
		IDataModel model = this.getModel();
		int count = model.getEntryRowCount(KEY_ENTRY_TEST_RESULT);
		if (!lstCaseResult.isEmpty()) {
			model.batchCreateNewEntryRow(KEY_ENTRY_TEST_RESULT, lstCaseResult.size());
			int i = 0;
			for (Map<String, Object> caseResult : lstCaseResult) {
				model.setValue("fucname", mapResult.get("name"), i + count);
				model.setValue("testcase", caseResult.get("name"), i + count);
				model.setValue("function", caseResult.get("methodName"), i + count);
				model.setValue("testinfo", getMessageFromResult(caseResult.get("message")), i + count);
				model.setValue("testinfo_tag", caseResult.get("message"), i + count);
				model.setValue("usetime", caseResult.get("consumeTime") + " ms", i + count);
				i++;
			}
		}

		boolean bCompleted = (boolean) mapResult.get("completed");
		if (!bCompleted) {
			this.getView().showErrorNotification(mapResult.toString());
		}
	}
	
	/**
	 * Keeps the full message when its first line equals the localized success text. Otherwise it
	 * returns the failure label plus just that first line, and the full text stays in
	 * "testinfo_tag".
	 */
	private Object getMessageFromResult(Object result){
		String strRet = (String) result;
		Object ret = null;
		String[] s =  strRet.split("\n");
		
		if ( s.length >= 1 && !s[0].equalsIgnoreCase(ResManager.loadKDString("执行成功","UnitTestPlugin_0", "bos-unittest"))){
			//失败
			ret = ResManager.loadKDString("失敗（请点击右侧查看详情）：","UnitTestPlugin_1", "bos-unittest");
			ret = ret + s[0];
		}else {
			ret = strRet;
		}
		return ret;
	}
	
	private void startAllUnitTest(){
		// Results of earlier runs are cleared so the entry shows only this run. The cases then run
		// one after another in row order.
		this.getModel().deleteEntryData(KEY_ENTRY_TEST_RESULT);
		int iCount = this.getModel().getEntryRowCount(UnitTestPlugin.KEY_ENTRY_TESTCASE);
		if (iCount < 1){
			this.getView().showErrorNotification(ResManager.loadKDString(
					"当前没有发布的可用测试用例~", "UnitTestPlugin_2", "bos-unittest"));
			return;
		}
		for (int index = 0;index<iCount;index++)
			doTestUnitCase(index);
	}
	
	private void startSelectedUnitTest(){
		this.getModel().deleteEntryData(KEY_ENTRY_TEST_RESULT);
		// -1 means no case row is current, which is reported instead of running anything.
		int index = this.getModel().getEntryCurrentRowIndex(KEY_ENTRY_TESTCASE);
		if (index != -1)
			doTestUnitCase(index);
		else{
			this.getView().showErrorNotification(ResManager.loadKDString("请选择测试用例！","UnitTestPlugin_3", "bos-unittest"));
		}
	}
	
	private void loadPublishedUnitTest(){
		loadAllUnitTest();
	}
	/**
	 * Replaces the case entry with the DAO's cases, mapping "number", "ObjectNumber", "fname",
	 * "subsystemname" and "framechose" to columns. Creating the case count minus any rows still
	 * present gives one row per case, filled from index 0 upward.
	 */
	private void loadAllUnitTest(){
		List<Map<String, Object>> lstPublished = UnitTestDao.getAllTestCaseByORM();
		IDataModel model = this.getModel();
		model.deleteEntryData(UnitTestPlugin.KEY_ENTRY_TESTCASE);
		if (!lstPublished.isEmpty()) {
			int count = model.getEntryRowCount(UnitTestPlugin.KEY_ENTRY_TESTCASE);
			if (!lstPublished.isEmpty()) {
				model.batchCreateNewEntryRow(UnitTestPlugin.KEY_ENTRY_TESTCASE,
						lstPublished.size() - count);
				int i = 0;
				for (Map<String, Object> form : lstPublished) {
					model.setValue(NUMBER, form.get("number"), i);
					model.setValue("objectnumber", form.get("ObjectNumber"), i);
					model.setValue("testfuncname", form.get("fname"), i);
					model.setValue(SUBSYSNAME, form.get("subsystemname"), i);
					model.setValue("framechose", form.get("framechose"), i);
					i++;
				}
			}

		}
	}
	
	
	
	@Override
	public void afterCreateNewData(EventObject e) {
		loadAllUnitTest();
	}
}
