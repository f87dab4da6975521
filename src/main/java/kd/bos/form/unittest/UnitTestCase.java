/*
 * Holds one test case: its name and number, the HTTP proxies it runs, its data source id, its
 * group, and a map of ExcelDataObject values by key.
 */
package kd.bos.form.unittest;

import java.util.HashMap;
import java.util.List;

/**
 * 测试用例，包含一系列测试的API
 * 
 * 
 */
public class UnitTestCase {
	private String name;
	private String number;
	/**
	 * Null until set. The setter does not call UnitTestHttpProxy.setParentCase, so the caller must
	 * set both sides of the link.
	 */
	private List<UnitTestHttpProxy> unitTestHttpProxys;
	//case部分参数提取出来单独看待，数据来源
	private String dataId;
	//所在分组
	private UnitTestGroup parentGroup;

	/**
	 * Starts as an empty map, so getDataList returns a live, non-null map unless setDataList is
	 * given null; the setter replaces the map rather than merging into it.
	 */
	private HashMap<String, ExcelDataObject>  dataList=new HashMap<String, ExcelDataObject>();
	// 分组名字，主要针对导入分组
	private String parentGroupName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public List<UnitTestHttpProxy> getUnitTestHttpProxys() {
		return unitTestHttpProxys;
	}

	public void setUnitTestHttpProxys(List<UnitTestHttpProxy> unitTestHttpProxys) {
		this.unitTestHttpProxys = unitTestHttpProxys;
	}

	public String getDataId() {
		return dataId;
	}

	public void setDataId(String dataId) {
		this.dataId = dataId;
	}

	public UnitTestGroup getParentGroup() {
		return parentGroup;
	}

	public void setParentGroup(UnitTestGroup parentGroup) {
		this.parentGroup = parentGroup;
	}

	public HashMap<String, ExcelDataObject> getDataList() {
		return dataList;
	}

	public void setDataList(HashMap<String, ExcelDataObject> dataList) {
		this.dataList = dataList;
	}

	public String getParentGroupName() {
		return parentGroupName;
	}

	public void setParentGroupName(String parentGroupName) {
		this.parentGroupName = parentGroupName;
	}
	

}
