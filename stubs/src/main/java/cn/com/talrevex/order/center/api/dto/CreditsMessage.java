/*
 * Stand-in for the order-center API (another server's, not served by any registry): a credits
 * deduction request for the developer's interface.
 */
package cn.com.talrevex.order.center.api.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * 扣积分请求消息
 */
public class CreditsMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String httpUrl;
    private String relationId;
    private String relationType;
    private Map<String, String> params;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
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
}
