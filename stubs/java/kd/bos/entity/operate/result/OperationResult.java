// Stand-in for the platform: the outcome of an operation (saved keys or error messages).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<IOperateInfo> errors = new ArrayList<>();

	public boolean isSuccess() {
		return errors.isEmpty();
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		return errors;
	}

	public void addError(String message) {
		errors.add(() -> message);
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(isSuccess() ? "success " + successPkIds : "failed:");
		for (IOperateInfo error : errors) {
			text.append(' ').append(error.getMessage());
		}
		return text.toString();
	}
}
