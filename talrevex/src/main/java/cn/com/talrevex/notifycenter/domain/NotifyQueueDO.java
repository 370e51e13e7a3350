/*
 * Represents one queued exchange-result notification, identified by app id, partner user id and
 * the order numbers on both sides, plus a result flag. It is Serializable with serialVersionUID
 * fixed at 1, so instances can be written out and read back.
 */
package cn.com.talrevex.notifycenter.domain;

import java.io.Serializable;

/**
 * 兑换结果通知队列记录
 */
public class NotifyQueueDO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long appId;
    private String partnerUserId;
    private String talrevexOrderNum;
    private String developerBizId;
    /**
     * Boxed Boolean, so it can be null as well as true or false, and unboxing a null value throws.
     */
    private Boolean result;

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public String getPartnerUserId() {
        return partnerUserId;
    }

    public void setPartnerUserId(String partnerUserId) {
        this.partnerUserId = partnerUserId;
    }

    public String getTalrevexOrderNum() {
        return talrevexOrderNum;
    }

    public void setTalrevexOrderNum(String talrevexOrderNum) {
        this.talrevexOrderNum = talrevexOrderNum;
    }

    public String getDeveloperBizId() {
        return developerBizId;
    }

    public void setDeveloperBizId(String developerBizId) {
        this.developerBizId = developerBizId;
    }

    public Boolean getResult() {
        return result;
    }

    public void setResult(Boolean result) {
        this.result = result;
    }
}
