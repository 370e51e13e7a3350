/*
 * Decrypted user-info reply with the user's uid, point balance and account status. The status is
 * kept as received text. A missing balance stays null rather than 0, so unboxing it without a
 * check throws.
 */
package cn.com.talrevex.dto.hsbc;

/**
 * 汇丰用户信息响应（解密后）
 */
public class HsbcUserInfoRespData {

    /** 用户在汇丰的uid */
    private String uid;

    /** 用户积分 */
    private Long credits;

    /** 账户状态 */
    private String accountStatus;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Long getCredits() {
        return credits;
    }

    public void setCredits(Long credits) {
        this.credits = credits;
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
    }
}
