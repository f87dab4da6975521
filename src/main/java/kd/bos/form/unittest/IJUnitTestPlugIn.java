package kd.bos.form.unittest;

import java.util.Map;

import kd.bos.form.IFormView;

/**
 * @Title:IJUnitTestPlugIn
 */
public interface IJUnitTestPlugIn {

    /**
     * @param formView
     * @Title:Initialize
     */
    default void Initialize(IFormView formView) {};

    /**
     * @Title:destory
     */
    default void destory() {};

    /**
     * @param mapParam
     * @Title:initParams
     */
    default void initParams(Map<String, Object> mapParam) {};

    /**
     * @param sMethodName
     * @param args
     * @return Object
     * @Title:invoke
     */
    default Object invoke(String sMethodName, Object... args) {return null;};
}
