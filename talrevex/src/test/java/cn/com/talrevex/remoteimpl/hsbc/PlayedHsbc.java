/*
 * Plays the HSBC side for the tests on a PlayedPartner server whose four paths all go to one
 * handler. The handler verifies the JWS header with the JWT public key and the body's SHA-256
 * hash, RSA-decrypts the AES key and IV with HSBC's private key, decrypts bizData and checks
 * Talrevex's signature, then records the plaintext and lets the scripted answer build the reply.
 * reply encrypts for Talrevex and signs with HSBC's key. tool and answer must be set before
 * requests arrive, and failures are logged in problems instead of being thrown.
 */
package cn.com.talrevex.remoteimpl.hsbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.talrevex.PlayedPartner;
import cn.com.talrevex.tool.hsbc.HsbcTool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 测试中扮演汇丰：校验jwt、解密并验签请求，再按汇丰的格式加密、签名应答。加解密用项目自己的HsbcTool
 */
class PlayedHsbc {

    /** 汇丰、兑吧各自的rsa密钥对，及生成jwt的密钥对 */
    static final KeyPair HSBC_KEYS = rsa();
    /**
     * Its public key verifies request signatures and wraps the reply's AES key and IV; the service
     * holds the private half.
     */
    static final KeyPair TALREVEX_KEYS = rsa();
    static final KeyPair JWT_KEYS = rsa();

    /** 按请求路径和业务明文给出应答报文 */
    interface Answer {
        /**
         * Anything thrown here, assertion failures included, is recorded in problems by handle.
         */
        String reply(String path, JSONObject biz) throws Exception;
    }

    /** 汇丰的四个地址 */
    static final List<String> PATHS = List.of("/hsbc/userInfo", "/hsbc/pointTaskList", "/hsbc/pointTaskStatus", "/hsbc/handleAwardOrder");

    final PlayedPartner partner = PlayedPartner.start();
    /** 校验通过的请求的业务明文 */
    final List<JSONObject> received = new CopyOnWriteArrayList<>();
    /** 校验不过或应答出错的原因 */
    final List<String> problems = new CopyOnWriteArrayList<>();
    volatile Answer answer;
    volatile HsbcTool tool;

    PlayedHsbc() {
        PATHS.forEach(path -> partner.reply(path, this::handle));
    }

    String url(String path) {
        return partner.url(path);
    }

    /**
     * received is filled before answer runs, so a request is counted even if the answer then
     * fails; on any failure the server replies with an empty string.
     */
    private String handle(PlayedPartner.Received request) {
        try {
            JSONObject biz = unwrap(request.header("Authorization"), request.body);
            received.add(biz);
            return answer.reply(request.path, biz);
        } catch (Throwable e) {
            problems.add(e.toString());
            return "";
        }
    }

    private JSONObject unwrap(String authorization, String body) throws Exception {
        assertTrue(authorization.startsWith("JWS "), authorization);
        // substring(4) strips the "JWS " prefix before the token is parsed.
        Claims claims = Jwts.parserBuilder().setSigningKey(JWT_KEYS.getPublic()).build()
                .parseClaimsJws(authorization.substring(4)).getBody();
        // The payload_hash claim ties the token to this exact body text.
        assertEquals(tool.sha256(body), claims.get("payload_hash"));
        JSONObject request = JSON.parseObject(body);
        byte[] key = tool.rsaDecrypt(decode(request.getString("key")), HSBC_KEYS.getPrivate());
        byte[] iv = tool.rsaDecrypt(decode(request.getString("iv")), HSBC_KEYS.getPrivate());
        String plain = tool.aesDecrypt(decode(request.getString("bizData")), key, iv);
        assertTrue(tool.verifySign(decode(request.getString("signature")), TALREVEX_KEYS.getPublic(), plain), "签名不符");
        return JSON.parseObject(plain);
    }

    /** 汇丰私钥签名的应答，data为对象或已是json文本 */
    String reply(String code, Object data) throws Exception {
        return reply(code, data, HSBC_KEYS.getPrivate());
    }

    String reply(String code, Object data, PrivateKey signer) throws Exception {
        // String data is sent verbatim, which lets tests pass raw JSON such as "{}" or "[]".
        String plain = data instanceof String ? (String) data : JSON.toJSONString(data);
        byte[] key = tool.generateAesKey();
        byte[] iv = tool.generateAesVector();
        JSONObject respData = new JSONObject();
        respData.put("aesKey", encode(tool.rsaEncrypt(key, TALREVEX_KEYS.getPublic())));
        respData.put("aesIvps", encode(tool.rsaEncrypt(iv, TALREVEX_KEYS.getPublic())));
        respData.put("cipherText", tool.aesEncrypt(plain, key, iv));
        // Passing another signer, as the forged-reply test does, produces a signature that the
        // service's check rejects.
        respData.put("signature", tool.sign(plain, signer));
        JSONObject body = new JSONObject();
        body.put("code", code);
        body.put("message", "10000".equals(code) ? "成功" : "失败");
        body.put("hsbcRespData", respData);
        return body.toJSONString();
    }

    /** PEM文本：私钥为PKCS#8，公钥为X.509 */
    static String pem(Key key) {
        String type = key instanceof PrivateKey ? "PRIVATE KEY" : "PUBLIC KEY";
        return "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(key.getEncoded())
                + "\n-----END " + type + "-----\n";
    }

    private static KeyPair rsa() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }

    private static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
