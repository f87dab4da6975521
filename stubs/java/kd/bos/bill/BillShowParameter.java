// Stand-in for the platform: opens a bill, new or the stored one of pkId.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
	private Object pkId;
	private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}

	public BillOperationStatus getBillStatus() {
		return billStatus;
	}

	public void setBillStatus(BillOperationStatus billStatus) {
		this.billStatus = billStatus;
	}

	@Override
	public void setStatus(OperationStatus status) {
		super.setStatus(status);
		this.billStatus = BillOperationStatus.valueOf(status.name());
	}

	public Integer getBillStatusValue() {
		return billStatus.ordinal();
	}
}
