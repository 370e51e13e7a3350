/*
 * Holds an assigned app id, the AES key text and a map from application id to KwwDto, bound from
 * its prefix. Nothing here checks the key length or the map entries, so a wrong key or a missing
 * application is not caught at startup. Looking up a missing id gives null.
 */
package cn.com.talrevex.constant.kouweiwang;

import cn.com.talrevex.dto.kww.KwwDto;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * kww配置
 */
@Configuration
@ConfigurationProperties(prefix = "kww")
public class KwwConfig {

    /** kww分配的appId，放在请求头里 */
    private String kwwAppId;

    /** 报文AES密钥（16、24或32字节） */
    private String aesKey;

    /** 应用id -> 该应用的推送地址 */
    private Map<Long, KwwDto> pushUrlMap = new HashMap<>();

    public String getKwwAppId() {
        return kwwAppId;
    }

    public void setKwwAppId(String kwwAppId) {
        this.kwwAppId = kwwAppId;
    }

    public String getAesKey() {
        return aesKey;
    }

    public void setAesKey(String aesKey) {
        this.aesKey = aesKey;
    }

    public Map<Long, KwwDto> getPushUrlMap() {
        return pushUrlMap;
    }

    public void setPushUrlMap(Map<Long, KwwDto> pushUrlMap) {
        this.pushUrlMap = pushUrlMap;
    }
}
