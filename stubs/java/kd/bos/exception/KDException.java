// Stand-in for the platform: unchecked exception carrying an error code and message arguments.
package kd.bos.exception;

import java.util.Arrays;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final transient ErrorCode errorCode;

	public KDException(ErrorCode errorCode, Object... args) {
		this(null, errorCode, args);
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(errorCode.getCode() + ": " + (args == null || args.length == 0 ? errorCode.getMessage()
				: args.length == 1 ? String.valueOf(args[0]) : Arrays.toString(args)), cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
