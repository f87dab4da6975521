/*
 * Adapts test lifecycle callbacks into status messages for the client view. A start is sent as
 * "%TESTS" and an end as "%TESTE". A failure is sent as its status followed by its trace, and the
 * finished-run result list is passed straight through.
 */
package kd.bos.form.unittest;

import java.util.List;

public class KDRunExecutionListener implements IKDListensToTestExecutions {
	protected IKDUnitTestClientView fSender;
	public KDRunExecutionListener(IKDUnitTestClientView sender) {
		this.fSender = sender;
	}
	public void notifyTestEnded(IKDTestIdentifier test) {
		sendMessage(test, "%TESTE");
	}
	public void notifyTestFailed(KDTestReferenceFailure failure) {
		// Status and trace are joined with no separator, so the receiver must tell where the
		// status ends.
		sendMessage(failure.getTest(), failure.getStatus() + failure.getTrace());
	}
	public void notifyTestStarted(IKDTestIdentifier test) {
		sendMessage(test, "%TESTS");
	}
	private void sendMessage(IKDTestIdentifier test, String status) {
		fSender.sendMessage(test, status);
	}
	public void notifyRunFinished(List<KDCaseMethodResult> lstCaseResult) {
		fSender.notifyRunFinished(lstCaseResult);
	}

}
