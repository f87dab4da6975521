/*
 * Drives the edit page of a unit-test case record. It switches the page between a case layout
 * (framechose "0") and an HTTP layout with JMX files (framechose "1"), fills app and unit from the
 * chosen business object, and opens modal dialogs whose results come back through closedCallBack.
 * Saving passes through beforeClick, which runs the case remotely to check its asserts, then
 * beforeDoOperation, which checks the script index and the app's entry case, and then
 * afterDoOperation, which can offer to register a list case through confirmCallBack. Uploaded .jmx
 * and .xlsx files are downloaded and parsed into model fields. The cbox_type codes are "0" list,
 * "1" form, "2" mobile list and "3" mobile form.
 */
package kd.bos.designer.unittest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.DirtyManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.unittest.ExcelDataObject;
import kd.bos.form.unittest.ImportExcelDataList;
import kd.bos.form.unittest.JMXForAnalysis;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.unittest.UnitTestService;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.unittest.UnitTestDao;
import kd.bos.upload.UploadOption;

/**
 * Keeps no instance state, so every decision reads the data model, the view or the show parameters
 * again when it is needed.
 */
public class UnitTestDetailPlugin extends AbstractFormPlugin implements ItemClickListener, ClickListener, UploadListener, IConfirmCallBack
{
	/**
	 * Control and property keys. The public ones also act as action ids for the dialogs opened
	 * here, and closedCallBack matches on them.
	 */
	public static final String KEY_TXT_PARAM = "txt_param";
    public static final String KEY_TXT_TEST_PLUGIN = "txt_test_plugin";
    public static final String IDE_DEFINE_PARAMS = "ide_define_params";
    public static final String IDE_PLUGINS = "ide_plugins";
    public static final String BTN_SAVE = "btn_save";
    public static final String RESPONSERS_KEY = "responsers";
    public static final String USER_KEY = "bos_user";
    private static final Log log = LogFactory.getLog(UnitTestDetailPlugin.class);
    private static final String TXT_OBJECT = "txt_object";
    private static final String BIZ_APP_ID = "bizappid";
    private static final String APP_ID = "appid";
    private static final String BIZ_UNIT_ID = "bizunitid";
    private static final String UNIT_ID = "unitid";
    private static final String FRAME_CHOSE = "framechose";
    private static final String JMX_LOCATION = "jmxloaction";
    private static final String JMX_DETAIL = "jmxdetail";
    private static final String PREPARE_INDEX = "prepareindex";
    private static final String IMPORT_DATA_SOURCE = "importdatasource";
    private static final String C_BOX_TYPE = "cbox_type";
    private static final String TXT_FORM_LIST = "txt_form_list";
    /**
     * Compared against the modeltype values stored for business objects. This type and
     * ReportFormModel are treated as having no list form.
     */
    private static final String DYNAMIC_FORM_MODEL = "DynamicFormModel";
    private static final String QUERY_LIST_NUMBER = "query_list_number";
    private static final String BUTTON_AP = "buttonap";
    private static final String DATA_SOURCE_BUTTON_AP = "datasourcebuttonap";
    private static final String TXT_NUMBER="txt_number";

	@Override
	public void afterBindData(EventObject e)
	{
		// Runs after binding, so the bound txt_object decides the combo items and the list field
		// before the layout is chosen.
		super.afterBindData(e);
		
		refreshFormListNumber();
		
		initializeFrame();
		
		initAppAndUnit();
		// Only the single "responser" control is hidden here; the responsers field filled by the
		// user picker stays on the page.
		getView().setVisible(Boolean.FALSE, new String[]{"responser"});
	}

	private void initAppAndUnit() {
		// The opener can pass appinfo. When it holds an objectid, the business object is fixed and
		// locked; otherwise only the app and unit are prefilled.
		Map<String, String> appAndUnitId = (Map<String, String>)getView().getFormShowParameter().getCustomParam("appinfo");
		if (appAndUnitId != null)
		{
			if (StringUtils.isNotBlank(appAndUnitId.get("objectid"))) {
				// Setting the object fires propertyChanged, which fills bizappid and bizunitid
				// from metadata when both are still blank.
				getModel().setValue(TXT_OBJECT, appAndUnitId.get("objectid"));
				getView().setEnable(Boolean.FALSE, new String[]{TXT_OBJECT});
			} else {
				getModel().setValue(BIZ_APP_ID, appAndUnitId.get("appid"));
				getModel().setValue(BIZ_UNIT_ID, appAndUnitId.get("unitid"));
			}
		}
	}

	/**
	 * The setValue inside getFrameChose fires propertyChanged on framechose, which applies the
	 * same layout once before this method applies it again.
	 */
	private void initializeFrame()
	{
		boolean isJunit=getFrameChose();
		if(isJunit)
		{
			showCaseFrameView();
		}
		else
		{
			showHttpFrameView();
		}
		getControl(FRAME_CHOSE);
	}
	
	/**
	 * Returns true, meaning the case layout, when there is no parent view or the parent passed no
	 * isJunitMenu param; then framechose is left unchanged and editable. Otherwise isJunitMenu
	 * true maps to "0" and false to "1", and the field is written and locked. For example,
	 * isJunitMenu "false" gives framechose "1" and a return of false, so the HTTP layout is used.
	 */
	private boolean getFrameChose()
	{
		IFormView parentView = getView().getParentView();
		if(null==parentView)
			return true;
		Map<String, Object> parentCustomParams = parentView.getFormShowParameter().getCustomParams();
		Object param = parentCustomParams.get("isJunitMenu");
		if(param == null)
			return true;
		// parseBoolean on toString accepts a Boolean or the text "true" in any case; any other
		// value counts as false.
		boolean isJunitMenu=Boolean.parseBoolean(param.toString());
		String testFrameType="1";
		if(isJunitMenu)
			testFrameType="0";
		getModel().setValue(FRAME_CHOSE, testFrameType);
		getView().setEnable(Boolean.FALSE, new String[]{FRAME_CHOSE});
		
		return isJunitMenu;
	}
	
