/*
 * A mutable record of one test method's outcome: names, message, start and end times, whether it
 * completed and whether it made assertions. Only the getters marked with SimplePropertyAttribute
 * are exposed as simple properties; the times and the duration are not.
 */
package kd.bos.form.unittest;

import java.util.Date;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class KDCaseMethodResult {
	private String name;
	private String methodName;
	private String message;
	private Date startTime;
	private Date endTime;
	private long consumeTime;
	private boolean completed;
	private boolean hasassert;
	public void setName(String sName)
	{
		this.name=sName;
	}
	@SimplePropertyAttribute
	public String getName()
	{
		return this.name;
	}
	public void setMethodName(String sMethodName)
	{
		this.methodName=sMethodName;
	}
	@SimplePropertyAttribute
	public String getMethodName()
	{
		return this.methodName;
	}
	public void setMessage(String sMessage)
	{
		this.message = sMessage;
	}
	@SimplePropertyAttribute
	public String getMessage()
	{
		return this.message;
	}
	public void setStartTime(Date date)
	{
		this.startTime=date;
	}
	public Date getStartTime()
	{
		return this.startTime;
	}
	public void setEndTime(Date date)
	{
		this.endTime = date;
	}
	public Date getEndTime()
	{
		return this.endTime;
	}
	/**
	 * Recomputed on every call as end minus start in milliseconds; a start of 1000 and an end of
	 * 1250 give 250. Both dates must be set first, or this throws NullPointerException. The field
	 * only keeps the last computed value.
	 */
	public long getConsumeTime()
	{
		this.consumeTime = this.endTime.getTime()-this.startTime.getTime();
		return this.consumeTime;
	}
	public void setCompleted(boolean bool)
	{
		this.completed = bool;
	}
	@SimplePropertyAttribute
	public boolean getCompleted()
	{
		return this.completed;
	}
	
	public void setHasassert(boolean hasassert) {
		this.hasassert = hasassert;
	}
	@SimplePropertyAttribute
	public boolean getHasassert() {
		return hasassert;
	}
}
