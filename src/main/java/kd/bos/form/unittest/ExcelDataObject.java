/*
 * Test data of one HTTP case read from one Excel sheet: the group and case names taken from the
 * sheet name, and one map per data row keyed by the header text.
 */
package kd.bos.form.unittest;

import java.util.HashMap;
import java.util.List;

public class ExcelDataObject {
	private String caseGroupName;
	private String caseName;
	private List<HashMap<String, String>> dataList;

	public String getCaseGroupName() {
		return caseGroupName;
	}

	public void setCaseGroupName(String caseGroupName) {
		this.caseGroupName = caseGroupName;
	}

	public String getCaseName() {
		return caseName;
	}

	public void setCaseName(String caseName) {
		this.caseName = caseName;
	}

	public List<HashMap<String, String>> getDataList() {
		return dataList;
	}

	public void setDataList(List<HashMap<String, String>> dataList) {
		this.dataList = dataList;
	}
}
