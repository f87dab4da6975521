/*
 * Persists the outcome of one unit-test run. saveTestCaseResult turns a result map into an
 * ide_unit_test_result entity whose header holds run time, case count, a pass/fail flag and a
 * message. initResultDetailEntity fills its entryentity collection with one row per case, and the
 * whole entity is then saved in one BusinessDataWriter call. saveTestCaseResultBk does the same
 * with raw SQL: it inserts a header row and then each case row, each statement in its own new
 * transaction. Both paths share the datetimeformat field and the status-to-flag mapping.
 */
package kd.bos.unittest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.sequence.SequenceReader;

class UnitTestWriter {
	
	/**
	 * These table names are used only by the raw SQL path in saveTestCaseResultBk.
	 */
	private static final String UNIT_TEST_RESULT_TABLE = "T_BAS_UNITTESTRESULT";
	private static final String UNIT_TEST_RESULT_DETAIL_TABLE = "T_BAS_UNITESTRESULTDETAIL";
	
	
	private static final String UNIT_TEST_RESULT = "ide_unit_test_result";
	
	/**
	 * This is an instance field, and every UnitTestDao call builds a new writer, so each formatter
	 * serves one save. Every timestamp string in the map must match this pattern.
	 */
	private SimpleDateFormat datetimeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	
	private static final String STARTTIME = "startTime";
	private static final String RESULTTYPE = "resulttype";
	
	private static final String FRESULTTYPE = ":FRESULTTYPE";
	private static final String FRETURNMSG = ":FRETURNMSG";
	private static final String RETURNMSG = "returnmsg";
	
	//构造缺省方法
    public UnitTestWriter(){
    	
    }
    
    /**
     * Returns true only when the save gives back at least one element and the first is non-null.
     */
    public boolean saveTestCaseResult(Map<String,Object> result) {
    	
    	boolean bRet = false;
    	
    	DynamicObjectType type=EntityMetadataCache.getDataEntityType(UNIT_TEST_RESULT);
    	DynamicObject resultitem =  (DynamicObject)type.createInstance();
    	
    	Date datetime = null;
    	try {
    		// startTime must be a String in the pattern above. A parse failure is rethrown
    		// unchecked, with the raw value appended to the localized message.
    		datetime = datetimeformat.parse((String)result.get(STARTTIME));
    	} catch (ParseException e) {
			throw new RuntimeException(ResManager.loadKDString("startTime的日期格式错误 :", "UnitTestWriter_0", "bos-unittest", new Object[0]) + result.get(STARTTIME),e);
    	}
    	
    	resultitem.set("datetime", datetime);
    	resultitem.set("testnumber",result.get("fucSum"));
    	
    	// Unboxing means a missing status throws NullPointerException.
    	int status = (Integer) result.get("status");  //执行状态   0： 执行成功 1： 执行失败 2：部分执行失败
    	
    	// Maps status to a one-character flag. 0 gives '1' (all passed), while 1 and 2 both give
    	// '0' with different messages. Any other value leaves resulttype and returnmsg unset.
    	if (status == 0) {
    		
    		resultitem.set(RESULTTYPE,'1');
    		resultitem.set(RETURNMSG,ResManager.loadKDString("全部用例执行成功", "UnitTestWriter_1", "bos-unittest", new Object[0]));
    	} else if (status == 1) {
    		resultitem.set(RESULTTYPE,'0');
    		resultitem.set(RETURNMSG,ResManager.loadKDString("执行失败", "UnitTestWriter_2", "bos-unittest", new Object[0]));
    	} else if (status == 2) {
    		resultitem.set(RESULTTYPE,'0');
    		resultitem.set(RETURNMSG,ResManager.loadKDString("有执行失败的用例，请查看详情", "UnitTestWriter_3", "bos-unittest", new Object[0]));
    	}
    	resultitem.set("caseid", result.get("caseId"));  //用例id
    	resultitem.set("subsysid", result.get("appid"));  //子系统id
    	
    	// Details are built before saving, so a bad case timestamp aborts the whole call and
    	// nothing is written.
    	initResultDetailEntity(resultitem,result);
    	
    	Object[] rets = BusinessDataWriter.save(type,new DynamicObject[]{resultitem});
    	
    	if (rets.length >= 1) {
    		if (rets[0] != null)
    			bRet = true;
    	}
    	
    	return bRet;
    }
    
