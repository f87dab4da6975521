// Stand-in for the platform: the status a bill opens in.
package kd.bos.bill;

public enum BillOperationStatus {
	ADDNEW, EDIT, VIEW
}
