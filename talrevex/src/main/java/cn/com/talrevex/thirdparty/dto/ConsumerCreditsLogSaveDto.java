/*
 * Carries one credits-log record to be inserted, as the input to the credits-log service's save
 * methods. Its fields map one-to-one onto consumer_credits_log columns. gmtCreate is read only
 * when saving expire records. It is Serializable with serialVersionUID fixed at 1.
 */
package cn.com.talrevex.thirdparty.dto;

import cn.com.talrevex.thirdparty.enums.CreditsLogChangeTypeEnum;
import cn.com.talrevex.thirdparty.enums.CreditsLogStatusEnum;

import java.io.Serializable;
import java.util.Date;

/**
 * 用户积分详单
 */
public class ConsumerCreditsLogSaveDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long consumerId;
    private Long appId;
    private String bizType;
    /**
     * Written to the table as its toString text by the insert helper. A null becomes SQL NULL.
     * logStatus is handled the same way.
     */
    private CreditsLogChangeTypeEnum changeType;
    private CreditsLogStatusEnum logStatus;
    private String bizId;
    private String developerBizId;
    private String relationType;
    private String relationId;
    /**
     * Optional: a null value is written as a null order_time.
     */
    private Date orderTime;
    /**
     * Ordinary save ignores this and stamps the current time. saveExpireRecords uses it as
     * gmt_create and throws a NullPointerException if it is null.
     */
    private Date gmtCreate;

    public Long getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(Long consumerId) {
        this.consumerId = consumerId;
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public CreditsLogChangeTypeEnum getChangeType() {
        return changeType;
    }

    public void setChangeType(CreditsLogChangeTypeEnum changeType) {
        this.changeType = changeType;
    }

    public CreditsLogStatusEnum getLogStatus() {
        return logStatus;
    }

    public void setLogStatus(CreditsLogStatusEnum logStatus) {
        this.logStatus = logStatus;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getDeveloperBizId() {
        return developerBizId;
    }

    public void setDeveloperBizId(String developerBizId) {
        this.developerBizId = developerBizId;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getRelationId() {
        return relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public Date getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(Date orderTime) {
        this.orderTime = orderTime;
    }

    public Date getGmtCreate() {
        return gmtCreate;
    }

    public void setGmtCreate(Date gmtCreate) {
        this.gmtCreate = gmtCreate;
    }
}
