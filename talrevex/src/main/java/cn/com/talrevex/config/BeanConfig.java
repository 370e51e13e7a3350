/*
 * Declares the beans the code looks up by name or type: two pooled Apache HttpClient instances, a
 * fixed thread pool, a Redis string template and a bean-validation validator. Each pool is built
 * once at startup and shared by every caller. Each pool is closed or shut down by its destroy
 * method when the context closes, so callers must not close them themselves.
 */
package cn.com.talrevex.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

/**
 * 代码按名称或类型使用的bean
 */
@Configuration
public class BeanConfig {

    /**
     * 微信支付请求用的连接池
     */
    @Bean(name = "wxPayHttpClient", destroyMethod = "close")
    public CloseableHttpClient wxPayHttpClient(PaymentHttpRequestConfig config) {
        // Timeouts come from PaymentHttpRequestConfig and apply to every request through this
        // client. Total and per-route limits share one value, so a single host can take the whole
        // pool. Failed requests are not retried automatically.
        return HttpClients.custom()
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectTimeout(config.getWxPayConnectionTimeout())
                        .setConnectionRequestTimeout(config.getWxPayConnectionRequestTimeout())
                        .setSocketTimeout(config.getWxPayHttpTimeout()).build())
                .setMaxConnTotal(config.getWxPayMaxConnection())
                .setMaxConnPerRoute(config.getWxPayMaxConnection())
                .disableAutomaticRetries()
                .build();
    }

    /**
     * 短连接保活的连接池，超时由各请求自行设置
     */
    @Bean(name = "shotKeepAliveHttpClient", destroyMethod = "close")
    public CloseableHttpClient shotKeepAliveHttpClient(@Value("${http.shot-keep-alive.max-connection:200}") int maxConnection,
                                                       @Value("${http.shot-keep-alive.keep-alive-ms:5000}") long keepAliveMs) {
        // No default timeouts are set, so a request without its own RequestConfig uses the library
        // defaults. Every connection is kept alive for keepAliveMs whatever the response header
        // says, and a background thread evicts connections idle longer than that (5000 ms unless
        // configured).
        return HttpClients.custom()
                .setMaxConnTotal(maxConnection)
                .setMaxConnPerRoute(maxConnection)
                .setKeepAliveStrategy((response, context) -> keepAliveMs)
                .evictIdleConnections(keepAliveMs, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * 异步保存对账记录等任务的线程池
     */
    @Bean(destroyMethod = "shutdown")
    public ExecutorService executorService(@Value("${executor.pool-size:8}") int poolSize) {
        // Uses 8 threads unless executor.pool-size is set. Its queue is unbounded, so extra tasks
        // wait instead of being rejected.
        return Executors.newFixedThreadPool(poolSize);
    }

    @Bean(name = "stringRedisTemplate")
    public StringRedisTemplate stringRedisTemplate(RedisConnectionFactory redisConnectionFactory) {
        return new StringRedisTemplate(redisConnectionFactory);
    }

    @Bean(name = "validator")
    public LocalValidatorFactoryBean validator() {
        return new LocalValidatorFactoryBean();
    }
}
