/*
 * Supplies the cryptography and per-app configuration lookups used to exchange encrypted, signed
 * messages with the partner configured in HsbcConfig. RSA signing and RSA/ECB/PKCS1 encryption use
 * key pairs looked up by app id. AES-256-CBC with random keys and 16-byte vectors handles the bulk
 * data. generateToken builds a "JWS "-prefixed JWT signed with a per-app PEM configuration. The
 * find*ByAppId methods all read maps from HsbcConfig and throw IllegalArgumentException when an
 * entry is absent, so callers see missing configuration as an exception rather than a null.
 */
package cn.com.talrevex.tool.hsbc;

import cn.com.talrevex.constant.hsbc.HsbcConfig;
import cn.com.talrevex.consumer.center.api.dto.ConsumerExtraDto;
import cn.com.talrevex.consumer.center.api.remoteservice.RemoteConsumerExtraService;
import cn.com.talrevex.wolf.dubbo.DubboResult;
import cn.hutool.crypto.digest.DigestAlgorithm;
import cn.hutool.crypto.digest.Digester;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import io.jsonwebtoken.Jwts;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.Base64Utils;

/**
 * 汇丰接口请求验签工具类
 */
@Component
public class HsbcTool {

    /** 签名方式 */
    private static final String SHA256_WITH_RSA = "SHA256withRSA";

    /** 加密算法/分组加密模式/分组填充方式 */
    private static final String AES_PADDING_MODE = "AES/CBC/PKCS5Padding";

    /** rsa加密方式 */
    private static final String RSA_PADDING_MODE = "RSA/ECB/PKCS1Padding";

    /** 算法 */
    private static final String ALGORITHM_AES = "AES";

    /** jwt请求头前缀 */
    private static final String JWT_TOKEN_PREFIX = "JWS ";

    /** 兑吧rsa最大加密内容长度 */
    private static final int TALREVEX_RSA_MAX_ENCRYPT_LEN = 245;

    /** 汇丰rsa最大解密内容长度 */
    private static final int HSBC_RSA_MAX_DECRYPT_LEN = 256;

    /** aes向量长度 */
    private static final int VECTOR_LENGTH = 16;

    /** aes密钥长度 */
    private static final int KEY_LENGTH = 256;

    @Resource
    private HsbcConfig hsbcConfig;

