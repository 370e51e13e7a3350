/*
 * Empty serializable record type, taken as a parameter by ApiStrategy.
 */
package cn.com.talrevex.domain;

import java.io.Serializable;

/**
 * 订单状态推送的http消息记录
 */
public class HttpMessageDO implements Serializable {

    private static final long serialVersionUID = 1L;
}