    /**
     * Appends one entryentity row per map in testCaseResults, in list order. The list must be
     * non-null, and an empty list saves a header with no rows.
     */
    private void initResultDetailEntity(DynamicObject resultitem,Map<String,Object>result) {
    	DynamicObjectCollection resultdetailentity= resultitem.getDynamicObjectCollection("entryentity");
    	DynamicObjectType entityitemtype = resultdetailentity.getDynamicObjectType();
    	
    	List<Map<String,Object>> lstCaseResult = (List<Map<String,Object>>) result.get("testCaseResults");
    	Date startdatetime,enddatetime;
    	
    	int i = 0;
    	for (Map<String,Object> caseResult: lstCaseResult) {
    		DynamicObject entityitem = (DynamicObject)entityitemtype.createInstance();
    		try {
    			startdatetime = datetimeformat.parse((String)caseResult.get(STARTTIME));
        		enddatetime = datetimeformat.parse((String)caseResult.get("endTime"));
        	} catch (ParseException e) {
        		throw new RuntimeException(ResManager.loadKDString("startTime的日期格式错误 :", "UnitTestWriter_0", "bos-unittest", new Object[0]) + caseResult.get(STARTTIME),e);
        	}
    		
    		
			entityitem.set("startdatetime", startdatetime);
			entityitem.set("enddatetime",enddatetime);
			entityitem.set("testresult", caseResult.get("message"));
			entityitem.set("consume", caseResult.get("consumeTime"));
			
			// completed must be a non-null Boolean. true stores '1' in return and false stores
			// '0', the same flag convention as resulttype.
			boolean returnSuccess = ((Boolean)caseResult.get("completed")).booleanValue();
			
			if (returnSuccess) 
				entityitem.set("return", '1');
			else 
				entityitem.set("return", '0');
			
			String funcdescript = (String)caseResult.get("name");
			
			// name must be non-null and is cut to its first 200 characters, so a 250-character
			// name keeps indices 0 to 199. methodName gets the same cut but may be null.
			if (funcdescript.length() > 200)
				funcdescript = funcdescript.substring(0, 200);
			
			entityitem.set("funcdescript", funcdescript);
			
			String funcname = (String)caseResult.get("methodName");
			
			if (funcname != null && funcname.length() > 200)
				funcname = funcname.substring(0, 200);
			
			entityitem.set("funcname",funcname);
			// seq starts at 0 and rises by one per case, so three cases get 0, 1 and 2.
			entityitem.set("seq", i++);
	    	resultdetailentity.add(entityitem);
    	}
    	
    	
    }
    
    
    
    
    /**
     * The header id comes from DB.genStringId before the insert, so the detail rows can reuse it
     * as their FID. Details are inserted only if the header insert returns true.
     */
    public boolean saveTestCaseResultBk(Map<String,Object> result) {
    	
    	SqlParameter[] params = new SqlParameter[7];
    	String resultId = DB.genStringId(UNIT_TEST_RESULT_TABLE);
    	params[0]= new SqlParameter(":FID",java.sql.Types.VARCHAR,resultId);
    	
    	try {
        	params[1]= new SqlParameter(":FDATETIME",java.sql.Types.TIMESTAMP,datetimeformat.parse((String)result.get(STARTTIME)));
    		
    	} catch (ParseException e) {
    		throw new RuntimeException("startTime riqigeshi buzheng :" + result.get(STARTTIME),e);
    	}
    	params[2]= new SqlParameter(":FTESTNUMBER",java.sql.Types.INTEGER,result.get("fucSum"));
    	int status = (Integer) result.get("status");  //执行状态   0： 执行成功 1： 执行失败 2：部分执行失败
    	
    	if (status == 0) {
    		params[3]= new SqlParameter(FRESULTTYPE,java.sql.Types.CHAR,'1');
    		params[4]= new SqlParameter(FRETURNMSG,java.sql.Types.VARCHAR,ResManager.loadKDString("全部用例执行成功", "UnitTestWriter_1", "bos-unittest", new Object[0]));
    	} else if (status == 1) {
    		params[3]= new SqlParameter(FRESULTTYPE,java.sql.Types.CHAR,'0');
    		params[4]= new SqlParameter(FRETURNMSG,java.sql.Types.VARCHAR,ResManager.loadKDString("执行失败", "UnitTestWriter_2", "bos-unittest", new Object[0]));
    	} else if (status == 2) {
    		params[3]= new SqlParameter(FRESULTTYPE,java.sql.Types.CHAR,'0');
    		params[4]= new SqlParameter(FRETURNMSG,java.sql.Types.VARCHAR,ResManager.loadKDString("有执行失败的用例，请查看详情", "UnitTestWriter_3", "bos-unittest", new Object[0]));
    	}
    	
    	params[5]= new SqlParameter(":FCASEID",java.sql.Types.VARCHAR,result.get("caseId"));
    	// Here the subsystem id is read from subSystemId, whereas saveTestCaseResult reads appid.
    	params[6]= new SqlParameter(":FSUBSYSID",java.sql.Types.VARCHAR,result.get("subSystemId"));
    	String sql = getSaveTestCaseResultSql();
    	boolean bRet = false;
    	
    	// The header insert runs in its own new transaction, which try-with-resources closes
    	// before any detail is written.
    	try(TXHandle h = TX.beginNew();){
			bRet = DB.execute(DBRoute.basedata, sql, params);
		}
    	
    	
    	if (bRet) {//保存成功后 新建执行明细记录
    		List<Map<String,Object>> lstCaseResult = (List<Map<String, Object>>) result.get("testCaseResults");
    		
    		// bRet is overwritten per case, so the method returns the last detail insert's
    		// outcome, or the header's outcome when the list is empty. Each detail runs in its own
    		// transaction.
    		for (Map<String,Object> caseResult: lstCaseResult) {
    			bRet = saveTestCaseResultDetail(caseResult,resultId);
    		}
    	}
    	
    	return bRet;
    }
    