    @Resource
    private RemoteConsumerExtraService remoteConsumerExtraService;

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * 对明文字符串签名 算法 SHA256withRSA
     * @param plainText 待签名报文字符串
     * @param rsaTalrevexPrivateKey 兑吧rsa私钥
     * @return base64编码的签名
     * @throws Exception
     */
    public String sign(String plainText, PrivateKey rsaTalrevexPrivateKey) throws Exception {
        // sha256做hash再私钥签名
        Signature sign = Signature.getInstance(SHA256_WITH_RSA);
        // Signs the UTF-8 bytes of the text, so the verifier must hash the same string in UTF-8.
        // The raw signature is returned Base64 encoded.
        sign.initSign(rsaTalrevexPrivateKey);
        sign.update(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeBase64String(sign.sign());
    }

    /**
     * 验证签名 验签
     * @param origin 签名字节数组
     * @param hsbcPublicKey 汇丰公钥
     * @param param 待验签原始数据string
     * @return true or false
     */
    public boolean verifySign(byte[] origin, PublicKey hsbcPublicKey, String param) throws Exception {
        Signature signature = Signature.getInstance(SHA256_WITH_RSA);
        // Unlike sign, which returns Base64 text, this expects the signature already decoded into
        // bytes. A mismatch returns false, while a malformed signature or key surfaces as an
        // exception.
        signature.initVerify(hsbcPublicKey);
        signature.update(param.getBytes(StandardCharsets.UTF_8));
        return signature.verify(origin);
    }

    /**
     * aes加密 cbc/PKCS5补码 base64编码输出
     * @param plainText 入参明文参数
     * @param key 加密密钥
     * @param vector 加密向量字节组
     * @return 密文加密字符串
     * @throws Exception
     */
    public String aesEncrypt(String plainText, byte[] key, byte[] vector) throws Exception {

        // Rejects a vector whose length is not a multiple of 16, for example 15 or 20 bytes,
        // before any cipher work.
        if (vector.length % VECTOR_LENGTH != 0) {
            throw new IllegalArgumentException(String.format("向量长度异常 期望=%s 实际=%s", VECTOR_LENGTH, vector.length));
        }
        IvParameterSpec ivParameterSpec = new IvParameterSpec(vector);
        // The key length selects the AES variant: 16, 24 or 32 bytes. generateAesKey produces 32.
        SecretKey secretKeySpec = new SecretKeySpec(key, ALGORITHM_AES);
        Cipher cipher = Cipher.getInstance(AES_PADDING_MODE);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        // PKCS5 padding always adds 1 to 16 bytes. For example, a 20-byte UTF-8 text gives 32
        // cipher bytes, and a 16-byte text also gives 32.
        byte[] bytes = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

        return Base64Utils.encodeToString(bytes);
    }

    /**
     * aes解码
     * @param cipherText 密文字节数组
     * @param key 加密密钥
     * @param vector 加密向量字节组
     * @return 明文字符串
     * @throws Exception
     */
    public String aesDecrypt(byte[] cipherText, byte[] key, byte[] vector) throws Exception {
        if (vector.length % VECTOR_LENGTH != 0) {
            throw new IllegalArgumentException(String.format("向量长度异常 期望=%s 实际=%s", VECTOR_LENGTH, vector.length));
        }
        IvParameterSpec ivParameterSpec = new IvParameterSpec(vector);
        SecretKey secretKeySpec = new SecretKeySpec(key, ALGORITHM_AES);
        Cipher cipher = Cipher.getInstance(AES_PADDING_MODE);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        // Needs the same key and vector that aesEncrypt used. With a wrong key the padding check
        // typically fails and doFinal throws.
        byte[] bytes = cipher.doFinal(cipherText);

        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * 生成aes向量 16字节
     * @return 随机生成的向量字节数组
     * @throws NoSuchAlgorithmException 不存在此算法异常
     */
    public byte[] generateAesVector() throws NoSuchAlgorithmException {
        // NativePRNGNonBlocking is a provider on Unix-like JDKs. Where it is absent, getInstance
        // throws NoSuchAlgorithmException. generateSeed returns exactly 16 fresh bytes.
        SecureRandom sr = SecureRandom.getInstance("NativePRNGNonBlocking");
        return sr.generateSeed(VECTOR_LENGTH);
    }

    /**
     * 生成aes密钥 256位
     * @return aes密钥
     * @throws NoSuchAlgorithmException 不存在此算法异常
     */
    public byte[] generateAesKey() throws NoSuchAlgorithmException {
        KeyGenerator kg = KeyGenerator.getInstance(ALGORITHM_AES);
        // 256 bits gives a 32-byte encoded key, which is the form aesEncrypt and aesDecrypt take.
        kg.init(KEY_LENGTH);
        SecretKey secretKey = kg.generateKey();
        return secretKey.getEncoded();
    }

    /**
     * 用汇丰公钥rsa加密，超长内容分段加密
     * @param plainText 入参明文字节数组
     * @param hsbcPublicKey 汇丰公钥
     * @return 密文
     * @throws Exception
     */
    public byte[] rsaEncrypt(byte[] plainText, PublicKey hsbcPublicKey) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA_PADDING_MODE);
        cipher.init(Cipher.ENCRYPT_MODE, hsbcPublicKey);
        // With PKCS#1 v1.5 padding, one block carries at most the modulus length minus 11 bytes,
        // which is 245 for a 2048-bit key. Longer input goes through doSplit.
        return plainText.length > TALREVEX_RSA_MAX_ENCRYPT_LEN ? doSplit(plainText, cipher, TALREVEX_RSA_MAX_ENCRYPT_LEN) : cipher.doFinal(plainText);
    }

