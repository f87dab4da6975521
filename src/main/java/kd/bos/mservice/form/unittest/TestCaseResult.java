/*
 * Serializable record of one test item's name, method name, message, start and end times, and
 * completion flag. Only the getters marked with SimplePropertyAttribute are exposed as simple
 * properties.
 */
package kd.bos.mservice.form.unittest;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 格式化测试项运行结果 TestCaseResult 实现结果序列化
 */
public class TestCaseResult implements Serializable {

    private static final long serialVersionUID = -948363885973675294L;

    private String name;
    private String methodName;
    private String message;
    private Date startTime;
    private Date endTime;
    private long consumeTime;
    private boolean completed;

    public void setName(String sName) {
        this.name = sName;
    }

    @SimplePropertyAttribute
    public String getName() {
        return this.name;
    }

    public void setMethodName(String sMethodName) {
        this.methodName = sMethodName;
    }

    @SimplePropertyAttribute
    public String getMethodName() {
        return methodName;
    }


    public void setMessage(String sMessage) {
        this.message = sMessage;
    }

    @SimplePropertyAttribute
    public String getMessage() {
        return this.message;
    }

    public void setStartTime(Date date) {
        this.startTime = date;
    }

    public Date getStartTime() {
        return this.startTime;
    }

    public void setEndTime(Date date) {
        this.endTime = date;
    }

    public Date getEndTime() {
        return this.endTime;
    }

    /**
     * The elapsed milliseconds are recomputed and stored on every call. For example, a start at
     * 1000 and an end at 1250 give 250. Both times must be set first, since both are dereferenced.
     */
    public long getConsumeTime() {
        this.consumeTime = endTime.getTime() - startTime.getTime();
        return this.consumeTime;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    @SimplePropertyAttribute
    public boolean getCompleted() {
        return this.completed;
    }
}
