/*
 * Runs unit tests with the current thread's RequestContext and returns the results collected by a
 * callback view. The callback ignores tree and text messages and keeps only what is passed to
 * notifyRunFinished, appending it to the list that RunUnitTest returns.
 */
package kd.bos.form.unittest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;

public class KDUnitTestRunnerManager {
	public static ArrayList<KDCaseMethodResult> RunUnitTest(HashMap<String, Object> runMapArgs) throws Throwable{
		ArrayList<KDCaseMethodResult> lstKDResult= new ArrayList<KDCaseMethodResult>();
		RequestContext rc=RequestContext.get();
		KDUnitTestRunner.run(rc, runMapArgs, new KDTestCallBack(lstKDResult));
		return lstKDResult;
	}
	
	/**
	 * 回调消息
	 *
	 */
	public static class KDTestCallBack implements IKDUnitTestClientView{
		private ArrayList<KDCaseMethodResult> lstKDResult;
		public KDTestCallBack(ArrayList<KDCaseMethodResult> lstKDResult){
			this.lstKDResult=lstKDResult;
		}
		public void visitTreeEntry(IKDTestIdentifier identifier, boolean hasChildren, int testCount) {
			
		}
		public void sendMessage(IKDTestIdentifier identifier, String message) {
			
		}
		public void notifyRunFinished(List<KDCaseMethodResult> results) {
			lstKDResult.addAll(results);
		}
		
	}
}
