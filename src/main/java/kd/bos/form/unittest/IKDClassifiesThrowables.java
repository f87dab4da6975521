package kd.bos.form.unittest;

/**
 * @Title:IKDClassifiesThrowables
 */
public  interface IKDClassifiesThrowables {

    /**
     * @param throwable
     * @return boolean
     * @Title:isComparisonFailure
     */
    boolean isComparisonFailure(Throwable throwable);

    /**
     * @param throwable
     * @return String
     * @Title:getTrace
     */
    String getTrace(Throwable throwable);
}
