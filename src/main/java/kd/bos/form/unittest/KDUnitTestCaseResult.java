/*
 * A result record for one test method: names, message, start and end times and a completion flag.
 * Getters marked with SimplePropertyAttribute are exposed as simple properties; the dates and the
 * duration are not.
 */
package kd.bos.form.unittest;

import java.util.Date;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class KDUnitTestCaseResult {
	private String name;
	private String methodName;
	private String message;
	private Date startTime;
	private Date endTime;
	private long consumeTime;
	private boolean completed;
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
	 * Computed on each call as end minus start in milliseconds, for example 5000 and 5300 give
	 * 300. It throws NullPointerException if either date is still null.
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

}
