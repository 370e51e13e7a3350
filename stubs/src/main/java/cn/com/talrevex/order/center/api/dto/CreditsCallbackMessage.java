/*
 * Stand-in for the order-center API (another server's, not served by any registry): the result of
 * a credits request, whose message is the developer's JSON reply.
 */
package cn.com.talrevex.order.center.api.dto;

import cn.com.talrevex.api.bo.credits.CreditsResponse;

/**
 * 积分请求回调消息
 */
public class CreditsCallbackMessage extends CreditsResponse {

    private static final long serialVersionUID = 1L;

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
