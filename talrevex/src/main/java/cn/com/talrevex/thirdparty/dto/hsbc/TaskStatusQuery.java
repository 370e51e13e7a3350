/*
 * Holds the parameters of a task-status query: the user's id at the bank, the app id, and the task
 * ids to check. It is sent as the request body of doTaskStatusQuery, whose contract requires
 * partnerUserId and talrevexAppId. It is Serializable with serialVersionUID fixed at 1.
 */
package cn.com.talrevex.thirdparty.dto.hsbc;

import java.io.Serializable;
import java.util.List;

/**
 * 汇丰积分任务状态查询参数
 */
public class TaskStatusQuery implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 用户在汇丰的uid */
    private String partnerUserId;

    /** 兑吧应用id */
    private Long talrevexAppId;

    /** 要查询的任务id */
    private List<String> taskIdList;

    public String getPartnerUserId() {
        return partnerUserId;
    }

    public void setPartnerUserId(String partnerUserId) {
        this.partnerUserId = partnerUserId;
    }

    public Long getTalrevexAppId() {
        return talrevexAppId;
    }

    public void setTalrevexAppId(Long talrevexAppId) {
        this.talrevexAppId = talrevexAppId;
    }

    public List<String> getTaskIdList() {
        return taskIdList;
    }

    public void setTaskIdList(List<String> taskIdList) {
        this.taskIdList = taskIdList;
    }
}
