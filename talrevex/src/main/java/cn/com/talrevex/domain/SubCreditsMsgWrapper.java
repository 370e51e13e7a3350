/*
 * Pairs a deduction message from the queue with the address it is sent to, so
 * getMqSubCreditsHttpRequest gets both in one argument. Both fields start null, and nothing here
 * checks them.
 */
package cn.com.talrevex.domain;

import cn.com.talrevex.api.bo.subcredits.SubCreditsMsgDto;

import java.io.Serializable;

/**
 * 扣积分MQ消息的包装，带请求开发者的地址
 */
public class SubCreditsMsgWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private String httpUrl;
    private SubCreditsMsgDto subCreditsMsg;

    public String getHttpUrl() {
        return httpUrl;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    public SubCreditsMsgDto getSubCreditsMsg() {
        return subCreditsMsg;
    }

    public void setSubCreditsMsg(SubCreditsMsgDto subCreditsMsg) {
        this.subCreditsMsg = subCreditsMsg;
    }
}
