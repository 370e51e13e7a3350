/*
 * Holds three endpoint addresses plus an assigned app id and secret, bound from the prefix in its
 * @ConfigurationProperties when the context starts. Every field is a plain String with no default
 * and no check. A missing key leaves its field null, and that shows only where the value is used.
 */
package cn.com.talrevex.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 蒙牛接口配置
 */
@Configuration
@ConfigurationProperties(prefix = "mengniu")
public class MengNiuConfig {

    /** 获取accessToken地址 */
    private String accessTokenUrl;

    /** 同步商品地址 */
    private String syncGoodsUrl;

    /** 同步库存地址 */
    private String syncStockUrl;

    /** 蒙牛分配的appid */
    private String mengniuAppId;

    /** 蒙牛分配的secret */
    private String mengniuSecret;

    public String getAccessTokenUrl() {
        return accessTokenUrl;
    }

    /**
     * Spring Boot relaxed binding maps a key such as access-token-url onto this setter.
     */
    public void setAccessTokenUrl(String accessTokenUrl) {
        this.accessTokenUrl = accessTokenUrl;
    }

    public String getSyncGoodsUrl() {
        return syncGoodsUrl;
    }

    public void setSyncGoodsUrl(String syncGoodsUrl) {
        this.syncGoodsUrl = syncGoodsUrl;
    }

    public String getSyncStockUrl() {
        return syncStockUrl;
    }

    public void setSyncStockUrl(String syncStockUrl) {
        this.syncStockUrl = syncStockUrl;
    }

    public String getMengniuAppId() {
        return mengniuAppId;
    }

    public void setMengniuAppId(String mengniuAppId) {
        this.mengniuAppId = mengniuAppId;
    }

    public String getMengniuSecret() {
        return mengniuSecret;
    }

    public void setMengniuSecret(String mengniuSecret) {
        this.mengniuSecret = mengniuSecret;
    }
}