	/**
	 * Queues a raw setEnable action for the client with the flag, the keys and an empty policy
	 * string. The layout methods here call getView().setEnable instead.
	 */
	public void setEnable(Boolean value, String... ctlKeys) {
		Map<String, Object> enableMap = new HashMap<>();
		String policy = "";
		enableMap.put("policy", policy);
		enableMap.put("enable", value);
		enableMap.put("keys", ctlKeys);
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		proxy.addAction("setEnable", enableMap);
	}
	
	/**
	 * The case layout hides the JMX and data-source fields, makes the business object optional,
	 * and makes app and unit required but read-only. Must-input is set on both the edit control
	 * and the entity property, because each carries its own flag.
	 */
	private void showCaseFrameView()
	{
		getView().setVisible(Boolean.FALSE, new String[]{JMX_LOCATION});
		getView().setVisible(Boolean.FALSE, new String[]{JMX_DETAIL});
		getView().setVisible(Boolean.FALSE, new String[]{PREPARE_INDEX});
		getView().setVisible(Boolean.FALSE, new String[]{IMPORT_DATA_SOURCE});
		
		((BasedataEdit)this.getControl(TXT_OBJECT)).setMustInput(false);
		((BasedataProp)this.getModel().getDataEntityType().getProperty(TXT_OBJECT)).setMustInput(false);
		
		getView().setEnable(Boolean.FALSE, new String[]{BIZ_APP_ID});
		((BasedataEdit)this.getControl(BIZ_APP_ID)).setMustInput(true);
		((BasedataProp)this.getModel().getDataEntityType().getProperty(BIZ_APP_ID)).setMustInput(true);
		
		getView().setEnable(Boolean.FALSE, new String[]{BIZ_UNIT_ID});
		((TextEdit)this.getControl(BIZ_UNIT_ID)).setMustInput(true);
		((TextProp)this.getModel().getDataEntityType().getProperty(BIZ_UNIT_ID)).setMustInput(true);

		getView().setVisible(Boolean.TRUE, new String[]{TXT_OBJECT});
		getView().setVisible(Boolean.TRUE, new String[]{BIZ_UNIT_ID});
		getView().setVisible(Boolean.TRUE, new String[]{KEY_TXT_TEST_PLUGIN});
		getView().setVisible(Boolean.TRUE, new String[]{C_BOX_TYPE});
		// Type "1" (form) and type "3" (mobile form) have no list form, so the list field is
		// hidden. For other types it is shown, unless the object is a DynamicFormModel.
		String type = (String)getModel().getValue(C_BOX_TYPE);
		
		// getModelType returns "" when no object is chosen, so the equals call below always has a
		// value to compare.
		String modelType = getModelType();
		if ("1".equals(type) || "3".equals(type)) {		
			getView().setVisible(Boolean.FALSE, new String[]{TXT_FORM_LIST});
		} else {
			getView().setVisible(Boolean.TRUE, new String[]{TXT_FORM_LIST});
			if (modelType.equals(DYNAMIC_FORM_MODEL)) {				
				getView().setVisible(Boolean.FALSE, new String[]{TXT_FORM_LIST});
			}
		}
		getView().setVisible(Boolean.TRUE, new String[]{KEY_TXT_PARAM});
	}

	/**
	 * The HTTP layout shows the JMX, script index and data-source fields. It keeps the app
	 * required and editable, but hides the unit, because propertyChanged fills the unit from the
	 * app's MainPage unit in this layout.
	 */
	private void showHttpFrameView()
	{
		getView().setVisible(Boolean.TRUE, new String[]{JMX_LOCATION});
		getView().setVisible(Boolean.TRUE, new String[]{JMX_DETAIL});
		getView().setVisible(Boolean.TRUE, new String[]{PREPARE_INDEX});
		getView().setVisible(Boolean.TRUE, new String[]{IMPORT_DATA_SOURCE});
		
		((BasedataEdit)this.getControl(TXT_OBJECT)).setMustInput(false);
		((BasedataProp)this.getModel().getDataEntityType().getProperty(TXT_OBJECT)).setMustInput(false);
		
		((BasedataEdit)this.getControl(BIZ_APP_ID)).setMustInput(true);
		((BasedataProp)this.getModel().getDataEntityType().getProperty(BIZ_APP_ID)).setMustInput(true);
		
		getView().setEnable(Boolean.FALSE, new String[]{BIZ_UNIT_ID});
		((TextEdit)this.getControl(BIZ_UNIT_ID)).setMustInput(true);
		((TextProp)this.getModel().getDataEntityType().getProperty(BIZ_UNIT_ID)).setMustInput(true);

		
		getView().setVisible(Boolean.FALSE, new String[]{TXT_OBJECT});
		getView().setVisible(Boolean.FALSE, new String[]{KEY_TXT_TEST_PLUGIN});
		getView().setVisible(Boolean.FALSE, new String[]{C_BOX_TYPE});
		String type = (String)getModel().getValue(C_BOX_TYPE);
		// Same type rule as in the case layout, without the check on the model type.
		if ("1".equals(type) || "3".equals(type)) {		
			getView().setVisible(Boolean.FALSE, new String[]{TXT_FORM_LIST});
		} else {
			getView().setVisible(Boolean.TRUE, new String[]{TXT_FORM_LIST});
		}
		
		getView().setVisible(Boolean.FALSE, new String[]{KEY_TXT_PARAM});
		getView().setVisible(Boolean.FALSE, new String[]{BIZ_UNIT_ID});		
	}
	
