package cn.com.talrevex.thirdparty.dto.kouweiwang;

import java.io.Serializable;

/**
 * kww订单同步、兑换结果通知请求体，序列化为json后加密发给开发者
 */
public class KwwOrderSyncDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 订单号 */
    private String orderNum;

    /** 开发者用户id */
    private String userId;

    /** 订单状态 */
    private String status;

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
