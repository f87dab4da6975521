/*
 * Tells JUnit comparison failures from other throwables and renders the full stack trace.
 */
package kd.bos.form.unittest;

import java.io.PrintWriter;
import java.io.StringWriter;

public class KDDefaultClassifier implements IKDClassifiesThrowables {

	@Override
	public boolean isComparisonFailure(Throwable throwable) {
		return throwable instanceof org.junit.ComparisonFailure || throwable instanceof junit.framework.ComparisonFailure;
	}

	@Override
	public String getTrace(Throwable throwable) {
		StringWriter trace = new StringWriter();
		throwable.printStackTrace(new PrintWriter(trace));
		return trace.toString();
	}
}
