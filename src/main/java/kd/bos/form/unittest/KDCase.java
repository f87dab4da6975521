/*
 * Holds one unit-test case as a serializable bean filled from a map of field values. build copies
 * the entries named by the F_ keys and records in valid whether every value could be cast.
 * getCaseType, getOpType and isHttpFrameCase then derive the case's behaviour from the frame,
 * fobject and type strings. The test class loader falls back to a default name when none has been
 * set.
 */
package kd.bos.form.unittest;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;

public class KDCase implements Serializable{
	private static final long serialVersionUID = 8379695997689721572L;
	/**
	 * The F_ constants name the keys that build reads from the case map.
	 */
	public static final String F_CASE_ID="caseId";
	public static final String F_CASE_NUMBER="casenumber";
	public static final String F_CASE_FRAME="framechose";
	public static final String F_CASE_NAME="casename";
	public static final String F_CASE_RESPONSER="responser";
	public static final String F_CASE_APPID="appid";
	public static final String F_CASE_APPNAME="appname";
	public static final String F_CASE_FOBJECT="formId";
	public static final String F_CASE_TYPE="type";
	public static final String F_CASE_LISTFORM="listform";
	public static final String F_CASE_PARAM="param";
	public static final String F_CASE_PLUGIN="plugin";
	public static final String F_CASE_CONTEXT="context";
	/**
	 * build looks up the jmx location under exactly this string, so the code that fills the map
	 * must use the same spelling.
	 */
	public static final String F_CASE_JMXLOCATION = "jmxloaction";
	public static final String F_CASE_DATASOURCECONTENT="datasourcecontent";
	public static final String F_CASE_PREPAREINDEX="prepareindex";
	public static final String F_CASE_LEVEL="level";
	public static final String F_CASE_DEVICETYPE="devicetype";
	
	public static final String F_QUERY_LIST_NUMBER = "querylistnumber";
	
	public static final String P_CASE_PARAM_KEY="caseformparam";
	public static final String P_CASE_FORM_START_PARAM_KEY="caseformparamstart";
	
	/**
	 * Chosen by getCaseType from frame and fobject.
	 */
	public enum CaseType{
		JavaClass,
		JavaClassWithform,
		HttpActionFrame
	}
	
	/**
	 * Chosen by getOpType from the type code.
	 */
	public enum OpType{
		form,
		list,
		mobilelist,
		mobile
	}
	
	public enum CasePluginType{
		javaclass,
		js,
		action
	}
	
	private String id;
	private String name;
	private String number;
	private String type;
	private String frame;
	private String responser;
	private String appid;
	private String appname;
	private String fobject;
	private String listform;
	private String querylistnumber;
	private String param;
	private String plugin;
	private String context;
	private String jmxlocation;
	private String datasourcecontent;
	private String prepareindex;
	private String testclassloader;
	private String level;
	private String devicetype;

	
	/**
	 * Set to true only after build has cast every value; it is false when any step of build
	 * throws.
	 */
	private boolean valid;
	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getDevicetype() {
		return devicetype;
	}

	public void setDevicetype(String devicetype) {
		this.devicetype = devicetype;
	}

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

