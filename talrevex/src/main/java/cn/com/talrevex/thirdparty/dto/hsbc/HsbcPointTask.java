/*
 * Describes one bank points task, with id, name and points reward, passed through unchanged from
 * the bank. It is the element type of the list returned by the task-list query.
 */
package cn.com.talrevex.thirdparty.dto.hsbc;

import java.io.Serializable;

/**
 * 汇丰积分任务，按汇丰返回原样透传
 */
public class HsbcPointTask implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 任务id */
    private String taskId;

    /** 任务名称 */
    private String taskName;

    /** 完成任务可得积分 */
    private Long points;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    /**
     * Boxed Long, so it can be null. Unboxing it without a check throws.
     */
    public Long getPoints() {
        return points;
    }

    public void setPoints(Long points) {
        this.points = points;
    }
}
