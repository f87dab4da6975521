// Stand-in for the platform: runs an entity operation; "save" stores the objects.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

public class OperationServiceHelper {
	/**
	 * Only "save" runs here and option is ignored, unlike the platform's entity operations.
	 */
	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
		OperationResult result = new OperationResult();
		if ("save".equals(operationKey)) {
			result.getSuccessPkIds().addAll(Arrays.asList(ORM.save(dataEntities)));
		} else {
			result.addError("unsupported operation " + operationKey + " of " + entityNumber);
		}
		return result;
	}
}
