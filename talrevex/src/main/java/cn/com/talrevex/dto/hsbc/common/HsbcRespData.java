/*
 * Holds the four base64 text fields of an encrypted response: the RSA-wrapped AES key and IV, the
 * AES ciphertext, and a signature over the plaintext. To read it, unwrap the key and IV first,
 * then decrypt the ciphertext, then check the signature against the recovered plaintext.
 */
package cn.com.talrevex.dto.hsbc.common;

import javax.validation.constraints.NotBlank;

/**
 * 汇丰响应的加密业务数据，各字段均为base64编码
 */
public class HsbcRespData {

    /** 用兑吧rsa公钥加密的aes密钥 */
    @NotBlank
    private String aesKey;

    /** 用兑吧rsa公钥加密的aes向量 */
    @NotBlank
    private String aesIvps;

    /** aes加密的业务明文 */
    @NotBlank
    private String cipherText;

    /** 汇丰rsa私钥对业务明文的签名 */
    @NotBlank
    private String signature;

    public String getAesKey() {
        return aesKey;
    }

    public void setAesKey(String aesKey) {
        this.aesKey = aesKey;
    }

    public String getAesIvps() {
        return aesIvps;
    }

    public void setAesIvps(String aesIvps) {
        this.aesIvps = aesIvps;
    }

    /**
     * Base64 text, so it must be decoded to bytes before AES decryption.
     */
    public String getCipherText() {
        return cipherText;
    }

    public void setCipherText(String cipherText) {
        this.cipherText = cipherText;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
