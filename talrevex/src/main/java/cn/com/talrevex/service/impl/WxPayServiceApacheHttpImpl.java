/*
 * Sends XML requests over HTTP with Apache HttpClient and returns each response body as a string.
 * Plain POSTs and all GETs share the client injected as wxPayHttpClient. A POST with useKey builds
 * a one-off client whose SSL context is loaded from a base64 PKCS12 certificate, with timeouts and
 * pool size taken from PaymentHttpRequestConfig. Every path logs the request and response through
 * HttpRequestLog and turns failures into a BizException after logging the cause.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.config.PaymentHttpRequestConfig;
import cn.com.talrevex.service.WxPayService;
import cn.com.talrevex.tool.HttpRequestLog;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.util.Base64;

import javax.annotation.Resource;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class WxPayServiceApacheHttpImpl implements WxPayService {
    private static final Logger LOGGER = LoggerFactory.getLogger(WxPayServiceApacheHttpImpl.class);
    /**
     * Used to encode POST bodies and to decode response bodies that declare no charset.
     */
    private static final String CHARSET = "utf-8";

    /**
     * This client is owned by the container and is never closed here.
     */
    @Resource(name = "wxPayHttpClient")
    private CloseableHttpClient httpClient;
    @Resource
    private PaymentHttpRequestConfig paymentHttpRequestConfig;

    @Override
    public String sendPostRequest(String url, String requestStr, boolean useKey, String apiCert, String mchId) throws BizException {
        // Blank means null, empty or whitespace only, so either input is rejected before any
        // logging or network call.
        if (StringUtils.isBlank(url) || StringUtils.isBlank(requestStr)) {
            throw new BizException("缺少url或者POST参数");
        }

        if (useKey) {
            // Both are required because the certificate is decoded from base64 and mchId doubles
            // as its password.
            if (StringUtils.isBlank(apiCert) || StringUtils.isBlank(mchId)) {
                throw new BizException("缺少证书或者商户id");
            }

            HttpRequestLog.logUrl("[action wechat] [tag request] [url=" + url + "] [requestStr=" + requestStr + "]");
            // This is built outside the try block, so a certificate that fails to load surfaces as
            // the BizException from getSSLContext rather than the generic request failure below.
            HttpClientBuilder httpClientBuilder = createHttpClientBuilder(apiCert, mchId);
            // All values are in milliseconds: the connect timeout, the wait for a pooled
            // connection, and the longest gap between received data packets.
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(paymentHttpRequestConfig.getWxPayConnectionTimeout())
                    .setConnectionRequestTimeout(paymentHttpRequestConfig.getWxPayConnectionRequestTimeout())
                    .setSocketTimeout(paymentHttpRequestConfig.getWxPayHttpTimeout()).build();

            CloseableHttpClient httpClientWithSSLContext = httpClientBuilder
                    .setDefaultRequestConfig(config)
                    .setKeepAliveStrategy(getStrategy())
                    .setMaxConnPerRoute(500)
                    .setMaxConnTotal(paymentHttpRequestConfig.getWxPayMaxConnection())
                    .build();

            // Resources close in reverse order: first the response, then the per-call client with
            // its connections, whether the read succeeds or throws.
            try (CloseableHttpClient sslClient = httpClientWithSSLContext;
                 CloseableHttpResponse httpResponse = sslClient.execute(createHttpPost(url, requestStr))) {

                String result = EntityUtils.toString(httpResponse.getEntity(), CHARSET);
                HttpRequestLog.logUrl("[action wechat] [tag response] [body=" + result + "]");
                return result;
            } catch (Exception e) {
                LOGGER.error("微信支付请求失败了:url={}, requestStr={}", url, requestStr, e);
                throw new BizException("微信支付请求失败了");
            }
        }

        // Reached only when useKey is false, and then apiCert and mchId are ignored.
        HttpRequestLog.logUrl("[action wechat] [tag request] [url=" + url + "] [requestStr=" + requestStr + "]");
        try (CloseableHttpResponse httpResponse = httpClient.execute(createHttpPost(url, requestStr))) {
            String result = EntityUtils.toString(httpResponse.getEntity(), CHARSET);
            HttpRequestLog.logUrl("[action wechat] [tag response] [body=" + result + "]");
            return result;
        } catch (Exception e) {
            LOGGER.error("微信支付请求失败:url={}, requestStr={}", url, requestStr, e);
            throw new BizException("微信支付请求失败");
        }
    }

    @Override
    public String sendGetRequest(String url) throws BizException {
        // Only blankness is checked here. A malformed url fails in createHttpGet inside the try
        // and becomes the BizException below.
        if (StringUtils.isBlank(url)) {
            throw new BizException("url must not be null");
        }
        HttpRequestLog.logUrl("[action wechat] [tag request] [url=" + url + "]");
        try (CloseableHttpResponse httpResponse = httpClient.execute(createHttpGet(url))) {
            String result = EntityUtils.toString(httpResponse.getEntity(), CHARSET);
            HttpRequestLog.logUrl("[action wechat] [tag response] [body=" + result + "]");
            return result;
        } catch (Exception e) {
            LOGGER.error("微信请求失败：url={}", url, e);
            throw new BizException("微信请求失败");
        }
    }

    private static DefaultConnectionKeepAliveStrategy getStrategy() {
        return new DefaultConnectionKeepAliveStrategy() {
            @Override
            public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                // The parent reads the timeout parameter of a Keep-Alive response header, given in
                // seconds, and returns it in milliseconds, or -1 when none is given.
                long keepAlive = super.getKeepAliveDuration(response, context);
                // A value of -1 would keep an idle connection indefinitely. Instead, a response
                // without a Keep-Alive timeout lets its connection be reused for up to 5000 ms.
                if (keepAlive == -1) {
                    keepAlive = 5000;
                }
                return keepAlive;
            }
        };
    }

    private HttpGet createHttpGet(String url) {
        return new HttpGet(url);
    }

    private HttpPost createHttpPost(String url, String requestStr) {
        HttpPost httpPost = new HttpPost(url);

        // The body is sent as UTF-8 bytes, so non-ASCII XML content keeps its encoding.
        httpPost.setEntity(new StringEntity(requestStr, CHARSET));

        httpPost.addHeader("Content-Type", "text/xml");
        return httpPost;
    }

    /**
     * 用p12证书构建SSLContext
     *
     * @param apiCert 证书内容（base64）
     * @param mchId   商户id，同时作为证书密码
     * @return 加载了证书的SSLContext
     * @throws BizException 证书加载失败
     */
    private SSLContext getSSLContext(String apiCert, String mchId) throws BizException {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // The same characters unlock both the keystore and its private key, so the PKCS12 file
            // must use mchId for both passwords.
            char[] password = mchId.toCharArray();
            keyStore.load(new ByteArrayInputStream(Base64.getDecoder().decode(apiCert)), password);
            // Only client key material is added; server certificates are still checked against the
            // JVM default trust store.
            return SSLContexts.custom().loadKeyMaterial(keyStore, password).build();
        } catch (Exception e) {
            LOGGER.error("获取SSLContext出错, mchId={}", mchId, e);
            throw new BizException("获取SSLContext出错");
        }
    }

    private HttpClientBuilder createHttpClientBuilder(String apiCert, String mchId) throws BizException {
        // The caller still sets the timeouts, keep-alive and pool limits before building.
        return HttpClients.custom()
                //禁用自动重试
                .disableAutomaticRetries()
                //关闭cookie管理
                .disableCookieManagement()
                //使用系统属性配置属性
                //即使用由代理参数,connection类型等组成的系统属性去配置
                .useSystemProperties()
                .setSSLContext(getSSLContext(apiCert, mchId));
    }
}
