/*
 * Stand-in for the order-center API (another server's, not served by any registry): an order, of
 * which this service reads the brief and the charge mode.
 */
package cn.com.talrevex.order.center.api.dto;

import java.io.Serializable;

/**
 * 订单
 */
public class OrdersDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long consumerId;
    private String brief;
    private String chargeMode;

    public Long getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(Long consumerId) {
        this.consumerId = consumerId;
    }

    public String getBrief() {
        return brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public String getChargeMode() {
        return chargeMode;
    }

    public void setChargeMode(String chargeMode) {
        this.chargeMode = chargeMode;
    }
}
