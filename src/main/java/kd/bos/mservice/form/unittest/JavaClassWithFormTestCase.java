/*
 * Runs a unit-test case that needs a live form. execute builds form-opening parameters from the
 * case's operation type and the model type stored for its form, and merges in any start parameters
 * from the case's JSON param. It then opens the form through testGetDynamicFormConfig and runs
 * testGetUIMetadata, testLoadData and testJunitFunction in that order, each step gated on the one
 * before. Results build up in the shared testResult and are returned as JSON. Every exit, the
 * early returns included, passes through the finally block that releases currentPageId.
 */
package kd.bos.mservice.form.unittest;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.unittest.KDCase;
import kd.bos.form.unittest.KDCaseMethodResult;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileBillFormAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class JavaClassWithFormTestCase extends TestCase implements ITestCase {

	private static final String FORM_ID = "formId";

	@Override
	public String execute(KDCase kcase) {
		String appInfo = "";
		// 1.创建结果集，并设置初值
		testResult.setStartTime(new Date());
		testResult.setStatus(0);
		testResult.setCaseId(kcase.getId());
		testResult.setCaseNumber(kcase.getNumber());
		testResult.setCaseLevel(kcase.getLevel());
		testResult.setDeviceType(kcase.getDevicetype());
		testResult.setQueryListNumber(kcase.getQuerylistnumber());
		testResult.setName(kcase.getName());
		testResult.setCaseFrame(kcase.getFrame());
		testResult.setResponser(kcase.getResponser());
		testResult.setAppid(kcase.getAppid());
		testResult.setAppname(kcase.getAppname());
		testResult.setObjectTypeId(kcase.getFobject());

		String sRet = null;
		try {
			Map<String, Object> formParams = new HashMap<String, Object>();
			KDCase.OpType type = kcase.getOpType();
			String formId = kcase.getFobject();
			String modelType = "";
			// The model type is looked up only for a non-empty form number. Otherwise it stays
			// empty, and a list case falls to the final else branch.
			if (formId != null && !formId.isEmpty()) {
				modelType = getFormModelType(formId);
			}
			if (type == KDCase.OpType.form) {
				formParams.put(FORM_ID, formId);
			} else if (type == KDCase.OpType.list) {
				// List cases choose their parameters by model type. A dynamic form opens itself. A
				// query list uses querylistnumber as billFormId and listform as the form. Any
				// other type, an empty or unknown one included, uses the case's form number as
				// billFormId.
				if ("DynamicFormModel".equals(modelType)) {
					formParams.put("type", "list");
					formParams.put(FORM_ID, kcase.getFobject());
				} else if ("QueryListModel".equals(modelType)) {
					formParams.put("type", "list");
					formParams.put("billFormId", kcase.getQuerylistnumber());
					formParams.put(FORM_ID, kcase.getListform());
				} else {
					formParams.put("type", "list");
					formParams.put("billFormId", kcase.getFobject());
					formParams.put(FORM_ID, kcase.getListform());
				}
			} else if (type == KDCase.OpType.mobilelist) {
				formParams.put("type", "mobilelist");
				formParams.put("billFormId", kcase.getFobject());
				formParams.put(FORM_ID, kcase.getListform());
			} else if (type == KDCase.OpType.mobile) {// 手机单据单测
				// The mobile form id is reached through the design metadata. Its first item must
				// be a BillFormAp, and the first item of that BillFormAp's mobile metadata must be
				// a MobileBillFormAp. That item's key becomes formId, while the PC number is
				// passed as number. A missing record or a different first item throws, and the
				// catch below reports it.
				String number = kcase.getFobject();
				MetadataReader reader = new MetadataReader();
				String id = reader.loadIdByNumber(number, MetaCategory.Form);
				FormMetadata designmeta = (FormMetadata) reader.readMeta(id, MetaCategory.Form);
				List<?> items = designmeta.getItems();
				BillFormAp billFormAp = (BillFormAp) items.get(0);
				FormMetadata mobMeta = billFormAp.getMobMeta();
				List<?> mobItems = mobMeta.getItems();
				MobileBillFormAp mobileBillFormAp = (MobileBillFormAp) mobItems.get(0);
				String mobNumber = mobileBillFormAp.getKey();
				formParams.put(FORM_ID, mobNumber);
				formParams.put("clienttype", "mobile");
				formParams.put("number", number);
			}
			// The case param is a JSON string. Its caseformparam.caseformparamstart map is merged
			// in last, so its keys override those set above; for example, a start map holding
			// formId replaces the computed form id.
			String param = kcase.getParam();
			if (StringUtils.isNotBlank(param)) {
				Map<String, Object> mapParam = SerializationUtils.fromJsonString(param, Map.class);
				Map<String, Object> caseFormParam = (Map<String, Object>) mapParam.get("caseformparam");
				if (StringUtils.isNotBlank(caseFormParam)) {
					Object startFormParam = caseFormParam.get("caseformparamstart");
					if (StringUtils.isNotBlank(startFormParam)) {
						Map<String, Object> formShowParams = (Map<String, Object>) startFormParam;
						formParams.putAll(formShowParams);
					}
				}
			}
			// 开启form并获取表单runtime信息并保存于 config中
			Map<String, Object> config = this.testGetDynamicFormConfig(formParams);
			// A null config ends the case as not completed but leaves status at 0, so only its
			// message tells it apart from a thrown error.
			if (config == null) {
				testResult.setEndTime(new Date());
				testResult.setMessage(ResManager.loadKDString("用例测试失败,读取表单Config元数据为空！",
                        "JavaClassWithFormTestCase_0", "bos-unittest", new Object[0]));
				testResult.setCompleted(false);
				sRet = SerializationUtils.toJsonString(testResult);
				return sRet;
			}
			// 若 config.cancel!=null ，则标识被取消
			if (config.get("cancel") != null) {
				KDCaseMethodResult caseResult = new KDCaseMethodResult();
				caseResult.setStartTime(new Date());
				caseResult.setName(ResManager.loadKDString("获取动态表UI元数据,被取消",
                        "JavaClassWithFormTestCase_1", SubSystemType.BOS, new Object[0]) + config.get("cancelMessage"));
				caseResult.setMethodName("TestGetUIMCancel");
				caseResult.setCompleted(true);
				caseResult.setMessage(ResManager.loadKDString(
                        "执行成功", "JavaClassWithFormTestCase_2", SubSystemType.BOS, new Object[0]));
				caseResult.setEndTime(new Date());
				testResult.addTestCaseResult(caseResult);

				testResult.setEndTime(new Date());
				testResult.setMessage(
                        ResManager.loadKDString("获取动态表UI元数据,被取消！", "JavaClassWithFormTestCase_3",
                                "bos-unittest", new Object[0]));
				testResult.setCompleted(false);
				sRet = SerializationUtils.toJsonString(testResult);
				return sRet;
			}
			// Each step runs only when the previous one returned true. currentPageId is set before
			// loading data so that the finally block can release the opened page.
			boolean bTested = false;
			if (testGetUIMetadata(config)) {
				currentPageId = (String) config.get("pageId");
				if (testLoadData(currentPageId)) {		
					testJunitFunction(kcase);
					bTested = true;
				}
            }
            
			testResult.setMessage(bTested ? ResManager.loadKDString("测试成功!",
                    "JavaClassWithFormTestCase_4", "bos-unittest", new Object[0])
					: ResManager.loadKDString("测试失败!", "JavaClassWithFormTestCase_5", "bos-unittest", new Object[0]));

			testResult.setCompleted(bTested);
		} catch (Throwable e) {
			// Any Throwable, including failed casts and lookups above, marks the case failed with
			// status 1 and appends node information after the trace.
			testResult.setMessage(getTrace(e));
			testResult.setCompleted(false);
			testResult.setStatus(1);
			// 获取节点信息
			appInfo = this.getNodeInfo();
			testResult.setMessage((testResult.getMessage() + System.getProperty("line.separator")) + appInfo);
        } finally {
            // The finally block runs on every path. For the early returns above it re-serializes
            // testResult, but the string already returned is the one built before it ran.
            testResult.setEndTime(new Date());
			sRet = SerializationUtils.toJsonString(testResult);
			
			// 释放资源
			release(this.currentPageId);
        }
        return sRet;
	}

	@Override
	public HashMap<String, Object> createRuntimeParams(KDCase kcase) {
		// 动态表单控件单元测试中，无需特定参数
		return super.createRuntimeParams(kcase);
	}

	/**
	 * Reads the modeltype column of the bos_entityobject row whose number equals formId, and
	 * returns an empty string when no row matches.
	 */
	private String getFormModelType(String formId) {
		String modelType = "";
		ORM orm = ORM.create();
		String selectFields = "id,modeltype";
		QFilter q1 = new QFilter("number", "=", formId);
		QFilter[] filters = { q1 };
		DynamicObject ds = orm.queryOne("bos_entityobject", selectFields, filters);
		if (ds != null) {
			modelType = ds.getString("modeltype");
		}
		return modelType;
	}
}
