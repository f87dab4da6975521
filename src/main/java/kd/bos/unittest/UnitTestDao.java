/*
 * Exposes static entry points for unit-test metadata and results. Each method builds a fresh
 * UnitTestReader or UnitTestWriter and returns whatever that object returns, so no state is kept
 * between calls and callers need no setup or call order. Reads of forms, plugins, test cases,
 * subsystems and app configuration go through the reader. Only saveTestCaseResult goes through the
 * writer, which persists one run summary with its per-case details.
 */
package kd.bos.unittest;

import java.util.List;
import java.util.Map;

/**
 *单元测试用到的Dao封装实现类
 */
public class UnitTestDao {
	/**
	 * 获取指定表单中的js相关js插件的 根据表单id查找unittest相关的js插件id
	 */
    public static List<Object> getFormPlugins(String formId)
    {
		UnitTestReader reader = new UnitTestReader();
		return reader.getFormUnitTestPlugins(formId);
    }
    
	/**
	 * 获取指定表单的js单元测试用例列表
	 * @param formId
	 * @return
	 */
	public static List<Map<String,Object>> getTestCasesByFormId(String formId) {
		UnitTestReader reader = new UnitTestReader();
		return reader.getTestCasesByFormId(formId);
	}
	
	
	/**
	 * The id is typed Object and is passed through unchanged.
	 */
	public static String getJsPluginContext (Object fid) {
		UnitTestReader reader = new UnitTestReader();
		return reader.getJsPluginContext(fid);
		
	}
	
	public static Map<String,Object>  getTestCase (String caseId) {
		UnitTestReader reader = new UnitTestReader();
		return reader.getTestCaseByOrm(caseId);
	}
	
	/**
	 * 获取测试用例列表信息
	 */
	public static List<Map<String,Object>> getPublishedUnitTestCase() {
		UnitTestReader reader = new UnitTestReader();
		return reader.getPublishedUnitTestCase();
	}
	
	/**
	 * 查询所有的测试用例信息
	 * @return
	 */
	public static List<Map<String,Object>> getAllUnitTestCase() {
		UnitTestReader reader = new UnitTestReader();
		return reader.getAllUnitTestCase();
	}
	
	/**根据用例编码或者子系统信息
	 * @return
	 */
	public static Object getSubSysId (String number) {
		UnitTestReader reader = new UnitTestReader();
		return reader.getSubSysId(number);
	}
	
	/**
	 * 保存执行结果
	 * @param result
	 * @return
	 */
	public static boolean saveTestCaseResult(Map<String,Object> result) {
		// The map needs startTime in yyyy-MM-dd HH:mm:ss, an Integer status and a testCaseResults
		// list. The writer throws on a bad date and returns true only when the save yields a
		// non-null first result.
		UnitTestWriter writer = new UnitTestWriter();
		return writer.saveTestCaseResult(result);
	}
	
	/**
	 * 查询所有的测试用例信息
	 * @return
	 */
	public static List<Map<String,Object>> getAllTestCaseByORM() {
		UnitTestReader reader = new UnitTestReader();
		return reader.getAllTestCaseByOrm();
	}
	
	/**
	 * 查询指定应用下已发布的测试用例信息
	 * @return
	 */
	public static List<Map<String,Object>> getPublishedUnitTestCaseWithApp(String apps) {
		// apps is passed as one String, and any splitting of several app ids is left to the
		// reader.
		UnitTestReader reader = new UnitTestReader();
		return reader.getPublishedUnitTestCaseWithApp(apps);
	}
	
	
	public static Object getFormTypeInfo(String formid) {
		UnitTestReader reader = new UnitTestReader();
		return reader.getFormTypeInfo(formid);
	}

	/**
	 * The result is typed Object, so callers must cast or compare it themselves.
	 */
	public static Object hasFormRegisterUnittestCase(String formid) {
		UnitTestReader reader = new UnitTestReader();
		return reader.hasFormRegisterUnittestCase(formid);
	}
	
	public static Object hasFormRegisterUnittestCaseWithPlugin(String formid) {
		UnitTestReader reader = new UnitTestReader();
		return reader.hasFormRegisterUnittestCaseWithPlugin(formid);
	}
	
	/**
	 * 获取指定App的用例配置信息
	 * @param appId
	 * @return 用例配置的信息
	 */
	public static Map<String,Object> getPrepareEnvStartCase(String appId) {
		UnitTestReader reader = new UnitTestReader();
		return reader.getPrepareEnvStartCase(appId);
	}

	
	public static void updateDataSetValue(String caseNumber,String groupCaseName,String excelName,String data) {
		UnitTestReader reader = new UnitTestReader();
		reader.updateDataSetValue(caseNumber,groupCaseName,excelName,data);
	}
	
	public static List<Map<String,Object>> getAllUnitTestCaseWithApp(String apps)
	{
		UnitTestReader reader = new UnitTestReader();
		return reader.getAllUnitTestCaseWithApp(apps);

	}
	public static List<Map<String,Object>> getAllTestCaseByNumbers(String numbers)
	{
		UnitTestReader reader = new UnitTestReader();
		return reader.getAllTestCaseByNumbers(numbers);
		
	}
}
