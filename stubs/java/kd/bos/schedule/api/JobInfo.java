// Stand-in for the platform: a job to dispatch (its task class and params).
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

public class JobInfo {
	private String id;
	private String appId;
	private JobType jobType;
	private long runByUserId;
	private long runByOrgId;
	private String name;
	private String taskClassname;
	private Map<String, Object> params = new HashMap<>();
	private Boolean canStop;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public JobType getJobType() {
		return jobType;
	}

	public void setJobType(JobType jobType) {
		this.jobType = jobType;
	}

	public long getRunByUserId() {
		return runByUserId;
	}

	public void setRunByUserId(long runByUserId) {
		this.runByUserId = runByUserId;
	}

	public long getRunByOrgId() {
		return runByOrgId;
	}

	public void setRunByOrgId(long runByOrgId) {
		this.runByOrgId = runByOrgId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTaskClassname() {
		return taskClassname;
	}

	public void setTaskClassname(String taskClassname) {
		this.taskClassname = taskClassname;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	public Boolean getCanStop() {
		return canStop;
	}

	public void setCanStop(Boolean canStop) {
		this.canStop = canStop;
	}
}
