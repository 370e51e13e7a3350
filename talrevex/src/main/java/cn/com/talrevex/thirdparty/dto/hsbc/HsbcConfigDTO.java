/*
 * Holds the per-application settings for calling the bank: the list of app ids, maps from app id
 * to PEM key text and to endpoint URLs, and two maps of parsed key objects. The text and URL maps
 * are keyed by String app id, while the parsed-key maps are keyed by Long. A lookup must therefore
 * convert the id to the type that map uses. When Jackson writes this object, each value in the two
 * parsed-key maps goes through KeyEncoder and comes out as base64 of that key's encoded bytes.
 */
package cn.com.talrevex.thirdparty.dto.hsbc;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.util.StdConverter;

import java.io.Serializable;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.List;
import java.util.Map;

/**
 * 汇丰接口配置
 */
public class HsbcConfigDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 对接汇丰的兑吧应用id */
    private List<Long> appIds;

    /** 兑吧appId -> 兑吧rsa私钥配置（PEM文本） */
    private Map<String, String> appId2RsaTalrevexPrivateKeyConfMap;

    /** 兑吧appId -> 汇丰rsa公钥配置（PEM文本） */
    private Map<String, String> appId2HsbcKeyConfMap;

    /** 兑吧appId -> 生成jwt的私钥配置（PEM文本） */
    private Map<String, String> appId2JwtKeyConfMap;

    /** 兑吧appId -> 汇丰查询用户信息地址 */
    private Map<String, String> appId2UserInfoUrlMap;

    /** 兑吧appId -> 汇丰查询积分任务列表地址 */
    private Map<String, String> appId2PointTaskListUrlMap;

    /** 兑吧appId -> 汇丰查询积分任务状态地址 */
    private Map<String, String> appId2PointTaskStatusUrlMap;

    /** 兑吧appId -> 汇丰兑换履约结果通知地址 */
    private Map<String, String> appId2HandleAwardOrderUrlMap;

    /** 兑吧appId -> 兑吧rsa私钥，json中为其编码（PKCS#8）的base64 */
    @JsonSerialize(contentConverter = KeyEncoder.class)
    private Map<Long, PrivateKey> appId2RsaTalrevexPrivateKeyMap;

    /** 兑吧appId -> 汇丰rsa公钥，json中为其编码（X.509）的base64 */
    @JsonSerialize(contentConverter = KeyEncoder.class)
    private Map<Long, PublicKey> appId2HsbcPublicKeyMap;

    /**
     * Returns the live list, not a copy. The same holds for every getter here.
     */
    public List<Long> getAppIds() {
        return appIds;
    }

    public void setAppIds(List<Long> appIds) {
        this.appIds = appIds;
    }

    /**
     * Keyed by the app id as a String. Looking it up with a Long key finds nothing.
     */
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
     * Returns the map that holds the private keys themselves, so anything that serializes or logs
     * this object exposes them in encoded form.
     */
    public Map<Long, PrivateKey> getAppId2RsaTalrevexPrivateKeyMap() {
        return appId2RsaTalrevexPrivateKeyMap;
    }

    public void setAppId2RsaTalrevexPrivateKeyMap(Map<Long, PrivateKey> appId2RsaTalrevexPrivateKeyMap) {
        this.appId2RsaTalrevexPrivateKeyMap = appId2RsaTalrevexPrivateKeyMap;
    }

    public Map<Long, PublicKey> getAppId2HsbcPublicKeyMap() {
        return appId2HsbcPublicKeyMap;
    }

    public void setAppId2HsbcPublicKeyMap(Map<Long, PublicKey> appId2HsbcPublicKeyMap) {
        this.appId2HsbcPublicKeyMap = appId2HsbcPublicKeyMap;
    }

    /**
     * 密钥对象转为其编码字节，json中即为base64文本（jdk的密钥类不能按bean序列化）
     */
    public static class KeyEncoder extends StdConverter<Key, byte[]> {

        /**
         * Static nested, so Jackson can create it through its no-argument constructor without an
         * enclosing instance.
         */
        @Override
        public byte[] convert(Key key) {
            // getEncoded can return null for a key with no encoding, and Jackson then writes null
            // for that entry.
            return key.getEncoded();
        }
    }
}
