// Stand-in for the platform: a bill opened by a list closed.
package kd.bos.list.events;

import java.util.EventObject;

public class BillClosedCallBackEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final Object returnData;

	public BillClosedCallBackEvent(Object source, Object returnData) {
		super(source);
		this.returnData = returnData;
	}

	public Object getReturnData() {
		return returnData;
	}
}
