// Stand-in for the platform: the state of a dispatched task; getData() is the JSON of what the
// task gave to feedbackCustomdata.
package kd.bos.schedule.api;

public class TaskInfo {
	private String id;
	private String jobId;
	private int progress;
	private String desc;
	private String data;
	private boolean taskEnd;
	private boolean stop;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public boolean isTaskEnd() {
		return taskEnd;
	}

	public void setTaskEnd(boolean taskEnd) {
		this.taskEnd = taskEnd;
	}

	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}
}
