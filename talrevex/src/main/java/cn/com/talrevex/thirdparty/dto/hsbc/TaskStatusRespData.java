/*
 * Wraps the per-task statuses returned by a task-status query. The nested TaskStatus bean pairs a
 * task id with its status string, both passed through as the bank sent them.
 */
package cn.com.talrevex.thirdparty.dto.hsbc;

import java.io.Serializable;
import java.util.List;

/**
 * 汇丰积分任务状态查询结果，查询失败时taskStatusList为空
 */
public class TaskStatusRespData implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 各任务的状态 */
    private List<TaskStatus> taskStatusList;

    /**
     * The field stays null until it is set, so a response that never set it yields null rather
     * than an empty list.
     */
    public List<TaskStatus> getTaskStatusList() {
        return taskStatusList;
    }

    public void setTaskStatusList(List<TaskStatus> taskStatusList) {
        this.taskStatusList = taskStatusList;
    }

    /**
     * 一个任务的状态，按汇丰返回原样透传
     */
    public static class TaskStatus implements Serializable {

        private static final long serialVersionUID = 1L;

        /** 任务id */
        private String taskId;

        /** 任务状态 */
        private String status;

        public String getTaskId() {
            return taskId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        /**
         * Raw status text from the bank. No set of allowed values is defined here, so comparisons
         * depend on the bank's strings.
         */
        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }
}
