/*
 * Holds the decrypted business data of a virtual-goods exchange response: a status string, the
 * user's remaining credits, and an error message used on failure. It is a plain mutable bean with
 * no validation.
 */
package cn.com.talrevex.dto.hsbc;

/**
 * 汇丰虚拟商品兑换响应（解密后）
 */
public class HsbcVirtualRespData {

    /** 兑换状态：success、process、fail */
    private String status;

    /** 用户剩余积分 */
    private Long credits;

    /** 失败原因 */
    private String errorMessage;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getCredits() {
        return credits;
    }

    public void setCredits(Long credits) {
        this.credits = credits;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
