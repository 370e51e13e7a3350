/*
 * Stand-in for the company's credits SDK (not served by any registry): the parameters of a
 * credits-consume call to the developer, of which this service reads the uid and the credits.
 */
package cn.com.talrevex.credits.sdk;

import java.io.Serializable;

/**
 * 积分消耗参数
 */
public class CreditConsumeParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private String uid;
    private Long credits;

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
}
