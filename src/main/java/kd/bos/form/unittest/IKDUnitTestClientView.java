package kd.bos.form.unittest;

import java.util.List;

/**
 * @Title:IKDUnitTestClientView
 */
public  interface IKDUnitTestClientView {

    /**
     * @param identifier
     * @param hasChildren
     * @param testCount
     * @return void
     * @Title:visitTreeEntry
     */
    void visitTreeEntry(IKDTestIdentifier identifier, boolean hasChildren, int testCount);

    /**
     * @param identifier
     * @param message
     * @return void
     * @Title:sendMessage
     */

    void sendMessage(IKDTestIdentifier identifier, String message);

    /**
     * @param testCaseMethodResultList
     * @return void
     * @Title:notifyRunFinished
     */
    void notifyRunFinished(List<KDCaseMethodResult> testCaseMethodResultList);
}
