/*
 * Stand-in for the company's credits SDK (not served by any registry): the parameters of an
 * exchange-result notice to the developer. This service only passes it on.
 */
package cn.com.talrevex.credits.sdk;

import java.io.Serializable;

/**
 * 兑换结果通知参数
 */
public class CreditNotifyParams implements Serializable {

    private static final long serialVersionUID = 1L;
}
