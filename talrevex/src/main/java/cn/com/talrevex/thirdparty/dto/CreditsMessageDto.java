/*
 * Extends CreditsRequest with the fields of a credits-add message: string ids, the target HTTP
 * URL, a timestamp, business and relation ids, and two string maps for ordinary and authentication
 * parameters. As a CreditsRequest it can be passed, with its response, to the credits-log service.
 * There the first extractor that supports it builds the log record.
 */
package cn.com.talrevex.thirdparty.dto;

import cn.com.talrevex.api.bo.credits.CreditsRequest;

import java.util.Map;

/**
 * 加积分请求消息
 */
public class CreditsMessageDto extends CreditsRequest {

    private static final long serialVersionUID = 1L;

    /**
     * appId and consumerId are Strings here, while ConsumerCreditsLogSaveDto holds them as Long,
     * so copying them into that record needs a conversion.
     */
    private String appId;
    private String consumerId;
    private String httpUrl;
    /**
     * Boxed, so it can be null. This class fixes no unit for it.
     */
    private Long timestamp;
    private String bizId;
    private String relationId;
    private String relationType;
    /**
     * Both maps are stored by reference, so a caller that keeps the map it passed in sees later
     * changes, and the reverse.
     */
    private Map<String, String> params;
    private Map<String, String> authParams;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getRelationId() {
        return relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public Map<String, String> getAuthParams() {
        return authParams;
    }

    public void setAuthParams(Map<String, String> authParams) {
        this.authParams = authParams;
    }
}
