package kd.bos.form.unittest;

import java.util.List;

/**
 * @Title:IKDListensToTestExecutions
 */
public interface IKDListensToTestExecutions {

    /**
     * @param failure
     * @return void
     * @Title:notifyTestFailed
     */
    void notifyTestFailed(KDTestReferenceFailure failure);

    /**
     * @param identifier
     * @return void
     * @Title:notifyTestStarted
     */
    void notifyTestStarted(IKDTestIdentifier identifier);

    /**
     * @param identifier
     * @return void
     * @Title:notifyTestEnded
     */
    void notifyTestEnded(IKDTestIdentifier identifier);

    /**
     * @param testCaseMethodResultList
     * @return void
     * @Title:notifyRunFinished
     */
    void notifyRunFinished(List<KDCaseMethodResult> testCaseMethodResultList);

}
