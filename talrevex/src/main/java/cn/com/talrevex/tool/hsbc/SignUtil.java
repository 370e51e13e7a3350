package cn.com.talrevex.tool.hsbc;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * 读取PEM文本形式的rsa密钥
 */
public final class SignUtil {

    /** 密钥算法 */
    private static final String ALGORITHM_RSA = "RSA";

    /** PEM首尾行，如 -----BEGIN PRIVATE KEY----- */
    private static final String PEM_BOUNDARY = "-----(BEGIN|END) [A-Z ]+-----";

    private SignUtil() {
    }

    /**
     * 读取rsa私钥
     * @param pem PKCS#8格式的PEM文本（BEGIN PRIVATE KEY），首尾行可省略
     * @return 私钥
     * @throws GeneralSecurityException 不是rsa私钥
     */
    public static PrivateKey readPrivateFromPEMFile(String pem) throws GeneralSecurityException {
        return KeyFactory.getInstance(ALGORITHM_RSA).generatePrivate(new PKCS8EncodedKeySpec(decode(pem)));
    }

    /**
     * 读取rsa公钥
     * @param pem X.509格式的PEM文本（BEGIN PUBLIC KEY），首尾行可省略
     * @return 公钥
     * @throws GeneralSecurityException 不是rsa公钥
     */
    public static PublicKey readPublicFromPEMFile(String pem) throws GeneralSecurityException {
        return KeyFactory.getInstance(ALGORITHM_RSA).generatePublic(new X509EncodedKeySpec(decode(pem)));
    }

    private static byte[] decode(String pem) {
        // 去掉首尾行后按base64解码，换行等空白忽略
        return Base64.decodeBase64(pem.replaceAll(PEM_BOUNDARY, ""));
    }
}