    /**
     * 用兑吧私钥rsa解密，超长内容分段解密
     * @param cipherText 密文字节数组
     * @return 明文字节数组
     * @throws Exception
     */
    public byte[] rsaDecrypt(byte[] cipherText, PrivateKey rsaTalrevexPrivateKey) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA_PADDING_MODE);
        cipher.init(Cipher.DECRYPT_MODE, rsaTalrevexPrivateKey);
        // Each RSA ciphertext block is one modulus length, 256 bytes for a 2048-bit key. Longer
        // input is therefore decrypted in 256-byte slices.
        return cipherText.length > HSBC_RSA_MAX_DECRYPT_LEN ? doSplit(cipherText, cipher, HSBC_RSA_MAX_DECRYPT_LEN) : cipher.doFinal(cipherText);
    }

    /**
     * 超过最大长度拆分处理
     * @param cipherText
     * @param cipher
     * @param threshold
     * @return
     * @throws Exception
     */
    private byte[] doSplit(byte[] cipherText, Cipher cipher, int threshold) throws Exception {
        // Cuts the input into threshold-sized chunks, runs doFinal on each, and concatenates the
        // outputs in order. doFinal resets the cipher after each call, so one initialized cipher
        // serves every chunk. For example, 600 bytes with threshold 245 become chunks of 245, 245
        // and 110. With a 2048-bit key each yields 256 bytes, giving 768, which rsaDecrypt later
        // splits back into three blocks.
        int len = cipherText.length;
        int offSet = 0;
        int i = 0;
        byte[] cache = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        while (len - offSet > 0) {

            if (len - offSet > threshold) {
                cache = cipher.doFinal(cipherText, offSet, threshold);
            } else {
                cache = cipher.doFinal(cipherText, offSet, len - offSet);
            }

            out.write(cache, 0, cache.length);
            i++;
            // The offset is recomputed from the chunk count, not accumulated. The loop ends once
            // it reaches len.
            offSet = i * threshold;
        }

        out.close();
        return out.toByteArray();
    }

    /**
     * 获取问号前url
     * @param url
     * @return
     */
    public String getHostName(String url) {
        // Cuts at the first '?'. A url without '?' is returned whole.
        return StringUtils.substringBefore(url, "?");
    }

    /**
     * 获取问号后params
     * @param url
     * @return
     */
    public String getParamUrl(String url) {
        // indexOf returns -1 when there is no '?', so substring(0) returns the whole url. For
        // example, "a/b?x=1&y=2" gives "x=1&y=2".
        return url.substring(url.indexOf('?') + 1);
    }

    /**
     * 兑吧生成jwt 请求头token
     * @param claims jwt payload
     * @return
     */
    public String generateToken(Map<String, Object> claims, Long appId) throws Exception {
        // Twelve hours in milliseconds: 1000*60*60*12 = 43,200,000, which fits in int arithmetic.
        Date expireDate = new Date(System.currentTimeMillis() + 1000 * 60 * 60 * 12);

        Map<String, Object> headers = Maps.newHashMap();
        headers.put("kid", "FB9B22FCAC8C839F");
        headers.put("typ", "JWT");
        headers.put("ver", "1.0");
        headers.put("alg", "PS256");

        // The per-app configuration string is handed to SignUtil as PEM text and read as the
        // private signing key. A missing entry throws before the token is built.
        String hsbcJwtKeyConf = findHsbcJwtKeyConfByAppId(appId);
        // setClaims replaces the whole claims set, so expiration and id must be set after it or
        // they would be dropped. The result is "JWS " followed by the compact token.
        return JWT_TOKEN_PREFIX + Jwts.builder()
                .setHeaderParams(headers)
                .setClaims(claims)
                .setExpiration(expireDate)
                .setId("11111111")
                .signWith(SignUtil.readPrivateFromPEMFile(hsbcJwtKeyConf))
                .compact();
    }

    /**
     * sha256摘要
     * @param plainText 明文字符串
     * @return
     */
    public String sha256(String plainText) {
        Digester sha256 = new Digester(DigestAlgorithm.SHA256);
        // Returns the SHA-256 digest as hex: 64 characters for any input, including an empty
        // string.
        return sha256.digestHex(plainText);
    }

    /**
     * 根据商户appId查询汇丰公钥
     * @param appId 商户id
     * @return 商户对应的汇丰公钥
     */
    public PublicKey findHsbcPublicKeyByAppId(Long appId) {
        // The two key maps are keyed by the Long app id. The url and JWT maps below are keyed by
        // the id's string form, so a lookup with the wrong key type finds nothing.
        PublicKey publicKey = hsbcConfig.getAppId2HsbcPublicKeyMap().get(appId);
        if (Objects.isNull(publicKey)) {
            throw new IllegalArgumentException(String.format("汇丰公钥查询失败，appId = %s", appId));
        }
        return publicKey;
    }

    /**
     * 根据商户appId查询兑吧私钥
     * @param appId 商户id
     * @return 商户对应的兑吧私钥
     */
    public PrivateKey findTalrevexPrivateKeyByAppId(Long appId) {
        PrivateKey privateKey = hsbcConfig.getAppId2RsaTalrevexPrivateKeyMap().get(appId);
        if (Objects.isNull(privateKey)) {
            throw new IllegalArgumentException(String.format("兑吧查询失败，appId = %s", appId));
        }
        return privateKey;
    }

    /**
     * 根据商户appId查询汇丰jwt key配置
     * @param appId 商户id
     * @return 商户对应的汇丰jwt key配置
     */
    private String findHsbcJwtKeyConfByAppId(Long appId) {
        // A blank string counts as missing here, as in the two point-task lookups. The user-info
        // and award-order lookups reject only null.
        String jwtKeyConf = hsbcConfig.getAppId2JwtKeyConfMap().get(String.valueOf(appId));
        if (StringUtils.isBlank(jwtKeyConf)) {
            throw new IllegalArgumentException(String.format("汇丰jwt key配置查询失败，appId = %s", appId));
        }
        return jwtKeyConf;
    }

    /**
     * 根据商户appId查询汇丰userinfo请求地址
     * @param appId 商户id
     * @return 商户对应的汇丰userinfo请求地址
     */
    public String findUserInfoUrlByAppId(Long appId) {
        String userInfoUrl = hsbcConfig.getAppId2UserInfoUrlMap().get(String.valueOf(appId));
        if (Objects.isNull(userInfoUrl)) {
            throw new IllegalArgumentException(String.format("汇丰userInfoUrl查询失败，appId = %s", appId));
        }
        return userInfoUrl;
    }

    /**
     * 根据兑吧appId查询汇丰查询积分任务列表地址
     * @param talrevexAppId 商户id
     * @return 商户对应的汇丰查询积分任务列表请求地址
     */
    public String findPointTaskListUrlByAppId(Long talrevexAppId) {
        String pointTaskListUrl = hsbcConfig.getAppId2PointTaskListUrlMap().get(String.valueOf(talrevexAppId));
        if (StringUtils.isBlank(pointTaskListUrl)) {
            throw new IllegalArgumentException(String.format("汇丰PointTaskListUrl查询失败，talrevexAppId = %s", talrevexAppId));
        }
        return pointTaskListUrl;
    }

    /**
     * 根据兑吧appId查询汇丰查询积分任务状态地址
     * @param talrevexAppId 商户id
     * @return 商户对应的汇丰查询积分任务状态请求地址
     */
    public String findPointTaskStatusUrlByAppId(Long talrevexAppId) {
        String pointTaskStatusUrl = hsbcConfig.getAppId2PointTaskStatusUrlMap().get(String.valueOf(talrevexAppId));
        if (StringUtils.isBlank(pointTaskStatusUrl)) {
            throw new IllegalArgumentException(String.format("汇丰pointTaskStatusUrl查询失败，talrevexAppId = %s", talrevexAppId));
        }
        return pointTaskStatusUrl;
    }

    /**
     * 根据商户appId查询汇丰兑换履约结果通知请求地址
     * @param appId 商户id
     * @return 商户对应的汇丰兑换履约结果通知请求地址
     */
    public String findHandleAwardOrderUrlByAppId(Long appId) {
        String handleAwardOrderUrl = hsbcConfig.getAppId2HandleAwardOrderUrlMap().get(String.valueOf(appId));
        if (Objects.isNull(handleAwardOrderUrl)) {
            throw new IllegalArgumentException(String.format("汇丰handleAwardOrderUrl查询失败，appId = %s", appId));
        }
        return handleAwardOrderUrl;
    }

    /**
     * 根据cid获取uid
     * @param consumerId 用户id
     * @return 用户在汇丰的uid
     */
    @Deprecated
    public String getUidByConsumerId(Long consumerId) {
        // 查询uid
        if (Objects.isNull(consumerId)) {
            throw new IllegalArgumentException("[hsbc]获取uid失败 consumerId为空");
        }
        // Every failure step throws IllegalArgumentException naming the consumer id, so callers
        // never receive a blank uid. The steps are a null id, a failed remote call, blank extra
        // JSON, and a blank uid.
        DubboResult<ConsumerExtraDto> dubboResult = remoteConsumerExtraService.findByConsumerId(consumerId);
        if (!dubboResult.isSuccess()) {
            throw new IllegalArgumentException(String.format("[hsbc]cid = %s 获取uid失败, remoteConsumerExtraService#findByConsumerId异常", consumerId));
        }
        ConsumerExtraDto consumerExtraDto = dubboResult.getResult();
        if (StringUtils.isBlank(consumerExtraDto.getJson())) {
            throw new IllegalArgumentException(String.format("[hsbc]cid = %s 获取uid失败， json字段为空", consumerId));
        }
        // The extra JSON must parse as an object. Its "uid" field is the value returned.
        JSONObject extJson = JSON.parseObject(consumerExtraDto.getJson());
        String uid = extJson.getString("uid");
        if (StringUtils.isBlank(uid)) {
            throw new IllegalArgumentException(String.format("[hsbc]cid = %s 获取uid失败，json = %s", consumerId, consumerExtraDto.getJson()));
        }
        return uid;
    }
}
