/*
 * Stand-in for the company's credits API library (not served by any registry): the deduction
 * message carried through the message queue. Only the members this service reads are here.
 */
package cn.com.talrevex.api.bo.subcredits;

import cn.com.talrevex.api.enums.subcredits.SubCreditsType;
import cn.com.talrevex.credits.sdk.CreditConsumeParams;

import java.io.Serializable;
import java.util.Map;

/**
 * 扣积分消息
 */
public class SubCreditsMsgDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long consumerId;
    private Long appId;
    private String relationId;
    private SubCreditsType relationType;
    private Map<String, String> params;
    private Map<String, String> authParams;
    private CreditConsumeParams creditConsumeParams;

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

    public String getRelationId() {
        return relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public SubCreditsType getRelationType() {
        return relationType;
    }

    public void setRelationType(SubCreditsType relationType) {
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

    public CreditConsumeParams getCreditConsumeParams() {
        return creditConsumeParams;
    }

    public void setCreditConsumeParams(CreditConsumeParams creditConsumeParams) {
        this.creditConsumeParams = creditConsumeParams;
    }
}