	@Override
	public void initialize()
	{
		// These text fields act as buttons, and click handles them. The two upload buttons are the
		// controls named in showUpload, so later UploadEvents arrive with their keys as source.
		this.addClickListeners(new String[] { KEY_TXT_PARAM, KEY_TXT_TEST_PLUGIN,BTN_SAVE,JMX_LOCATION,
				JMX_DETAIL,IMPORT_DATA_SOURCE,RESPONSERS_KEY});
		
		Button btn = this.getControl(BUTTON_AP);
		btn.addUploadListener(this);
		
		Button dataSourceBtn=this.getControl(DATA_SOURCE_BUTTON_AP);
		dataSourceBtn.addUploadListener(this);
	}
	
	/**
	 * Only the save button is checked. checkAssert runs only when at least one plugin is enabled;
	 * if it cancels the event, the method returns without calling super. In every other case super
	 * runs as usual.
	 */
	public void beforeClick(BeforeClickEvent evt) {
		Control source = (Control) evt.getSource();
		if (BTN_SAVE.equals(source.getKey())) {
			if(checkValidPlugins() && checkAssert(evt)) {
				return;
			}
		}
        super.beforeClick(evt);
    }
	
	/**
	 * Parses txt_test_plugin as JSON of the form {value:[{Enabled:..},..]} and returns true at the
	 * first entry with Enabled true. Blank text, or a list with no enabled entry, yields false.
	 */
	private boolean checkValidPlugins() {
		String plugins = (String) getModel().getValue(KEY_TXT_TEST_PLUGIN);
		boolean notEmptyPlugins = StringUtils.isNotBlank(plugins);
		if(notEmptyPlugins) {
			Map<String, Object> mapPlugin = SerializationUtils.fromJsonString(plugins, Map.class);
			List<Map<String, Object>> lstPlugin = (List<Map<String, Object>>) mapPlugin.get("value");
			for(Map<String, Object> map : lstPlugin) {
				boolean enabled = (boolean) map.get("Enabled");
				if(enabled) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Applies only to case-layout records (framechose "0") that are flagged with checkreleasetype.
	 * The case must already exist in storage; it is then run through the app's
	 * UnitTestService.testByCaseIdInner. A missing case, or a result with hasnoassert true, shows
	 * an error, cancels the click and returns true.
	 */
	private boolean checkAssert(BeforeClickEvent evt) {
		IDataModel model = this.getModel();
		String junitType="0";
		boolean isJunit = junitType.equals(String.valueOf(model.getValue(FRAME_CHOSE)));
		// String.valueOf(null) gives "null", which parses as false, so an unset flag means the
		// record is not being published.
		boolean isPublish = Boolean.parseBoolean(String.valueOf(model.getValue("checkreleasetype")));
		if(isJunit && isPublish) {
			String txtNumber = String.valueOf(model.getValue(TXT_NUMBER));
			Map<String, Object> map = UnitTestDao.getTestCase(txtNumber);
			if(map == null || map.isEmpty()) {
				getView().showErrorNotification(ResManager.loadKDString("请先保存后再进行发布！","UnitTestDetailPlugin_1", "bos-unittest", new Object[0]));
				evt.setCancel(true);
				return true;
			}
			// The appid of the stored case picks the app number the remote call is routed to, so
			// the test runs in that app's service.
			String appNumber = BizAppServiceHelp.getAppNumByAppId((String)map.get("appid"));
			String result = (String) DispatchServiceHelper.invokeBOSService(appNumber,
					"UnitTestService", "testByCaseIdInner", new Object[]{txtNumber, Boolean.FALSE});
			List<Map<String, Object>> lstMapResult = SerializationUtils.fromJsonString(result, List.class);
			// Only the first result entry is inspected for hasnoassert.
			Map<String, Object> mapResult = lstMapResult.get(0);
			boolean existNoAssert = (boolean)mapResult.get("hasnoassert");
			if(existNoAssert) {
				getView().showErrorNotification(ResManager.loadKDString("保存(发布)失败！单元测试存在错误或未使用断言的方法，请重新检查相关代码！","UnitTestDetailPlugin_16", "bos-unittest", new Object[0]));
				evt.setCancel(true);
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void click(EventObject evt)
	{
		// Dispatches on the key of the clicked control. The parameter and plugin keys are compared
		// without case; the other keys are compared exactly.
		Control c = (Control)evt.getSource();
		if (KEY_TXT_PARAM.equalsIgnoreCase(c.getKey()))
		{
			setDefineParams();
		}
		else if (KEY_TXT_TEST_PLUGIN.equalsIgnoreCase(c.getKey()))
		{
			setUnitTestPlugins();
		}
		else if(c.getKey().equals(JMX_LOCATION))
		{
			UploadOption uploadOption =new UploadOption();
			uploadOption.setMultiple(false);
			uploadOption.setTitle(ResManager.loadKDString("上传jmx","UnitTestDetailPlugin_0", "bos-unittest", new Object[0]));
			uploadOption.setSuffix(".jmx");
			// The second argument names the control that later appears as the source of the
			// UploadEvent, and upload() switches on it.
			getView().showUpload(uploadOption,BUTTON_AP);
		}
		else if(c.getKey().equals(JMX_DETAIL))
		{
			FormShowParameter showparameter = new FormShowParameter();
			showparameter.setFormId("unit_httpdetailtree");
			showparameter.setCustomParam("context", getModel().getValue("jmxcontext"));
			showparameter.setCustomParam("datasourcecontext", getModel().getValue("datasourcecontent"));
			// The case number is passed under both the caseNumber and the casenumber spellings.
			showparameter.setCustomParam("caseNumber", getModel().getValue(TXT_NUMBER));
			showparameter.setCustomParam("jmxLocation", getModel().getValue(JMX_LOCATION));
			showparameter.setCustomParam("casenumber", getModel().getValue(TXT_NUMBER));
			// The record's primary key is read straight from the data entity, so it is passed even
			// before the record is saved.
			Object val = getModel().getDataEntityType().getPrimaryKey().getValueFast(getModel().getDataEntity());
			showparameter.setCustomParam("pkID", val);
			
			showparameter.getOpenStyle().setShowType(ShowType.Modal);
			getView().showForm(showparameter);
		}
		else if(c.getKey().equals(IMPORT_DATA_SOURCE)) {
			// isSaved checks the primary key. A blank key means the record was never stored, and
			// the import is refused with a message.
			if (!isSaved()) {
				getView().showMessage(ResManager.loadKDString("未保存不能导入数据","UnitTestDetailPlugin_17", "bos-unittest", new Object[0]));
				return;
			}
			UploadOption uploadOption =new UploadOption();
			uploadOption.setMultiple(false);
			uploadOption.setTitle(ResManager.loadKDString("上传数据源","UnitTestDetailPlugin_2", "bos-unittest", new Object[0]));
			uploadOption.setSuffix(".xlsx");
			getView().showUpload(uploadOption,DATA_SOURCE_BUTTON_AP);
			
		}else if(RESPONSERS_KEY.equalsIgnoreCase(c.getKey())) {
			// Selected rows come back in closedCallBack under the responsers action id.
			ListShowParameter para = ShowFormHelper.createShowListForm(USER_KEY, true);
			CloseCallBack callback = new CloseCallBack(this, RESPONSERS_KEY);
			para.setCloseCallBack(callback);
			this.getView().showForm(para);
		}
	}
	
	/**
	 * Runs only after a successful save in the case layout, or when framechose is blank. It closes
	 * the view when no list case is needed: no object, no model type, a dynamic or report model,
	 * or a list case already registered. Otherwise it asks whether to register one, and
	 * confirmCallBack handles the answer under continue_register.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		if("save".equals(afterDoOperationEventArgs.getOperateKey())) {
			String frameChose = (String) getModel().getValue(FRAME_CHOSE);
			if(afterDoOperationEventArgs.getOperationResult().isSuccess() &&
					(StringUtils.isBlank(frameChose) || "0".equals(frameChose)) ) 
			{				
				String number = getObjectFormNumber();
				String modelType = null;
				if (number != null && !number.isEmpty())
					modelType = getFormModelType(number);
				if (modelType == null ||modelType.isEmpty() || isDynamicFormModel(modelType) || hasRegisterListCase(number)) {
					getView().close();
				} else {
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_register");
					getView().showConfirm(ResManager.loadKDString("当前业务对象(","UnitTestDetailPlugin_3", "bos-unittest", new Object[0])
								+ number + ResManager.loadKDString(")还没有注册列表用例，是否注册？","UnitTestDetailPlugin_4", "bos-unittest", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
				}
			}
		}
	}
	/**
	 * Handles two confirms. intoApp_callback comes from beforeDoOperation; every other id, in
	 * practice continue_register, is the offer to register a list case.
	 */
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		// The message-box source is cast to BillView, because both branches need invokeOperation
		// or close on it.
		BillView formView = (BillView)evt.getSource();
		if ("intoApp_callback".equals(evt.getCallBackId())) {
			if (evt.getResult() == MessageBoxResult.Yes) {
				String appId = (String) getModel().getValue(BIZ_APP_ID+"_id");
				// Clears the app's current entry case first, so that this record can then be
				// stored with its own index.
				changeAppEnv(appId);
				// Saves through the service rather than through the save operation, so
				// beforeDoOperation and its entry-case prompt do not run again.
				BusinessDataServiceHelper.save(getModel().getDataEntityType(), new Object[]{getModel().getDataEntity()});
				getView().showSuccessNotification(ResManager.loadKDString("保存成功","UnitTestDetailPlugin_5", "bos-unittest", new Object[0]));
				// Resets the dirty flag after this direct save, so the form is not treated as
				// changed.
				DirtyManager manager = new DirtyManager((AbstractFormDataModel) getModel());
				manager.setBizChanged(false);
			}
		} else {
			if (evt.getResult() == MessageBoxResult.Yes) {
				String number = (String)getModel().getValue(TXT_NUMBER);
				ILocaleString lName = (ILocaleString)getModel().getValue("multi_txt_name");
				// The number and name are read first. After copy, the fields are rewritten as a
				// list case, so for example UT001 becomes UT001_list, and the parameters and
				// plugins are cleared.
				formView.invokeOperation("copy");
				
				getModel().setValue(TXT_NUMBER, number + "_list");
				getModel().setValue("multi_txt_name", lName.getLocaleValue() + ResManager.loadKDString("_列表","UnitTestDetailPlugin_6", "bos-unittest", new Object[0]));
				getModel().setValue(KEY_TXT_PARAM, "");
				getModel().setValue(KEY_TXT_TEST_PLUGIN, "");
				// 0 is the list item of the type combo.
				getModel().setValue(C_BOX_TYPE, 0);
			} else {
				formView.close();
			}
		}
	}
	
	/**
	 * Looks up the app's current entry case and sets its FPREPAREINDEX to a single space. The
	 * update runs inside TX.required, and the handle is closed by try-with-resources.
	 */
	private void changeAppEnv(String appId) {
		Map<String, Object> map = UnitTestDao.getPrepareEnvStartCase(appId);
		String caseId = (String)map.get("caseId");
		Object[] saveParams = new Object[] {
				new SqlParameter("FPREPAREINDEX", java.sql.Types.VARCHAR, " "),
				new SqlParameter("fid", java.sql.Types.VARCHAR, caseId)
				};
		String sql ="update t_bas_unittestdetail_a set FPREPAREINDEX = ?  WHERE fid =?";
		try(TXHandle txHandle = TX.required()){
			DB.update(DBRoute.basedata, sql, saveParams );
		}
	}
	
	/**
	 * Applies only to save when an app is set. In the HTTP layout ("1") an empty script index
	 * cancels the save with a message. An index of "0" while another case already holds the app's
	 * entry asks for confirmation and cancels; the Yes path in confirmCallBack then saves
	 * directly.
	 */
	public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs)
	{
		Object frameChose=getModel().getValue(FRAME_CHOSE);
		AbstractOperate operate=(AbstractOperate)beforeDoOperationEventArgs.getSource();
		if ("save".equals(operate.getType()))
		{
			String appId = (String) getModel().getValue(BIZ_APP_ID+"_id");
			if (StringUtils.isNotBlank(appId)) {
				if (StringUtils.isEmpty((String)getModel().getValue(PREPARE_INDEX)) && "1".equals(frameChose) ) {
					getView().showMessage(ResManager.loadKDString("脚本设置不允许为空","UnitTestDetailPlugin_7", "bos-unittest", new Object[0]));
					beforeDoOperationEventArgs.setCancel(true);
					return;
				}
				// The value is null-checked through isNotEmpty before it is compared with "0".
				if (StringUtils.isNotEmpty((String)getModel().getValue(PREPARE_INDEX)) && "0".equals(getModel().getValue(PREPARE_INDEX))) {
					if (checkHasAppEnv(appId, (String)getModel().getValue(TXT_NUMBER))) {
						getView().showConfirm(ResManager.loadKDString("已存在进入应用，是否改变","UnitTestDetailPlugin_8", "bos-unittest", new Object[0]), MessageBoxOptions.YesNo,
								new ConfirmCallBackListener("intoApp_callback"));
						beforeDoOperationEventArgs.setCancel(true);
					}
				}
			}
		}
	}
	
	/**
	 * True only when a stored entry case exists for the app and its casenumber differs from
	 * caseNumber, so saving the same entry case again is not reported.
	 */
	private boolean checkHasAppEnv(String appId, String caseNumber) {
		Map<String, Object> map = UnitTestDao.getPrepareEnvStartCase(appId);
		if (map != null && !map.isEmpty() && !map.get("casenumber").equals(caseNumber)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Opens ide_define_params modally with the current txt_param JSON parsed into a map under
	 * "params"; the map is empty when the field is blank. The edited map returns through
	 * closedCallBack.
	 */
	private void setDefineParams()
	{
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(IDE_DEFINE_PARAMS);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		
		String sParams = (String)getModel().getValue(KEY_TXT_PARAM);
		Map<String, Object> mapParams = new HashMap<>();
		if (StringUtils.isNotBlank(sParams)) {
			mapParams = SerializationUtils.fromJsonString(sParams, Map.class);
		}
		showParameter.setCustomParam("params", mapParams);
		CloseCallBack closeCallBack = new CloseCallBack(this, IDE_DEFINE_PARAMS);
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
		
	}
	
	/**
	 * The stored plugin JSON keys become the dialog's custom params directly, so its "value" list
	 * reaches the dialog unchanged; scriptfiltertype and formId are added alongside them.
	 */
	private void setUnitTestPlugins()
	{
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(IDE_PLUGINS);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		
		String sTestPlugins = (String)getModel().getValue(KEY_TXT_TEST_PLUGIN);
		Map<String, Object> mapTestPlugins = new HashMap<>();
		if (StringUtils.isNotBlank(sTestPlugins)) {
			mapTestPlugins = SerializationUtils.fromJsonString(sTestPlugins, Map.class);
		}
		showParameter.setCustomParams(mapTestPlugins);
		showParameter.setCustomParam("scriptfiltertype", "unittest");
		CloseCallBack closeCallBack = new CloseCallBack(this, IDE_PLUGINS);
		showParameter.setCloseCallBack(closeCallBack);
		// The _id suffix reads the primary key of the base-data value. With no object chosen it is
		// null, and the dialog is not opened.
		String formId = (String) getModel().getValue(TXT_OBJECT + "_id");
		if(formId == null) {
			getView().showMessage(ResManager.loadKDString("业务对象不能为空，请先填写业务对象","UnitTestDetailPlugin_9", "bos-unittest", new Object[0]));
			return;
		}
		showParameter.setCustomParam("formId", formId);
		getView().showForm(showParameter);
	}

	/**
	 * A null return, as from a cancelled dialog, leaves the stored text as it was. For the plugins
	 * dialog, an empty value list clears the field, so checkValidPlugins then sees blank text.
	 */
	public void closedCallBack(ClosedCallBackEvent e)
	{
		if(IDE_DEFINE_PARAMS.equals(e.getActionId()))
		{
			Map<String, Object> ret = (Map<String, Object>)e.getReturnData();
			String sRet = "";
			if (ret != null)
			{
				sRet = SerializationUtils.toJsonString(ret);
				getModel().setValue(KEY_TXT_PARAM, sRet);
			}
		}
		else if (IDE_PLUGINS.equals(e.getActionId()))
		{
			Map<String, Object> ret = (Map<String, Object>)e.getReturnData();
			String sRet = "";
			if (ret != null) {
				if (((ArrayList)ret.get("value")).size() > 0) {
					sRet = SerializationUtils.toJsonString(ret);
					getModel().setValue(KEY_TXT_TEST_PLUGIN, sRet);
				} else {
					getModel().setValue(KEY_TXT_TEST_PLUGIN, "");
				}
			}
		}
		else if(RESPONSERS_KEY.equalsIgnoreCase(e.getActionId())) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
			if(rows == null || rows.isEmpty()) {
				return;
			}
			// Names are joined with spaces and the trailing space is trimmed; rows A and B give "A
			// B".
			StringBuilder responsers = new StringBuilder();
			for(ListSelectedRow row : rows) {
				responsers.append(row.getName()).append(' ');
			}
			responsers = new StringBuilder(responsers.toString().trim());
			getModel().setValue(RESPONSERS_KEY, responsers.toString());
		}
	}
	
    /**
     * Reacts to four properties: the object, the type combo, the frame choice and the app.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
		if(e.getProperty().getName().equals(TXT_OBJECT))
		{
			// Reads app, unit and modeltype from the metadata tables for the chosen object. The
			// map is empty when no row matches or the object was cleared.
			Object objectId = getModel().getValue(TXT_OBJECT+"_Id");
			Map<String, Object> mapAppInfo= objectId == null ? new HashMap<>() : getAppInfo(objectId.toString());
			// Fills app and unit only when both are blank, so values preset from appinfo or chosen
			// by the user are kept.
			if(StringUtils.isBlank(getModel().getValue(BIZ_APP_ID)) && StringUtils.isBlank(getModel().getValue(BIZ_UNIT_ID))) {				
				getModel().setValue(BIZ_APP_ID, mapAppInfo.get(APP_ID));
				getModel().setValue(BIZ_UNIT_ID, mapAppInfo.get(UNIT_ID));
			}
				
			String form = null;
			String modelType = "";
			Object object = getModel().getValue(TXT_OBJECT);
			if (object != null) {
				DynamicObject obj = (DynamicObject) object;
				form = obj.getString("number");
			}
			if (form != null && !form.isEmpty())
				modelType = getFormModelType(form);
			// The combo items use the modeltype from the metadata query, while the visibility
			// below uses the one read from bos_entityobject.
			refreshComboxCaseReleaseType((String) mapAppInfo.get("modeltype"), form);
			// The list form id comes from the cached list config; a null result leaves the current
			// value.
			String listForm = getListForm(form);
			if (listForm != null) 
				getModel().setValue(TXT_FORM_LIST, listForm);
			
			// Dynamic, report and mobile forms get no list form, and the type is forced to "1"
			// (form).
			if (isDynamicFormModel(modelType) || isMobileFormModel(modelType)) {
				getModel().setValue(TXT_FORM_LIST, "");
				getView().setVisible(Boolean.FALSE, new String[]{TXT_FORM_LIST});
				getModel().setValue(C_BOX_TYPE, "1");
			} else {
				String type = getModel().getValue(C_BOX_TYPE).toString();
				if ("1".equals(type))
					getView().setVisible(Boolean.FALSE, new String[]{TXT_FORM_LIST});
				else
					getView().setVisible(Boolean.TRUE, new String[]{TXT_FORM_LIST});
			}			
		}
		else if (e.getProperty().getName().equals(C_BOX_TYPE))				
		{
			refreshFormList();
		}
		else if(e.getProperty().getName().equals(FRAME_CHOSE))
		{
			// Only the first change row is read; "1" selects the HTTP layout, and any other value
			// selects the case layout.
			if("1".equals(e.getChangeSet()[0].getNewValue()))
			{
				showHttpFrameView();
			}else 
			{
				showCaseFrameView();
			}
		}
		else if(e.getProperty().getName().equals(BIZ_APP_ID) && getModel().getValue(FRAME_CHOSE) != null) {
			// In the HTTP layout the unit follows the app's MainPage unit, or "" when the app has
			// none.
			if("1".equals(getModel().getValue(FRAME_CHOSE))) {
				String unitId=getMainPageUnitId((String) getModel().getValue(BIZ_APP_ID+"_id"));
				getModel().setValue(BIZ_UNIT_ID, unitId);
			}
		}
	}
	
	/**
	 * Returns null for a null number or when no list config is cached for it.
	 */
	private String getListForm(String number) {
		String listForm = null;
		if (number != null) {
			FormConfig cnf = FormMetadataCache.getListFormConfig(number);
			if (cnf != null)
				listForm = cnf.getListFormId();
		}
		return listForm;
	}
	
	/**
	 * With no object chosen, only the form item is offered and modelType stays "".
	 */
	private void refreshFormListNumber() {
		String modelType = "";
		String form = null;
		Object object = getModel().getValue(TXT_OBJECT);
		if (object != null) {
			DynamicObject obj = (DynamicObject) object;
			form = obj.getString("number");
			if (form != null && !form.isEmpty())
				modelType = getFormModelType(form);
		}
		
		refreshComboxCaseReleaseType(modelType, form);
		refreshFormList();
	}
	
	/**
	 * Returns the number of the chosen object, or null when none is chosen.
	 */
	private String getObjectFormNumber() {
		String form = null;
		Object object = getModel().getValue(TXT_OBJECT);
		if (object != null) {
			DynamicObject obj = (DynamicObject) object;
			form = obj.getString("number");
		}
		return form;
	}
	
	/**
	 * Returns "" when no object is chosen or its number is empty.
	 */
	private String getModelType() {
		String modelType = "";
		String form = null;
		Object object = getModel().getValue(TXT_OBJECT);
		if (object != null) {
			DynamicObject obj = (DynamicObject) object;
			form = obj.getString("number");
			if (form != null && !form.isEmpty())
				modelType = getFormModelType(form);
		}		
		return modelType;
	}
	
	/**
	 * For type "0", a blank list or a mobile list ("mob" in the id) becomes bos_list. For type
	 * "2", a blank or non-mobile list becomes bos_moblist; for example, "2" with bos_list gives
	 * bos_moblist. Other types hide the field. Dynamic and mobile forms clear the field at the
	 * end, whatever the type.
	 */
	private void refreshFormList() {
		String type = getModel().getValue(C_BOX_TYPE).toString();
		String list = getModel().getValue(TXT_FORM_LIST).toString();
		String modelType = getModelType();
		hideQueryListTextEdit();
		if ("0".equals(type)) {
			if ("".equals(list) || list.contains("mob"))
				getModel().setValue(TXT_FORM_LIST, "bos_list");
			else
				getModel().setValue(TXT_FORM_LIST, list);
				
			getView().setVisible(Boolean.TRUE, new String[]{TXT_FORM_LIST});
			// The query-list number field is shown only for a list case of a QueryListModel
			// object; hideQueryListTextEdit above hides it in every other case.
			if ("QueryListModel".equals(modelType))
				showQueryListTextEdit();
		} else if ("2".equals(type)) {
			if ("".equals(list) || !list.contains("mob"))
				getModel().setValue(TXT_FORM_LIST, "bos_moblist");
			else
				getModel().setValue(TXT_FORM_LIST, list);
				
			getView().setVisible(Boolean.TRUE, new String[]{TXT_FORM_LIST});
		} else {
			getView().setVisible(Boolean.FALSE, new String[]{TXT_FORM_LIST});
		}
		
		if (modelType == null)
			return;
		
		if (isDynamicFormModel(modelType) || isMobileFormModel(modelType)) {
			getModel().setValue(TXT_FORM_LIST, "");
			getView().setVisible(Boolean.FALSE, new String[]{TXT_FORM_LIST});
		}
	}
	
	private void hideQueryListTextEdit() {
		getView().setVisible(Boolean.FALSE, new String[]{QUERY_LIST_NUMBER});
	}
	
	private void showQueryListTextEdit() {
		getView().setVisible(Boolean.TRUE, new String[]{QUERY_LIST_NUMBER});
	}
		
	/**
	 * True for DynamicFormModel and ReportFormModel. modelType must not be null.
	 */
	private boolean isDynamicFormModel(String modelType) {
		if (modelType.equals(DYNAMIC_FORM_MODEL) || "ReportFormModel".equals(modelType))
			return true;
		return false;
	}
	
	private boolean isMobileFormModel(String modelType) {
		if ("MobileFormModel".equals(modelType))
			return true;
		return false;
	}
	
	/**
	 * Rebuilds the type combo from the model type. No object gives only form ("1").
	 * DynamicFormModel gives form and list. Report and mobile models give only form.
	 * QueryListModel gives only list. Any other model gives list, form, mobile list ("2") and
	 * mobile form ("3").
	 */
	private void refreshComboxCaseReleaseType(String modelType, String form) {
		ComboEdit cbx = (ComboEdit)this.getView().getControl(C_BOX_TYPE);
		List<ComboItem> items = new ArrayList(10);
		ComboItem formItem = new ComboItem(new LocaleString(ResManager.loadKDString("表单","UnitTestDetailPlugin_10", "bos-unittest", new Object[0])), "1");
		if (form == null || form.isEmpty()) {
			items.add(formItem);
		} else {
			ComboItem listItem = new ComboItem(new LocaleString(ResManager.loadKDString("列表","UnitTestDetailPlugin_11", "bos-unittest", new Object[0])), "0");
			if (DYNAMIC_FORM_MODEL.equals(modelType)) {
				items.add(formItem);
				items.add(listItem);
			} else if ("ReportFormModel".equals(modelType) || isMobileFormModel(modelType)) {
				items.add(formItem);
			} else if ("QueryListModel".equals(modelType)) {
				items.add(listItem);
			} else {
				items.add(listItem);
				items.add(formItem);
				items.add(new ComboItem(new LocaleString(ResManager.loadKDString("移动列表","UnitTestDetailPlugin_12", "bos-unittest", new Object[0])), "2"));
				items.add(new ComboItem(new LocaleString(ResManager.loadKDString("移动表单","UnitTestDetailPlugin_13", "bos-unittest", new Object[0])), "3"));
			}
		}
		cbx.setComboItems(items);
	}
	
    /**
     * Reads the modeltype column of the bos_entityobject row whose number matches.
     */
    private String getFormModelType(String formId) {
    	ORM orm = ORM.create();
    	String selectFields = "id,modeltype";
    	QFilter q1 = new QFilter("number", "=", formId);
		QFilter[] filters = new QFilter[] { q1};
    	
    	DynamicObject ds = orm.queryOne("bos_entityobject", selectFields, filters);
    	String modelType = ds.getString("modeltype");
    	return modelType;
    }

	/**
	 * True when any stored case already exists for this object with type "0" (list).
	 */
	private boolean hasRegisterListCase(String formid) {
    	ORM orm = ORM.create();
    	String selectFields = "id";
    	QFilter q1 = new QFilter(TXT_OBJECT, "=", formid);
    	QFilter q2 = new QFilter(C_BOX_TYPE, "=", "0");
		QFilter[] filters = new QFilter[] { q1, q2};
    	
    	DynamicObject ds = orm.queryOne("ide_unit_test_detail", selectFields, filters);
    	if (ds == null) {
    		return false;
    	}
    	return true;
	}
	
	/**
	 * Inserts the current data entity directly through the ORM, outside the save operation.
	 */
	private void autoCreateListCase() {
		ORM orm = ORM.create();
		
		DynamicObject dy = getModel().getDataEntity();
		orm.insert(dy);
	}
	
	/**
	 * Joins the form-to-unit relation with form design and maps the first row's columns to appid,
	 * unitid and modeltype. Any failure is rethrown as a KDException that carries the message and
	 * the SQL.
	 */
	private Map<String, Object> getAppInfo(String number)
	{	
		SqlParameter[] params = new SqlParameter[1];
		 params[0] =new SqlParameter(":FNUMBER",
				 java.sql.Types.VARCHAR, number);

		String sql = "select a.fbizappid,fbizunitid,b.fmodeltype from t_meta_bizunitrelform a "
				+ "LEFT JOIN t_meta_formdesign b on a.fformid = b.fid where b.fnumber = ?";
		try{
		
		return DB.query(DBRoute.meta, sql,params,
				new ResultSetHandler<Map<String, Object>>() {
					public Map<String, Object> handle(ResultSet rs) throws SQLException {
						Map<String, Object> map = new HashMap<>();
						if (rs.next()) {
							map.put(APP_ID, rs.getObject(1));
							map.put(UNIT_ID, rs.getObject(2));
							map.put("modeltype", rs.getObject(3));
						}
						return map;
					}
				});
		}
		catch(Exception e)
		{
			String msg = String.format("error:%s;  sql:%s", new Object[] { e.getMessage(), sql });
			throw new KDException(e,BosErrorCode.sQL, new Object[] { msg });
		}
	}
	
	/**
	 * Returns the FID of the app's unit numbered MainPage, or "" when there is none. Failures are
	 * wrapped like those in getAppInfo.
	 */
	private String getMainPageUnitId(String appId)
	{
		SqlParameter[] params = new SqlParameter[1];
		 params[0] =new SqlParameter(":FBIZAPPID",
				 java.sql.Types.VARCHAR, appId);
		String sql="select FID from t_meta_bizunit where FNUMBER='MainPage' and FBIZAPPID=?";
		try{		
		return DB.query(DBRoute.meta, sql,params,
				new ResultSetHandler<String>() {
					public String handle(ResultSet rs) throws SQLException {
						if (rs.next()) {
							return rs.getString(1);
						}
						return "";
					}
				});
		}
		catch(Exception e)
		{
			String msg = String.format("error:%s;  sql:%s", new Object[] { e.getMessage(), sql });
			throw new KDException(e,BosErrorCode.sQL, new Object[] { msg });
		}
		
	}
	
	/**
	 * The source key picks the parser. Only the first uploaded file is used, and it is downloaded
	 * from the attachment service into memory.
	 */
	public void upload(UploadEvent evt)
	{
		FileService fileService =FileServiceFactory.getAttachmentFileService();
		if(((Control)evt.getSource()).getKey().equals(BUTTON_AP))
		{
			Map<String, String> map=((Map<String,String>)evt.getUrls()[0]);
			String url = map.get("url");
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			if(StringUtils.isEmpty(url))
			{
				getView().showMessage(ResManager.loadKDString("上传文件失败,请重新上传","UnitTestDetailPlugin_14", "bos-unittest", new Object[0]));
				return;
			}
			fileService.download(url, outStream, "httpclient");
			ByteArrayInputStream input = new ByteArrayInputStream(outStream.toByteArray());
			
			HashMap<String,Object> resultMap = JMXForAnalysis.analysisJMXFile(input);
			// An empty map means nothing was parsed. Otherwise status says whether result holds
			// the parsed content or an error text to show.
			if(resultMap.isEmpty())
			{
				getView().showMessage(ResManager.loadKDString("解析为空,请确认:\r\n1.该文件为空\r\n2.该文件格式是否正确","UnitTestDetailPlugin_15", "bos-unittest", new Object[0]));
			}
			else if((Boolean)resultMap.get("status"))
			{
				String context=resultMap.get("result").toString();
				String encodedContext = "";
				try {
					// The content is URL-encoded before it is stored in jmxcontext. UTF-8 is
					// always supported in Java, so the catch only logs.
					encodedContext = URLEncoder.encode(context,"UTF-8");
					getModel().setValue("jmxcontext", encodedContext);
				} catch (UnsupportedEncodingException e) {
					log.info(e.getMessage());
				}
				
				getModel().setValue(JMX_LOCATION, map.get("name"));
				
			}
			else
			{
				getView().showMessage((String)resultMap.get("result"));
			}
		}
		else if(((Control)evt.getSource()).getKey().equals(DATA_SOURCE_BUTTON_AP))
		{
			// The file name is stored before parsing. The parsed lists of ExcelDataObject are
			// serialised to JSON in datasourcecontent, which the detail dialog receives from
			// click.
			Map<String, String> map=((Map<String,String>)evt.getUrls()[0]);
			String url = map.get("url");
			getModel().setValue(IMPORT_DATA_SOURCE, map.get("name"));
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			fileService.download(url, outStream, "httpclient");
			ByteArrayInputStream input = new ByteArrayInputStream(outStream.toByteArray());
			ImportExcelDataList excelResolver=ImportExcelDataList.getImportExcelDataListSingleInstance();
			Map<String,List<ExcelDataObject>> resultMap=excelResolver.analsisExcelData(input,map.get("name"));
			getModel().setValue("datasourcecontent",SerializationUtils.toJsonString(resultMap));
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		String appid=(String)this.getView().getFormShowParameter().getCustomParam("appid");
		String appunitid=(String)this.getView().getFormShowParameter().getCustomParam("unitid");
		
		getModel().setValue(BIZ_APP_ID,appid);
		getModel().setValue(BIZ_UNIT_ID,appunitid);
		getView().setVisible(Boolean.FALSE, new String[]{"responser"});
		// The default responsers come from the app settings only when the field is blank and the
		// opener passed appinfo.
		if(StringUtils.isBlank(getModel().getValue(RESPONSERS_KEY))) {
			Map<String, String> appAndUnitId = (Map<String, String>)getView().getFormShowParameter().getCustomParam("appinfo");
			if (appAndUnitId != null)
			{
				String responsers = UnitTestWorkHelper.getAppSetResponser(appAndUnitId.get("appid"));
				getModel().setValue(RESPONSERS_KEY, responsers);
			}
		}
	}
	
	/**
	 * Looks up the local UnitTestService. checkAssert instead dispatches to the case's own app
	 * through DispatchServiceHelper.
	 */
	public UnitTestService getUnitTestService()
	{
		return ServiceFactory.getService(UnitTestService.class);
	}
	
	/**
	 * 判断是否已经保存
	 * @return
	 */
	private boolean isSaved() {
		// The primary key is cast to String, and a blank key means the record has not been saved
		// yet.
		Object val = getModel().getDataEntityType().getPrimaryKey().getValueFast(getModel().getDataEntity());
		String pkId = (String)val;
		if (StringUtils.isBlank(pkId)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Turns off the unsaved-change prompt and always tells the parent that no refresh is needed.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		Map<String, String> returnData = new HashMap<>();
		returnData.put("isNeedRefresh", "false");
		e.setCheckDataChange (false);
		this.getView().returnDataToParent(returnData);
	}
}
