/*
 * Decrypted reply to a credits add or deduct, with the remaining balance and the other side's
 * serial number. A missing balance stays null, not 0.
 */
package cn.com.talrevex.dto.hsbc;

/**
 * 汇丰加减积分响应（解密后）
 */
public class HsbcCreditsRespData {

    /** 用户剩余积分 */
    private Long credits;

    /** 汇丰侧的业务流水号 */
    private String bizId;

    public Long getCredits() {
        return credits;
    }

    public void setCredits(Long credits) {
        this.credits = credits;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }
}
