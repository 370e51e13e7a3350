/*
 * Binds per-application settings from its prefix. Once binding is done, it turns each listed
 * application's two RSA key texts into key objects stored in two maps keyed by Long id. The text
 * maps are keyed by the id as a String and the key maps by Long, so a lookup must use the matching
 * form. The key maps are filled only in initKeys and have no setters. The jwt key text and the
 * four address maps are only held here, not parsed.
 */
package cn.com.talrevex.constant.hsbc;

import cn.com.talrevex.tool.hsbc.SignUtil;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 汇丰接口配置，各项按兑吧appId区分。
 * 密钥以PEM文本配置，启动时按appIds生成密钥对象；未配置密钥的应用在请求时才报错
 */
@Configuration
@ConfigurationProperties(prefix = "hsbc")
public class HsbcConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(HsbcConfig.class);

    /** 对接汇丰的兑吧应用id */
    private List<Long> appIds = new ArrayList<>();

    /** 兑吧appId -> 兑吧rsa私钥配置（PKCS#8 PEM文本） */
    private Map<String, String> appId2RsaTalrevexPrivateKeyConfMap = new HashMap<>();

    /** 兑吧appId -> 汇丰rsa公钥配置（X.509 PEM文本） */
    private Map<String, String> appId2HsbcKeyConfMap = new HashMap<>();

    /** 兑吧appId -> 生成jwt的rsa私钥配置（PKCS#8 PEM文本，不少于2048位） */
    private Map<String, String> appId2JwtKeyConfMap = new HashMap<>();

    /** 兑吧appId -> 汇丰查询用户信息地址 */
    private Map<String, String> appId2UserInfoUrlMap = new HashMap<>();

    /** 兑吧appId -> 汇丰查询积分任务列表地址 */
    private Map<String, String> appId2PointTaskListUrlMap = new HashMap<>();

    /** 兑吧appId -> 汇丰查询积分任务状态地址 */
    private Map<String, String> appId2PointTaskStatusUrlMap = new HashMap<>();

    /** 兑吧appId -> 汇丰兑换履约结果通知地址 */
    private Map<String, String> appId2HandleAwardOrderUrlMap = new HashMap<>();

    /** 兑吧appId -> 兑吧rsa私钥，由配置生成 */
    private final Map<Long, PrivateKey> appId2RsaTalrevexPrivateKeyMap = new HashMap<>();

    /** 兑吧appId -> 汇丰rsa公钥，由配置生成 */
    private final Map<Long, PublicKey> appId2HsbcPublicKeyMap = new HashMap<>();

    /**
     * 按appIds读取密钥配置，生成密钥对象。配置为空的跳过，配置有误的启动失败
     */
    @PostConstruct
    public void initKeys() {
        // Only ids listed in appIds are read, so key text set for an id missing from that list is
        // never parsed. The id is turned into its map key with String.valueOf, so appId 1001 reads
        // key "1001".
        for (Long appId : appIds) {
            String privateKeyConf = appId2RsaTalrevexPrivateKeyConfMap.get(String.valueOf(appId));
            String hsbcKeyConf = appId2HsbcKeyConfMap.get(String.valueOf(appId));
            // StringUtils.isBlank also counts whitespace-only text as missing. The warning is
            // logged if either text is missing, but the other one is still parsed below.
            if (StringUtils.isBlank(privateKeyConf) || StringUtils.isBlank(hsbcKeyConf)) {
                LOGGER.warn("[hsbc]未配置rsa密钥，appId = {}", appId);
            }
            // Any GeneralSecurityException ends initialization for every id, not just the one at
            // fault. The exception escapes @PostConstruct, so the context fails to start.
            try {
                // Each key is parsed on its own. An id with only a private key text gets an entry
                // in the private key map and none in the public one.
                if (StringUtils.isNotBlank(privateKeyConf)) {
                    appId2RsaTalrevexPrivateKeyMap.put(appId, SignUtil.readPrivateFromPEMFile(privateKeyConf));
                }
                if (StringUtils.isNotBlank(hsbcKeyConf)) {
                    appId2HsbcPublicKeyMap.put(appId, SignUtil.readPublicFromPEMFile(hsbcKeyConf));
                }
            } catch (GeneralSecurityException e) {
                // The message names the failing id, and the cause keeps the parser's detail.
                throw new IllegalStateException(String.format("[hsbc]密钥配置有误，appId = %s", appId), e);
            }
        }
    }

    /**
     * Returns the bound list itself; changing it after startup does not run initKeys again.
     */
    public List<Long> getAppIds() {
        return appIds;
    }

    public void setAppIds(List<Long> appIds) {
        this.appIds = appIds;
    }

    public Map<String, String> getAppId2RsaTalrevexPrivateKeyConfMap() {
        return appId2RsaTalrevexPrivateKeyConfMap;
    }

    public void setAppId2RsaTalrevexPrivateKeyConfMap(Map<String, String> appId2RsaTalrevexPrivateKeyConfMap) {
        this.appId2RsaTalrevexPrivateKeyConfMap = appId2RsaTalrevexPrivateKeyConfMap;
    }

    public Map<String, String> getAppId2HsbcKeyConfMap() {
        return appId2HsbcKeyConfMap;
    }

    public void setAppId2HsbcKeyConfMap(Map<String, String> appId2HsbcKeyConfMap) {
        this.appId2HsbcKeyConfMap = appId2HsbcKeyConfMap;
    }

    public Map<String, String> getAppId2JwtKeyConfMap() {
        return appId2JwtKeyConfMap;
    }

    public void setAppId2JwtKeyConfMap(Map<String, String> appId2JwtKeyConfMap) {
        this.appId2JwtKeyConfMap = appId2JwtKeyConfMap;
    }

    public Map<String, String> getAppId2UserInfoUrlMap() {
        return appId2UserInfoUrlMap;
    }

    public void setAppId2UserInfoUrlMap(Map<String, String> appId2UserInfoUrlMap) {
        this.appId2UserInfoUrlMap = appId2UserInfoUrlMap;
    }

    public Map<String, String> getAppId2PointTaskListUrlMap() {
        return appId2PointTaskListUrlMap;
    }

    public void setAppId2PointTaskListUrlMap(Map<String, String> appId2PointTaskListUrlMap) {
        this.appId2PointTaskListUrlMap = appId2PointTaskListUrlMap;
    }

    public Map<String, String> getAppId2PointTaskStatusUrlMap() {
        return appId2PointTaskStatusUrlMap;
    }

    public void setAppId2PointTaskStatusUrlMap(Map<String, String> appId2PointTaskStatusUrlMap) {
        this.appId2PointTaskStatusUrlMap = appId2PointTaskStatusUrlMap;
    }

    public Map<String, String> getAppId2HandleAwardOrderUrlMap() {
        return appId2HandleAwardOrderUrlMap;
    }

    public void setAppId2HandleAwardOrderUrlMap(Map<String, String> appId2HandleAwardOrderUrlMap) {
        this.appId2HandleAwardOrderUrlMap = appId2HandleAwardOrderUrlMap;
    }

    /**
     * Returns the live map, not a copy, so any change a caller makes is seen by every other
     * caller. An id with no key gives null.
     */
    public Map<Long, PrivateKey> getAppId2RsaTalrevexPrivateKeyMap() {
        return appId2RsaTalrevexPrivateKeyMap;
    }

    public Map<Long, PublicKey> getAppId2HsbcPublicKeyMap() {
        return appId2HsbcPublicKeyMap;
    }
}
