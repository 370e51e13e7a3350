package cn.com.talrevex;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * 带证书的微信支付请求：伙伴是要求客户端证书的https服务，应答里带回它看到的客户端证书
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WxPayCertificateTest {

    /**
     * Also used as the client keystore's password, so the service can open the certificate only
     * when it is given this mchId.
     */
    static final String MCH_ID = "1900000109";

    @TempDir
    static Path dir;
    static HttpsServer server;

    @Autowired
    TestRestTemplate rest;

    static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        // Uses the keytool from the running JDK, so nothing has to be on the PATH.
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        // stderr is merged into stdout and read to the end before waiting, so the process cannot
        // block on a full pipe, and a non-zero exit shows keytool's output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
    }

    /** 生成自签名的密钥对，另导出一份只含其证书的信任库 */
    static void keyPair(String name, String dname, String password) throws Exception {
        String store = dir.resolve(name + ".p12").toString();
        keytool("-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", dname,
                "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store, "-storepass", password);
        keytool("-exportcert", "-alias", name, "-keystore", store, "-storepass", password, "-file", dir.resolve(name + ".cer").toString());
        // Each trust store holds just that one certificate and uses the password trustpass.
        keytool("-importcert", "-noprompt", "-alias", name, "-file", dir.resolve(name + ".cer").toString(), "-storetype", "PKCS12",
                "-keystore", dir.resolve(name + "-trust.p12").toString(), "-storepass", "trustpass");
    }

    static KeyStore load(String file, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir.resolve(file).toFile())) {
            keyStore.load(in, password.toCharArray());
        }
        return keyStore;
    }

    @BeforeAll
    static void startHttpsPartner() throws Exception {
        keyPair("server", "CN=127.0.0.1", "serverpass");
        keyPair("client", "CN=merchant " + MCH_ID, MCH_ID);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load("server.p12", "serverpass"), "serverpass".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The server trusts only the generated client certificate, so the handshake succeeds only
        // if the application presents that certificate.
        tmf.init(load("client-trust.p12", "trustpass"));
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
                // Client authentication is required, not merely requested, so a connection without
                // the certificate fails during the handshake.
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        server.createContext("/secapi/pay/refund", exchange -> {
            // The first peer certificate is the client's own, and its subject DN is echoed back.
            X509Certificate client = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = (client.getSubjectX500Principal().getName() + "|" + body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // 服务端用的是自签名证书，让默认信任库认它
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("server-trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "trustpass");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        // Both properties are cleared so that later code in the same JVM does not read them.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @Test
    void postWithCertificateIsSentWithItsKeyMaterial() throws Exception {
        String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/secapi/pay/refund";
        // The client keystore file itself, base64 encoded, is passed as apiCert.
        String apiCert = Base64.getEncoder().encodeToString(Files.readAllBytes(dir.resolve("client.p12")));
        String reply = rest.postForObject("/remoteWxPayService/sendPostRequest?url={url}&requestStr={req}&useKey=true&apiCert={cert}&mchId={mchId}",
                null, String.class, url, "<xml><out_refund_no>R1</out_refund_no></xml>", apiCert, MCH_ID);
        // The echoed subject shows that the client certificate was presented during the handshake.
        assertEquals("CN=merchant " + MCH_ID + "|<xml><out_refund_no>R1</out_refund_no></xml>", reply);

        // With mchId 1 the keystore password is wrong, and TestRestTemplate returns the JSON error
        // body as a string rather than throwing.
        String wrongPassword = rest.postForObject("/remoteWxPayService/sendPostRequest?url={url}&requestStr=x&useKey=true&apiCert={cert}&mchId=1",
                null, String.class, url, apiCert);
        assertEquals("获取SSLContext出错", JSON.parseObject(wrongPassword).getString("message"));
    }
}
