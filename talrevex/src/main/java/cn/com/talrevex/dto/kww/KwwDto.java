/*
 * Holds one application's two kww push addresses, for order sync and for exchange result
 * notification, as plain strings with no validation or defaults.
 */
package cn.com.talrevex.dto.kww;

/**
 * 一个应用的kww推送地址
 */
public class KwwDto {

    /** 订单同步地址 */
    private String orderSyncUrl;

    /** 兑换结果通知地址 */
    private String notifyOrderResultUrl;

    public String getOrderSyncUrl() {
        return orderSyncUrl;
    }

    public void setOrderSyncUrl(String orderSyncUrl) {
        this.orderSyncUrl = orderSyncUrl;
    }

    public String getNotifyOrderResultUrl() {
        return notifyOrderResultUrl;
    }

    public void setNotifyOrderResultUrl(String notifyOrderResultUrl) {
        this.notifyOrderResultUrl = notifyOrderResultUrl;
    }
}
