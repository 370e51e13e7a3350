/*
 * Sends AES-encrypted order data to a per-app developer endpoint and returns the decrypted reply.
 * Each method looks up the app's KwwDto in the configured push-URL map, encrypts the JSON body
 * with KwwTool and posts it with an appId header over the injected client. It then rejects a
 * plain-JSON reply, decrypts the rest and parses it into KwwRespBodyDto. A missing URL, an
 * encryption failure, or any transport, decrypt or parse failure ends in BizException; a reply
 * whose result is not "T" is only logged and still returned.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.constant.kouweiwang.KwwConfig;
import cn.com.talrevex.dto.kww.KwwDto;
import cn.com.talrevex.service.KwwOrderSyncService;
import cn.com.talrevex.thirdparty.dto.kouweiwang.KwwOrderSyncDto;
import cn.com.talrevex.thirdparty.dto.kouweiwang.KwwRespBodyDto;
import cn.com.talrevex.tool.kouweiwang.KwwTool;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class KwwOrderSyncServiceImpl implements KwwOrderSyncService {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Responses are closed by try-with-resources below, so each connection is released back to
     * this client.
     */
    @Resource(name = "shotKeepAliveHttpClient")
    private CloseableHttpClient httpClient;

    @Resource
    private KwwTool kwwTool;

    @Resource
    private KwwConfig kwwConfig;

    /**
     * Applied to every request: 5000 ms to connect, 5000 ms of socket inactivity, and 500 ms to
     * obtain a connection from the pool. FIVE_SECONDS is declared later but is a compile-time
     * constant, so its value is inlined here.
     */
    private final RequestConfig config = RequestConfig.custom().
            setConnectTimeout(FIVE_SECONDS).
            setSocketTimeout(FIVE_SECONDS).
            setConnectionRequestTimeout(500).
            build();

    private static final int FIVE_SECONDS = 5000;

    /**
     * 同步订单信息至开发者
     * @param appId 应用Id
     * @param kwwOrderSyncDto 同步订单信息
     * @throws BizException
     */
    @Override
    public KwwRespBodyDto sendOrderInfo2Developer(Long appId, KwwOrderSyncDto kwwOrderSyncDto) throws BizException {
        // Missing config and a blank sync URL are handled the same way: both are logged with the
        // order number and raised as BizException before any request is built.
        KwwDto kwwDto = kwwConfig.getPushUrlMap().get(appId);
        if (kwwDto == null || StringUtils.isBlank(kwwDto.getOrderSyncUrl())) {
            log.warn("kww订单同步appId为空, {}", kwwOrderSyncDto.getOrderNum());
            throw new BizException("kww订单同步出错");
        }
        HttpPost httpPost = new HttpPost(kwwDto.getOrderSyncUrl());
        try {
            // Serialization, encryption and request setup sit in their own try, so a failure here
            // is logged as an encryption error before any network call, yet raises the same
            // BizException message as a send failure.
            String cipherText = kwwTool.aesEncrypt(JSON.toJSONString(kwwOrderSyncDto));
            log.info("kww订单同步 参数-未加密 = {} 加密 = {}", JSON.toJSONString(kwwOrderSyncDto), cipherText);
            httpPost.setHeader("appId", kwwConfig.getKwwAppId());
            httpPost.setEntity(new StringEntity(cipherText, ContentType.APPLICATION_JSON));
            httpPost.setConfig(config);
        } catch (Exception e) {
            log.warn("kww订单同步加密异常", e);
            throw new BizException("kww订单同步出错");
        }
        // try-with-resources closes the response whether the block returns or throws, releasing
        // the pooled connection.
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {

            String resp = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
            //判断是否是错误的json
            if (kwwTool.isJsonString(resp)) {
                throw new IllegalArgumentException(resp);
            }

            String syncRespData = kwwTool.aesDecrypt(resp);

            // 解析出响应体
            KwwRespBodyDto kwwRespBodyDto = JSON.parseObject(syncRespData, KwwRespBodyDto.class);

            //如果订单同步结果返回失败
            if (!"T".equals(kwwRespBodyDto.getResult())) {
                log.warn("kww订单同步失败, order:{}, message:{}", kwwOrderSyncDto.getOrderNum(), syncRespData);
            }
            log.info("kww订单同步结果 = {}", JSON.toJSONString(kwwRespBodyDto));
            return kwwRespBodyDto;
        } catch (Exception e) {
            log.warn("kww订单同步发送异常, {}", kwwOrderSyncDto.getOrderNum(), e);
            throw new BizException("kww订单同步出错");
        }
    }

    @Override
    public KwwRespBodyDto sendOrderInfo2Developer(Long appId, String syncOrder) throws BizException {
        KwwDto kwwDto = kwwConfig.getPushUrlMap().get(appId);
        if (kwwDto == null || StringUtils.isBlank(kwwDto.getOrderSyncUrl())) {
            log.warn("kww订单同步appId为空, {}", syncOrder);
            throw new BizException("kww订单同步出错");
        }
        HttpPost httpPost = new HttpPost(kwwDto.getOrderSyncUrl());
        try {
            String cipherText = kwwTool.aesEncrypt(syncOrder);
            log.info("kww订单同步 参数-未加密 = {} 加密 = {}", syncOrder, cipherText);
            httpPost.setHeader("appId", kwwConfig.getKwwAppId());
            httpPost.setEntity(new StringEntity(cipherText, ContentType.APPLICATION_JSON));
            httpPost.setConfig(config);
        } catch (Exception e) {
            log.warn("kww订单同步加密异常:{}", syncOrder, e);
            throw new BizException("kww订单同步出错");
        }
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {

            String resp = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
            //判断是否是错误的json
            if (kwwTool.isJsonString(resp)) {
                throw new IllegalArgumentException(resp);
            }

            String syncRespData = kwwTool.aesDecrypt(resp);

            // 解析出响应体
            KwwRespBodyDto kwwRespBodyDto = JSON.parseObject(syncRespData, KwwRespBodyDto.class);

            //如果订单同步结果返回失败
            if (!"T".equals(kwwRespBodyDto.getResult())) {
                log.warn("kww订单同步失败, request:{}, message:{}", syncOrder, syncRespData);
            }
            return kwwRespBodyDto;
        } catch (Exception e) {
            log.warn("kww同步发送异常:{}", syncOrder, e);
            throw new BizException("kww订单同步出错");
        }
    }

    /**
     * 通知开发商兑换结果
     * @param appId 应用Id
     * @param kwwOrderSyncDto 订单同步结果请求体响应信息
     * @throws BizException
     */
    @Override
    public KwwRespBodyDto notifyResult2Developer(Long appId, KwwOrderSyncDto kwwOrderSyncDto) throws BizException {
        KwwDto kwwDto = kwwConfig.getPushUrlMap().get(appId);
        // Differs from the sync flow only in its endpoint, taken from getNotifyOrderResultUrl, and
        // in its log and error texts.
        if (kwwDto == null || StringUtils.isBlank(kwwDto.getNotifyOrderResultUrl())) {
            log.warn("kww兑换结果通知appId为空, {}", kwwOrderSyncDto.getOrderNum());
            throw new BizException("kww兑换结果通知出错");
        }
        HttpPost httpPost = new HttpPost(kwwDto.getNotifyOrderResultUrl());
        try {
            String cipherText = kwwTool.aesEncrypt(JSON.toJSONString(kwwOrderSyncDto));
            log.info("[kww]兑换结果通知 参数-未加密 = {} 加密 = {}", JSON.toJSONString(kwwOrderSyncDto), cipherText);
            httpPost.setHeader("appId", kwwConfig.getKwwAppId());
            httpPost.setEntity(new StringEntity(cipherText, ContentType.APPLICATION_JSON));
            httpPost.setConfig(config);
        } catch (Exception e) {
            log.warn("kww兑换结果通知加密异常", e);
            throw new BizException("kww兑换结果通知出错");
        }
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
            String resp = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
            //判断是否是错误的json
            if (kwwTool.isJsonString(resp)) {
                throw new IllegalArgumentException(resp);
            }

            String syncRespData = kwwTool.aesDecrypt(resp);

            // 解析出响应体
            KwwRespBodyDto kwwRespBodyDto = JSON.parseObject(syncRespData, KwwRespBodyDto.class);

            //如果结果返回失败
            if (!"T".equals(kwwRespBodyDto.getResult())) {
                log.warn("kww兑换结果通知失败：order:{}, message:{}", kwwOrderSyncDto.getOrderNum(), syncRespData);
            }
            log.info("[kww]兑换结果通知 结果:{}", JSON.toJSONString(kwwRespBodyDto));
            return kwwRespBodyDto;
        } catch (Exception e) {
            log.warn("kww兑换结果通知发送异常, {}", kwwOrderSyncDto.getOrderNum(), e);
            throw new BizException("kww兑换结果通知出错");
        }
    }
}
