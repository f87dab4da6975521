/*
 * A serializable result holder for one test case object: it keeps the per-method results
 * (KDCaseMethodResult) in a list, alongside identifying and summary fields such as case id and
 * number, application id and name, status, responsible person and method counts. Several fields
 * start with defaults ("unknownAppId", a localized application name, "unknown" frame, methodNumber
 * 0), so those read as non-null until a setter overrides them. Every other member is a plain
 * getter or setter with no validation or cross-field checks.
 */
package kd.bos.mservice.form.unittest;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.unittest.KDCaseMethodResult;

/**
 * 内部的方法结果
 */
public 	class TestObjectResult extends TestCaseResult
{
	/**
	 * Fixed so that serialized instances stay readable; changing it makes earlier serialized forms
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = -6263589353833948303L;
	/**
	 * Mutable list that getTestCaseResults hands out directly, so callers that clear or edit the
	 * returned list change this object's results.
	 */
	private List<KDCaseMethodResult> testCaseResults = new ArrayList<KDCaseMethodResult>();
	private String objectTypeId;
	/**
	 * Typed Object rather than String, so setSubSystemId accepts any value; only its default
	 * matches appid's default.
	 */
	private Object subSystemId="unknownAppId";
	private String caseId;
	private String caseNumber;
	private int fucSum;
	private int status;
	private String appid="unknownAppId";
	/**
	 * Resolved once per instance, at construction, through ResManager with key TestObjectResult_0
	 * in the bos-unittest resource group.
	 */
	private String appname=ResManager.loadKDString("未知应用","TestObjectResult_0","bos-unittest",new Object[0]);
	private String responser;
	/**
	 * Set only through the setter, never derived from the list, so it can differ from
	 * getTestCaseResults().size().
	 */
	private int methodNumber = 0;
	private boolean hasnoassert;
	private String caseFrame = "unknown"; //标明用例是哪个测试框架生成的

	private String caseLevel;
	private String deviceType;
	private String queryListNumber;
	public String getQueryListNumber() {
		return queryListNumber;
	}

	public void setQueryListNumber(String queryListNumber) {
		this.queryListNumber = queryListNumber;
	}

	public String getCaseLevel() {
		return caseLevel;
	}

	public void setCaseLevel(String caseLevel) {
		this.caseLevel = caseLevel;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getResponser() {
		return responser;
	}
	public void setResponser(String responser) {
		this.responser = responser;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}
	
	public String getCaseNumber() {
		return caseNumber;
	}

	public void setCaseNumber(String caseNumber) {
		this.caseNumber = caseNumber;
	}

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public List<KDCaseMethodResult> getTestCaseResults()
	{
		return testCaseResults;
	}
	
	/**
	 * Appends without duplicate checks; the same result added twice appears twice.
	 */
	public void addTestCaseResult(KDCaseMethodResult result)
	{
		this.testCaseResults.add(result);
	}
	
	/**
	 * ArrayList.addAll throws NullPointerException when lstResult is null, leaving the list
	 * unchanged.
	 */
	public void addTestCaseResultAll(List<KDCaseMethodResult> lstResult)
	{
		this.testCaseResults.addAll(lstResult);
	}
	
	public void setObjectTypeId(String objTypeId)
	{
		this.objectTypeId = objTypeId;
	}
	
	public String getObjectTypeId()
	{
		return objectTypeId;
	}
	
	public void setCaseId(String caseId)
	{
		this.caseId = caseId;
	}
	
	public String getCaseId()
	{
		return caseId;
	}
	
	public void setSubSystemId(Object subSysId)
	{
		this.subSystemId = subSysId;
	}
	
	public Object getSubSystemId()
	{
		return subSystemId;
	}
	
	public void setFucSum(int fucSum)
	{
		this.fucSum = fucSum;
	}
	
	public int getFucSum()
	{
		return fucSum;
	}
	
	/**
	 * The only status value named here is STATUS_PARTIALFAILURE = 2; any int is accepted.
	 */
	public void setStatus(int status)
	{
		this.status = status;
	}
	
	public int getStatus()
	{
		return status;
	}

	public int getMethodNumber() {
		return methodNumber;
	}

	public void setMethodNumber(int methodNumber) {
		this.methodNumber = methodNumber;
	}

	/**
	 * Defaults to false until setHasnoassert is called.
	 */
	public boolean isHasnoassert() {
		return hasnoassert;
	}

	public void setHasnoassert(boolean hasnoassert) {
		this.hasnoassert = hasnoassert;
	}

	public String getCaseFrame() {
		return caseFrame;
	}

	public void setCaseFrame(String caseFrame) {
		this.caseFrame = caseFrame;
	}

	/**
	 * 方法的执行状态
	 */
	public static final int STATUS_PARTIALFAILURE = 2;
	
}
