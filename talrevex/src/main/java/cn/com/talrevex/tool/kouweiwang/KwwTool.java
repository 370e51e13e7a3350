/*
 * Wraps Hutool AES with a key read from KwwConfig. aesEncrypt and aesDecrypt are inverses over
 * UTF-8 text, so a reply encrypted by one instance decrypts with any other holding the same key.
 * isJsonString lets callers tell a reply that arrived as plain JSON from one that arrived as
 * ciphertext.
 */
package cn.com.talrevex.tool.kouweiwang;

import cn.com.talrevex.constant.kouweiwang.KwwConfig;
import cn.hutool.crypto.SecureUtil;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/**
 * kww报文加解密工具：AES/ECB/PKCS5Padding，密钥取自配置，密文base64编码
 */
@Component
public class KwwTool {

    @Resource
    private KwwConfig kwwConfig;

    /**
     * aes加密
     * @param plainText 明文
     * @return base64编码的密文
     */
    public String aesEncrypt(String plainText) {
        return SecureUtil.aes(key()).encryptBase64(plainText, StandardCharsets.UTF_8);
    }

    /**
     * aes解密
     * @param cipherText base64编码的密文
     * @return 明文
     */
    public String aesDecrypt(String cipherText) {
        return SecureUtil.aes(key()).decryptStr(cipherText, StandardCharsets.UTF_8);
    }

    /**
     * 是否为json对象或数组（开发者出错时返回明文json）
     */
    public boolean isJsonString(String text) {
        // trimToEmpty turns null into an empty string, so null or blank input reaches the prefix
        // check and returns false without throwing.
        String trimmed = StringUtils.trimToEmpty(text);
        // The prefix check rejects base64 ciphertext and other plain text cheaply, so only text
        // that starts like an object or array is handed to the parser.
        if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) {
            return false;
        }
        try {
            JSON.parse(trimmed);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The key is read from configuration on each call, and its UTF-8 byte length must be a valid
     * AES key size: 16, 24 or 32 bytes.
     */
    private byte[] key() {
        return kwwConfig.getAesKey().getBytes(StandardCharsets.UTF_8);
    }
}
