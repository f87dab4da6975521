/*
 * One failed test as reported to the execution listener: the test, an eight-character status
 * tag and the stack trace.
 */
package kd.bos.form.unittest;

public class KDTestReferenceFailure {
	public static final String STATUS_FAILED = "%FAILED ";
	public static final String STATUS_ERROR = "%ERROR  ";

	private final IKDTestIdentifier test;
	private final String status;
	private final String trace;

	public KDTestReferenceFailure(IKDTestIdentifier test, String status, String trace) {
		this.test = test;
		this.status = status;
		this.trace = trace;
	}

	public IKDTestIdentifier getTest() {
		return test;
	}

	public String getStatus() {
		return status;
	}

	public String getTrace() {
		return trace;
	}
}
