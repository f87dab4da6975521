// Stand-in for the platform: the error codes the module raises.
package kd.bos.exception;

public class BosErrorCode {
	public static final ErrorCode systemError = new ErrorCode("bos.systemError", "system error: %s");
	public static final ErrorCode sQL = new ErrorCode("bos.sql", "SQL error: %s");
	public static final ErrorCode bOS = new ErrorCode("bos.bos", "%s");
}