	/**
	 * Each value is cast to String. A missing key just leaves that field null, but a value of
	 * another type throws ClassCastException. The exception is caught and marks the case invalid,
	 * so fields set before the failing key keep their values and later ones stay null. A null map
	 * also ends up as an invalid case, because the first get throws inside the try.
	 */
	public static KDCase build(Map<String, Object> caseInfo)
	{
		KDCase kc = new KDCase();
		try {
			kc.setId((String)caseInfo.get(F_CASE_ID));
			kc.setNumber((String)caseInfo.get(F_CASE_NUMBER));
			kc.setName((String)caseInfo.get(F_CASE_NAME));
			kc.setFrame((String)caseInfo.get(F_CASE_FRAME));
			kc.setResponser((String)caseInfo.get(F_CASE_RESPONSER));
			kc.setAppid((String)caseInfo.get(F_CASE_APPID));
			kc.setAppname((String)caseInfo.get(F_CASE_APPNAME));
			kc.setFobject((String)caseInfo.get(F_CASE_FOBJECT));
			kc.setType((String)caseInfo.get(F_CASE_TYPE));
			kc.setListform((String)caseInfo.get(F_CASE_LISTFORM));
			kc.setParam((String)caseInfo.get(F_CASE_PARAM));
			kc.setPlugin((String)caseInfo.get(F_CASE_PLUGIN));
			kc.setContext((String)caseInfo.get(F_CASE_CONTEXT));
			kc.setJmxlocation((String)caseInfo.get(F_CASE_JMXLOCATION));
			kc.setDatasourcecontent((String)caseInfo.get(F_CASE_DATASOURCECONTENT));
			kc.setPrepareindex((String)caseInfo.get(F_CASE_PREPAREINDEX));
			kc.setLevel((String)caseInfo.get(F_CASE_LEVEL));
			kc.setDevicetype((String)caseInfo.get(F_CASE_DEVICETYPE));
			kc.setQuerylistnumber((String)caseInfo.get(F_QUERY_LIST_NUMBER));
			
			kc.setValid(true);
		} catch (Exception e) {
			kc.setValid(false);
		}
		return kc;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getFrame() {
		return frame;
	}
	public void setFrame(String frame) {
		this.frame = frame;
	}
	/**
	 * True only when frame is exactly "1"; null or any other value gives false. This is the same
	 * test getCaseType uses to pick HttpActionFrame.
	 */
	public boolean isHttpFrameCase()
	{
		boolean bRet = false;
		if(this.frame!=null && this.frame.equals("1"))
		{
			bRet=true;
		}
		return bRet;
		
	}
	public boolean isValid() {
		return valid;
	}
	public void setValid(boolean valid) {
		this.valid = valid;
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
	public String getAppname() {
		return appname;
	}
	public void setAppname(String appname) {
		this.appname = appname;
	}
	public String getFobject() {
		return fobject;
	}
	public void setFobject(String fobject) {
		this.fobject = fobject;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Frame "1" takes priority over fobject. Otherwise a blank fobject, as judged by
	 * StringUtils.isBlank, means a plain Java class case. For example, frame "0" with fobject null
	 * gives JavaClass, and frame "1" with fobject "x" gives HttpActionFrame. The initial value is
	 * overwritten on every path.
	 */
	public CaseType getCaseType()
	{
		CaseType tp = CaseType.JavaClassWithform;
		if(this.frame!=null && this.frame.equals("1")) 
			tp=CaseType.HttpActionFrame;
		else
		{
			if(StringUtils.isBlank(this.fobject))
				tp = CaseType.JavaClass;
			else
				tp = CaseType.JavaClassWithform;
		}
		return tp;
	}
	
	/**
	 * Maps the type code: "0" gives list, "1" gives form, "2" gives mobilelist, and anything else,
	 * including the empty string, gives mobile. equals is called on this.type itself, so a null
	 * type throws NullPointerException.
	 */
	public OpType getOpType()
	{
		OpType tp = OpType.form;
		if(this.type.equals("0")) 
			tp=OpType.list;
		else
		{
			if(this.type.equals("1"))
				tp = OpType.form;
			else if(this.type.equals("2"))
				tp = OpType.mobilelist;
			else
				tp= OpType.mobile;
			
		}
		return tp;
	}
	
	public String getListform() {
		return listform;
	}
	public void setListform(String listform) {
		this.listform = listform;
	}
	public String getParam() {
		return param;
	}
	public void setParam(String param) {
		this.param = param;
	}
	public String getPlugin() {
		return plugin;
	}
	public void setPlugin(String plugin) {
		this.plugin = plugin;
	}
	/**
	 * build never sets this field, so a case created from the map reports the default loader name
	 * unless the setter is called first.
	 */
	public String getTestclassloader() {
		if(StringUtils.isBlank(this.testclassloader))
			return "kd.bos.unittest.runner.KDUnitTestLoader";
		return testclassloader;
	}
	public void setTestclassloader(String testclassloader) {
		this.testclassloader = testclassloader;
	}
	public String getContext() {
		return context;
	}
	public void setContext(String context) {
		this.context = context;
	}
	public String getJmxlocation() {
		return jmxlocation;
	}
	public void setJmxlocation(String jmxlocation) {
		this.jmxlocation = jmxlocation;
	}
	public String getDatasourcecontent() {
		return datasourcecontent;
	}
	public void setDatasourcecontent(String datasourcecontent) {
		this.datasourcecontent = datasourcecontent;
	}
	public String getPrepareindex() {
		return prepareindex;
	}
	public void setPrepareindex(String prepareindex) {
		this.prepareindex = prepareindex;
	}
	public String getQuerylistnumber() {
		return querylistnumber;
	}

	public void setQuerylistnumber(String querylistnumber) {
		this.querylistnumber = querylistnumber;
	}

	
	
}
