package kd.bos.form.unittest;

/**
 * UnitTest的接口
 */
public interface IKDUnitTestScriptPlugIn {
	
    /**
     * @Title:initData
     * @return
     * void
     */
    default void initData() {};
}