    private String getSaveTestCaseResultSql() {
    	
		// The seven ? marks bind by array position, so params[0] to params[6] must stay in column
		// order from FID through FSUBSYSID.
		return String.format("insert into %s (FID,FDATETIME,FTESTNUMBER,FRESULTTYPE,FRETURNMSG,FCASEID,FSUBSYSID) values (?,?,?,?,?,?,?)", UNIT_TEST_RESULT_TABLE);
	}
    
    /**
     * Inserts one detail row under header id fid, with a fresh entry id from SequenceReader. Any
     * exception, including a null completed, is rethrown as a KDException with the SQL error code.
     */
    private boolean saveTestCaseResultDetail(Map<String,Object> result,String fid) {
    	try (TXHandle h = TX.beginNew();) {
			new SequenceReader(DBRoute.basedata);
			SqlParameter[] params = new SqlParameter[9];
			String entryId = SequenceReader.getStringSequence(1)[0];
			
	    	params[0] = new SqlParameter(":FID",java.sql.Types.VARCHAR,fid);
	    	params[1] = new SqlParameter(":FENTRYID",java.sql.Types.VARCHAR,entryId);
	    	// Unlike the ORM path, start and end times are passed as the raw map values without
	    	// parsing.
	    	params[2] = new SqlParameter(":FSTARTDATETIME",java.sql.Types.TIMESTAMP,result.get(STARTTIME));
	    	params[3] = new SqlParameter(":FENDDATETIME",java.sql.Types.TIMESTAMP,result.get("endTime"));
	    	params[4] = new SqlParameter(":FTESTRESULT",java.sql.Types.NVARCHAR,result.get("message"));
	    	params[5] = new SqlParameter(":FCONSUME",java.sql.Types.INTEGER,result.get("consumeTime"));
	    	
	    	boolean returnSuccess = ((Boolean)result.get("completed")).booleanValue();
			
			if (returnSuccess) 
				params[6] = new SqlParameter(":FRETURN",java.sql.Types.CHAR,'1');
			else 
				params[6] = new SqlParameter(":FRETURN",java.sql.Types.CHAR,'0');
	    	
	    	
	    	params[7] = new SqlParameter(":FFUNCDESCRIPT",java.sql.Types.VARCHAR,result.get("name"));
	    	params[8] = new SqlParameter(":FFUNCNAME",java.sql.Types.VARCHAR,result.get("methodName"));
	    	
	    	String sql = getSaveTestCaseResultDetailSql();
	    	return DB.execute(DBRoute.basedata, sql, params);
    	} catch (Exception ex) {
    		throw new KDException(BosErrorCode.sQL,ex);
    	}
		
		
		
    }
    
	private String getSaveTestCaseResultDetailSql() {
		
		// The nine ? marks are matched by position to params[0] through params[8] in
		// saveTestCaseResultDetail.
		return String.format("insert into %s (FID,FENTRYID,FSTARTDATETIME,FENDDATETIME,FTESTRESULT,FCONSUME,FRETURN,FFUNCDESCRIPT,FFUNCNAME) values (?,?,?,?,?,?,?,?,?)", UNIT_TEST_RESULT_DETAIL_TABLE);
	}
	
	

}
