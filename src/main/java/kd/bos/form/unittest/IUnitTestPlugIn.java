package kd.bos.form.unittest;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * The enhancement of unittest, interface
 */
public interface IUnitTestPlugIn {
	
	/**
	 * Whether the process is interrupted
	 * @return
	 */
	boolean IsAborted();
	
	
	/**
	 * @Title:OnCreatePlugIn 
	 * @param context
	 */
	void OnCreatePlugIn(UnitTestContext context);
	
    /**
     * @Title:Initialize
     * @param formView
     * @return
     * void
     */
	void Initialize(IFormView formView);
	
    /**
     * @Title:destory
     * @return
     * void
     */
	void destory();
	
    /**
     * @Title:initParams
     * @param mapParam
     * @return
     * void
     */
	void initParams(Map<String, Object> mapParam);
	
    /**
     * @Title:getPluginType
     * @return
     * int
     */
	int  getPluginType();
	
	/**
	 * @Title:setPluginType 
	 * @param pluginType
	 */
	void setPluginType(int pluginType);
	
	
    /**
     * @Title:invoke
     * @Description: 主场景方法的调用统一的接口
     * @param sMethodName
     * @param args
     * @return
     * Object
     */
	Object invoke(String sMethodName,Object... args);
	
	
    /**
     * @Title:getUnitTestResult
     * @Description:单应断言的执行情况
     * @return
     * List<String>
     */
	List<String> getUnitTestResult();
}
