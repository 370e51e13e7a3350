/*
 * Carries one virtual-goods exchange to ApiStrategy, which builds the request from it and reads
 * the reply against it. It holds the app, order and consumer ids, the target address and the auth
 * parameters. The ids are Strings, so numeric ids are converted before setting. The auth map is
 * held by reference, so later changes to it show here.
 */
package cn.com.talrevex.domain;

import java.io.Serializable;
import java.util.Map;

/**
 * 虚拟商品兑换请求
 */
public class SupplierRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String orderId;
    private String consumerId;
    private String httpUrl;
    private Map<String, String> authParams;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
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

    public Map<String, String> getAuthParams() {
        return authParams;
    }

    public void setAuthParams(Map<String, String> authParams) {
        this.authParams = authParams;
    }
}
