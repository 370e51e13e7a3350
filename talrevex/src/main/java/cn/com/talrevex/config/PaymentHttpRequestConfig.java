/*
 * Holds the three timeouts and the connection limit that BeanConfig reads to build the
 * wxPayHttpClient pool, bound from its prefix. The fields are primitive ints, so an unset key
 * stays 0, and RequestConfig treats a timeout of 0 as no timeout at all.
 */
package cn.com.talrevex.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 微信支付http请求配置，时间单位毫秒
 */
@Configuration
@ConfigurationProperties(prefix = "payment.http")
public class PaymentHttpRequestConfig {

    /** 建立连接超时 */
    private int wxPayConnectionTimeout;

    /** 从连接池获取连接超时 */
    private int wxPayConnectionRequestTimeout;

    /** 读取数据超时 */
    private int wxPayHttpTimeout;

    /** 最大连接数 */
    private int wxPayMaxConnection;

    public int getWxPayConnectionTimeout() {
        return wxPayConnectionTimeout;
    }

    public void setWxPayConnectionTimeout(int wxPayConnectionTimeout) {
        this.wxPayConnectionTimeout = wxPayConnectionTimeout;
    }

    public int getWxPayConnectionRequestTimeout() {
        return wxPayConnectionRequestTimeout;
    }

    public void setWxPayConnectionRequestTimeout(int wxPayConnectionRequestTimeout) {
        this.wxPayConnectionRequestTimeout = wxPayConnectionRequestTimeout;
    }

    public int getWxPayHttpTimeout() {
        return wxPayHttpTimeout;
    }

    public void setWxPayHttpTimeout(int wxPayHttpTimeout) {
        this.wxPayHttpTimeout = wxPayHttpTimeout;
    }

    /**
     * BeanConfig uses this one value for both the total and the per-route limit. HttpClientBuilder
     * ignores a value of 0 and keeps its own pool limits.
     */
    public int getWxPayMaxConnection() {
        return wxPayMaxConnection;
    }

    public void setWxPayMaxConnection(int wxPayMaxConnection) {
        this.wxPayMaxConnection = wxPayMaxConnection;
    }
}
