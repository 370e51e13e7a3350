/*
 * Builds AES-encrypted HTTP POST requests for an external points service and parses its encrypted
 * replies, for credit deduction, credit addition, virtual goods exchange and exchange-result
 * notification. Each request builder takes its input either from the message's auth params or from
 * the query string of the message URL. It fills a parameter map through a private builder,
 * encrypts that map's JSON with kwwTool, and posts it with the appId header and the shared timeout
 * config. The MQ deduction, addition and virtual builders also write the bare URL and the
 * stringified map back onto the message. Parsers reject bodies that are already JSON, decrypt the
 * rest into KwwRespBodyDto, and treat result "T" as success.
 */
package cn.com.talrevex.biz.credits.strategy.Impl.kouweiwang;

import cn.com.talrevex.api.bo.subcredits.SubCreditsResultMsgDto;
import cn.com.talrevex.api.enums.HttpRequestResultType;
import cn.com.talrevex.api.enums.subcredits.SubCreditsType;
import cn.com.talrevex.biz.Exception.KwwException;
import cn.com.talrevex.biz.credits.strategy.ApiStrategy;
import cn.com.talrevex.constant.kouweiwang.KwwConfig;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.mq.RocketMQMsgProducer;
import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;
import cn.com.talrevex.order.center.api.dto.CreditsMessage;
import cn.com.talrevex.service.KwwOrderSyncService;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.thirdparty.dto.kouweiwang.KwwOrderStatusEnum;
import cn.com.talrevex.thirdparty.dto.kouweiwang.KwwRespBodyDto;
import cn.com.talrevex.thirdparty.dto.kouweiwang.KwwRespDataDto;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.HttpRequestLog;
import cn.com.talrevex.tool.JsonTool;
import cn.com.talrevex.tool.kouweiwang.KwwTool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 *<p/>
 *<b>类描述：</b>kww第三方积分接入
 *<p/>
 */
@Service
public class KwwApiStrategy implements ApiStrategy {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Supplies URL splitting (host part and parameter part), AES encryption and decryption, and
     * the JSON check that every parser runs before decrypting.
     */
    @Resource
    private KwwTool kwwTool;

    /**
     * Only used to read the appId header value that is sent with every request built here.
     */
    @Resource
    private KwwConfig kwwConfig;

    /**
     * Used only by syncOrder to push mall coupon orders to the developer before a deduction
     * request is built.
     */
    @Resource
    private KwwOrderSyncService kwwOrderSyncService;

    /**
     * Used only by publishSyncFailure to report a rejected order sync on the message's callback
     * topic.
     */
    @Autowired
    private RocketMQMsgProducer rocketMQMsgProducer;

    /**
     * Milliseconds, applied to both the connect timeout and the socket timeout of the shared
     * request config.
     */
    private static final int FIVE_SECONDS = 5000;

    /**
     * The success marker that the credit, virtual and notify parsers compare against the decrypted
     * result field; syncOrder compares against the same literal directly.
     */
    private static final String ADD_SUCCESS = "T";

    /**
     * Compared with the credit consume params type to decide whether a mall order is a coupon
     * order that must be synced first.
     */
    private static final String KWW_SUB_CREDITS_TYPE_COUPON = "coupon";


    /**
     * 连接与读取超时均为5000毫秒
     */
    private final RequestConfig config = RequestConfig
            .custom()
            .setConnectTimeout(FIVE_SECONDS)
            .setSocketTimeout(FIVE_SECONDS)
            .setConnectionRequestTimeout(500)
            .build();

    /**
     * Unlike the MQ variant, reads every value straight from the message's auth params and passes
     * credits through as given rather than parsing it to an int. It always uses type "activity"
     * and writes nothing back onto the message; any failure, including missing auth params,
     * surfaces as IllegalStateException.
     */
    public HttpRequestBase getSubCreditsHttpRequest(CreditsMessage message) {
        // Only the endpoint is taken from the URL here; its query string is ignored because the
        // parameters come from the auth params.
        String url = kwwTool.getHostName(message.getHttpUrl());
        String consumerId = message.getConsumerId();
        Map<String, Object> params = Maps.newHashMap();
        try {
            params.put("userId", message.getAuthParams().get("uid"));
            params.put("amount", message.getAuthParams().get("credits"));
            params.put("actionDesc", message.getAuthParams().get("description"));
            params.put("busNo", message.getAuthParams().get("orderNum"));
            params.put("type", "activity");

            // The encrypted JSON string is the entire request body; no plaintext parameters travel
            // with it.
            String cipherText = kwwTool.aesEncrypt(JSON.toJSONString(params));

            log.info("kww减积分 cid = {} 参数-未加密 = {} 加密 = {}", consumerId, JSON.toJSONString(params), cipherText);

            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("appId", kwwConfig.getKwwAppId());
            httpPost.setEntity(new StringEntity(cipherText, ContentType.APPLICATION_JSON));
            httpPost.setConfig(config);
            return httpPost;
        } catch (Exception e) {
            this.log.warn(String.format("kww cid=【%s】 生成扣积分请求失败，originData = 【%s】", consumerId, JSON.toJSONString(params)), e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    public HttpRequestBase getMqSubCreditsHttpRequest(SubCreditsMsgWrapper message) {
        // The deduction inputs (uid, credits, description, orderNum) are parsed from the query
        // string of the message URL, while the request itself is posted to the bare host part.
        String url = kwwTool.getHostName(message.getHttpUrl());
        Map<String, String> originData = AssembleTool.getUrlParams(kwwTool.getParamUrl(message.getHttpUrl()));
        // Order sync has to run before the request is built. A false flag means publishSyncFailure
        // has already published the failure on the callback topic, so null is returned and no
        // deduction request is sent. A KwwException from syncOrder propagates to the caller.
        Pair<String, Boolean> pair = syncOrder(message);
        String bizId = pair.getLeft();
        boolean flag = pair.getRight();
        if (!flag) {
            //订单同步失败，不再发起扣积分请求
            return null;
        }
        // Runs outside the try block, so a missing or non-numeric credits value escapes as
        // NumberFormatException instead of being wrapped in IllegalStateException.
        Map<String, Object> params = buildSubCreditsParams(originData, message);
        try {
            String cipherText = kwwTool.aesEncrypt(JSON.toJSONString(params));
            log.info("kww减积分 orderId = {} 参数-未加密 = {} 加密 = {}", message.getSubCreditsMsg().getRelationId(), JSON.toJSONString(params), cipherText);
            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("appId", kwwConfig.getKwwAppId());
            httpPost.setEntity(new StringEntity(cipherText, ContentType.APPLICATION_JSON));
            httpPost.setConfig(config);
            // Replaces the message URL with the bare endpoint so later steps see where the request
            // actually went.
            message.setHttpUrl(url);
            // Stores the sent parameters as strings, e.g. amount 100 becomes "100"; a missing uid
            // becomes the text "null" through String.valueOf.
            message.getSubCreditsMsg().setAuthParams(params.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> String.valueOf(entry.getValue()))));
            // bizId is only logged here; it stays null for every order that skipped the sync.
            log.info("kww减积分 orderId={}, bizId={}", message.getSubCreditsMsg().getRelationId(), bizId);
            return httpPost;
        } catch (Exception e) {
            this.log.warn(String.format("kww orderId=【%s】生成扣积分请求失败，originData = 【%s】", message.getSubCreditsMsg().getRelationId(), JSON.toJSONString(originData)), e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * 商城优惠券订单先同步订单信息给开发者
     *
     * @return bizId + 是否继续走扣积分流程
     */
    @Nullable
    private Pair<String, Boolean> syncOrder(SubCreditsMsgWrapper message) {
        // Any message that is not a mall coupon order gets (null, true), so deduction goes ahead
        // without a sync. The null checks come first so the later getMsg calls cannot hit a null
        // relation type. A mall coupon order without a non-blank syncOrder param throws
        // KwwException instead.
        String bizId = null;
        if (message.getSubCreditsMsg() == null
                || message.getSubCreditsMsg().getRelationType() == null
                || !Objects.equals(SubCreditsType.MALL.getMsg(), message.getSubCreditsMsg().getRelationType().getMsg())
                || !Objects.equals(KWW_SUB_CREDITS_TYPE_COUPON, message.getSubCreditsMsg().getCreditConsumeParams().getType())) {
            //非商城优惠券订单无需同步，继续扣积分流程
            return Pair.of(bizId, true);
        }
        // The syncOrder param value is forwarded to the developer as is, together with the app id.
        if (MapUtils.isNotEmpty(message.getSubCreditsMsg().getParams()) && StringUtils.isNotBlank(message.getSubCreditsMsg().getParams().get("syncOrder"))) {
            String syncOrder = message.getSubCreditsMsg().getParams().get("syncOrder");
            //同步卡券数据给开发者
            try {
                KwwRespBodyDto kwwRespBodyDto = kwwOrderSyncService.sendOrderInfo2Developer(message.getSubCreditsMsg().getAppId(), syncOrder);
                // Success needs both result "T" and an entity. The entity's orderNo becomes the
                // bizId, and it may itself be null.
                if ("T".equals(kwwRespBodyDto.getResult()) && kwwRespBodyDto.getEntity() != null) {
                    bizId = kwwRespBodyDto.getEntity().getOrderNo();
                    return Pair.of(bizId, true);
                } else {
                    //同步失败，回调写入错误信息
                    log.warn("kww同步失败：order:{}", message.getSubCreditsMsg().getRelationId());
                    // The developer's message becomes the error text of the published failure. The
                    // return of false then stops getMqSubCreditsHttpRequest from building a
                    // request.
                    publishSyncFailure(message, kwwRespBodyDto.getMessage());
                    return Pair.of(null, false);
                }
            } catch (Exception e) {
                // Any error from the sync call, including a null response object, is logged with
                // its cause and rethrown as KwwException, which carries only a fixed message.
                log.warn("kww同步订单出错 orderId={}, syncOrder={}", message.getSubCreditsMsg().getRelationId(), syncOrder, e);
                throw new KwwException("kww同步订单出错");
            }
        } else {
            log.warn("kww同步订单出错 orderId={}", message.getSubCreditsMsg().getRelationId());
            throw new KwwException("kww未传商品信息");
        }
    }


    /**
     * 错误返回
     */
    private void publishSyncFailure(SubCreditsMsgWrapper req, String callbackBody) {
        // Reports a completed result with code 2, using the developer's message as both the error
        // message and the response. It copies the relation, params, app, consumer and URL of the
        // original message so the callback consumer can match it.
        String body = null;
        try {
            SubCreditsResultMsgDto resp = new SubCreditsResultMsgDto();
            resp.setResultType(HttpRequestResultType.COMPLETED);
            resp.setCode(2);
            resp.setErrorMessage(callbackBody);
            resp.setResponse(callbackBody);
            resp.setRelationId(req.getSubCreditsMsg().getRelationId());
            resp.setRelationType(req.getSubCreditsMsg().getRelationType());
            resp.setParams(req.getSubCreditsMsg().getParams());
            resp.setAppId(req.getSubCreditsMsg().getAppId());
            resp.setConsumerId(req.getSubCreditsMsg().getConsumerId());
            resp.setHttpUrl(req.getHttpUrl());
            body = JsonTool.objectToJson(resp);
            // The callback tag is passed in two argument positions of sendMsg.
            rocketMQMsgProducer.sendMsg(req.getSubCreditsMsg().getCallbackTopic(), req.getSubCreditsMsg().getCallbackTag(), req.getSubCreditsMsg().getCallbackTag(), body, false, null);
        } catch (Exception e) {
            // Send and serialization errors are logged and swallowed, so syncOrder still returns
            // false and no deduction is attempted.
            log.warn("credits callback: bizId:" + req.getSubCreditsMsg().getRelationId() + " bizType:" + req.getSubCreditsMsg().getRelationType(), e);
        } finally {
            // Runs in finally, so the response line is logged whether or not the callback message
            // was sent.
            HttpRequestLog.logUrl("[action subCredits] [tag response] [bizId " + req.getSubCreditsMsg().getRelationId() + "] "
                    + "[type " + req.getSubCreditsMsg().getRelationType() + "] [body " + callbackBody + "]");
        }
    }


    @Override
    public String parseCreditsRsp(String body, Boolean addCredits, Map<String, String> authParams) {
        JSONObject result = new JSONObject();
        KwwRespBodyDto kwwCreditsRespBody;
        try {
            // A body that kwwTool considers JSON is rejected here, because only encrypted bodies
            // can be decrypted.
            if (kwwTool.isJsonString(body)) {
                throw new IllegalArgumentException(body);
            }
            String plainText = kwwTool.aesDecrypt(body);
            log.info("[kww]积分接口响应 orderNum = {} 密文 ={} 解密后= {}", authParams.get("busNo"), body, plainText);

            kwwCreditsRespBody = JSON.parseObject(plainText, KwwRespBodyDto.class);
            // Only logs the failure; the status decision is made after the try block from the same
            // parsed object.
            if (!ADD_SUCCESS.equals(kwwCreditsRespBody.getResult())) {
                log.warn("kww扣积分失败：order:{}", authParams.get("busNo"));
            }
        } catch (Exception e) {
            // Covers the JSON rejection, decryption errors and a decrypted text that parses to
            // null, all rethrown as IllegalStateException.
            this.log.warn(String.format("kww解析积分响应 orderNum = %s body = %s 解密异常 authParams = %s", authParams.get("busNo"), body,JSON.toJSONString(authParams) ), e);
            throw new IllegalStateException(e);
        }

        if (ADD_SUCCESS.equals(kwwCreditsRespBody.getResult())) {
            result.put("status", "ok");
            KwwRespDataDto respData = kwwCreditsRespBody.getEntity();
            // 设置积分值
            if (Objects.nonNull(respData) && Objects.nonNull(respData.getAmount()) ) {
                result.put("credits", respData.getAmount());

                // 设置bizId
                String bizId = respData.getOrderNo();
                if(StringUtils.isNotBlank(bizId)) {
                    result.put("bizId", bizId);
                }else {
                    // When the service returns no order number, a local id is made from "g", the
                    // current epoch millis and six random digits, e.g. "g" + 13 digits + 6 digits,
                    // 20 characters in all.
                    result.put("bizId", "g" + System.currentTimeMillis() + RandomStringUtils.randomNumeric(6));
                }
            } else {
                this.log.warn(String.format("kww 解析积分响应 authParams = 【%s】 无积分返回 respData = 【%s】",
                        JSON.toJSONString(authParams), JSON.toJSONString(respData)));
            }
        } else {
            result.put("status", "fail");
            result.put("errorMessage", kwwCreditsRespBody.getMessage());
            // With a non-blank resCode the message is replaced by resCode joined with an
            // underscore, e.g. resCode "E01" and message "limit" give "E01_limit".
            if((kwwCreditsRespBody.getEntity()!= null)&&StringUtils.isNotBlank(kwwCreditsRespBody.getEntity().getResCode())) {
                result.put("errorMessage", kwwCreditsRespBody.getEntity().getResCode() + "_" + kwwCreditsRespBody.getMessage());
            }
        }

        return result.toJSONString();
    }

    @Override
    public HttpRequestBase getAddCreditsMessageRequest(CreditsMessageDto message) {
        // Takes its inputs from the URL query string like the MQ deduction path and posts to the
        // bare host.
        String url = kwwTool.getHostName(message.getHttpUrl());
        Map<String, String> originData = AssembleTool.getUrlParams(kwwTool.getParamUrl(message.getHttpUrl()));
        String consumerId = message.getConsumerId();

        this.log.info("[kww]加积分 cid = {} originData = {}", consumerId, JSON.toJSONString(originData));

        // Only relation type "projectX" makes the builder split the description into actionDesc
        // and subType.
        boolean isProjectx = "projectX".equals(message.getRelationType());
        // Runs outside the try block, so bad credits or, for projectX, a missing description
        // escapes unwrapped.
        Map<String, Object> params = buildAddCreditsParams(originData, isProjectx);
        try {
            String cipherText = kwwTool.aesEncrypt(JSON.toJSONString(params));

            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("appId", kwwConfig.getKwwAppId());
            httpPost.setEntity(new StringEntity(cipherText, ContentType.APPLICATION_JSON));
            httpPost.setConfig(config);

            message.setHttpUrl(url);
            // The added-credits parameters are written back as strings, just as in the MQ
            // deduction path.
            message.setAuthParams(params.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> String.valueOf(entry.getValue()))));

            return httpPost;
        } catch (Exception e) {
            this.log.warn(String.format("kww加积分 cid = 【%s】 生成加积分请求失败，originData = 【%s】", consumerId, JSON.toJSONString(originData)), e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    public HttpRequestBase getVirtualRequest(SupplierRequest request) {
        String url = kwwTool.getHostName(request.getHttpUrl());
        Map<String, String> originData = AssembleTool.getUrlParams(kwwTool.getParamUrl(request.getHttpUrl()));

        this.log.info("[kww]虚拟商品兑换originData = {}", JSON.toJSONString(originData));

        // A missing params value becomes the empty string, which then fails the prefix check
        // below.
        String merchantCode = Optional.ofNullable(originData.get("params")).orElse("");
        // The merchant code must start with "JF" because the builder reads the exchange amount
        // from the rest of it.
        if (!merchantCode.startsWith("JF")) {
            throw new IllegalStateException(String.format("kww虚拟商品商家编码异常，originData = %s", JSON.toJSONString(originData)));
        }
        // Runs outside the try block, so a code such as "JFabc" escapes as NumberFormatException.
        Map<String, Object> params = buildVirtualExchangeParams(originData, merchantCode);
        try {
            String cipherText = kwwTool.aesEncrypt(JSON.toJSONString(params));

            log.info("[kww]虚拟商品兑换 orderId = {} 参数-未加密 = {} 加密 = {}", request.getOrderId(), JSON.toJSONString(params), cipherText);

            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("appId", kwwConfig.getKwwAppId());
            httpPost.setEntity(new StringEntity(cipherText, ContentType.APPLICATION_JSON));
            httpPost.setConfig(config);

            request.setHttpUrl(url);
            request.setAuthParams(params.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> String.valueOf(entry.getValue()))));

            return httpPost;
        } catch (Exception e) {
            this.log.warn(String.format("kww虚拟商品兑换 orderId = 【%s】 生成虚拟商品兑换请求失败，originData = 【%s】", request.getOrderId(), JSON.toJSONString(originData)), e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getVirtualResponse(SupplierRequest request, String body) {
        JSONObject result = new JSONObject();
        KwwRespBodyDto kwwCreditsRespBody;
        try {
            // Same guard as the credit parser: only encrypted bodies are decrypted, and any other
            // body becomes IllegalStateException.
            if (kwwTool.isJsonString(body)) {
                throw new IllegalStateException(body);
            }
            String plainText = kwwTool.aesDecrypt(body);
            log.info("[kww]虚拟商品兑换接口响应 orderId = {}, 响应 = {}", request.getOrderId(), plainText);
            kwwCreditsRespBody = JSON.parseObject(plainText, KwwRespBodyDto.class);
        } catch (Exception e) {
            this.log.warn(String.format("kww解析虚拟商品响应 解密异常 authParams = %s  body = %s", JSON.toJSONString(request.getAuthParams()), body), e);
            throw new IllegalStateException(e);
        }
        if (ADD_SUCCESS.equals(kwwCreditsRespBody.getResult())) {
            // The virtual path reports "success" where the credit parser reports "ok", so callers
            // must check the value that fits each path.
            result.put("status", "success");
            if (Objects.nonNull(request.getSupplierOrderId())) {
                // supplierBizId is made locally from the epoch millis and six random digits, and
                // only when the request already has a supplier order id; nothing in the response
                // is used.
                result.put("supplierBizId", System.currentTimeMillis() + RandomStringUtils.randomNumeric(6));
            }

            KwwRespDataDto respData = kwwCreditsRespBody.getEntity();
            if (Objects.nonNull(respData) && Objects.nonNull(respData.getAmount()) ) {
                result.put("credits", respData.getAmount());
            }
        } else {
            result.put("status", "fail");
            // Unlike the credit parser, no resCode is added to the error message here.
            result.put("errorMessage", kwwCreditsRespBody.getMessage());
        }
        return result.toJSONString();
    }

    /**
     * 构造兑换结果通知请求
     *
     * @param notifyUrl 通知地址
     * @param record    通知信息记录
     * @return 加密后的通知请求
     */
    @Override
    public HttpRequestBase getRequestNotify(String notifyUrl, NotifyQueueDO record) {
        // Created before the try block and posted to notifyUrl as given, so a malformed URL
        // escapes unwrapped and no host splitting takes place.
        HttpPost httpPost = new HttpPost(notifyUrl);
        String partnerUserId = record.getPartnerUserId();
        try {
            // The record's result flag decides the status code and message that are sent, through
            // getExchangeStatus.
            Map<String, String> params = buildNotifyParams(record);
            String cipherText = kwwTool.aesEncrypt(JSON.toJSONString(params));
            log.info("[kww]通知 参数未加密 = {} 加密 = {}", JSON.toJSONString(params), cipherText);

            httpPost.setHeader("appId", kwwConfig.getKwwAppId());
            httpPost.setEntity(new StringEntity(cipherText, ContentType.APPLICATION_JSON));
            httpPost.setConfig(config);

            return httpPost;

        } catch (Exception e) {
            log.warn(String.format("kww通知 uid =【%s】 生成notify请求失败，NotifyQueueDO = 【%s】", partnerUserId, JSON.toJSONString(record)), e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * 解析兑换结果通知响应
     *
     * @param notifyQueue 通知信息记录
     * @param body        通知应答body
     * @return 解析结果为空时返回原body，否则返回ok
     */
    @Override
    public String getResponseNotify(NotifyQueueDO notifyQueue, String body) {
        try {
            // A plain JSON reply is treated as an error and ends in IllegalStateException, like
            // every other failure in this method.
            if (kwwTool.isJsonString(body)) {
                throw new IllegalArgumentException(body);
            }
            String result = kwwTool.aesDecrypt(body);

            KwwRespBodyDto kwwNotifyResp = JSON.parseObject(result, KwwRespBodyDto.class);
            log.info("kww兑换结果通知order:{}, 结果:{}",notifyQueue.getTalrevexOrderNum(), JSON.toJSONString(kwwNotifyResp));
            if (kwwNotifyResp == null) {
                return body;
            }
            // A non-"T" result is only logged; the method still returns "ok", so callers cannot
            // tell acceptance from rejection by the return value.
            if (!ADD_SUCCESS.equals(kwwNotifyResp.getResult())) {
                log.warn("kww兑换结果通知失败：order:{}", notifyQueue.getTalrevexOrderNum());
            }
            return "ok";
        } catch (Exception e) {
            this.log.warn(String.format("kww订单 = %s 兑换结果通知 发送异常", notifyQueue.getTalrevexOrderNum()), e);
            // The original exception is logged above but not attached to the one thrown here.
            throw new IllegalStateException("kww兑换结果通知出错");
        }
    }

    /**
     * 构造减积分接口数据
     */
    private Map<String, Object> buildSubCreditsParams(Map<String, String> originData, SubCreditsMsgWrapper message) {
        Map<String, Object> params = Maps.newHashMap();

        params.put("userId", originData.get("uid"));
        // A missing credits value makes Integer.parseInt throw NumberFormatException, which
        // callers see without wrapping.
        params.put("amount", Integer.parseInt(originData.get("credits")));
        params.put("actionDesc", originData.get("description"));
        params.put("busNo", originData.get("orderNum"));
        params.put("type", "activity");

        // Mall orders switch the type from "activity" to "order"; every other relation type keeps
        // "activity".
        if (message.getSubCreditsMsg() != null && message.getSubCreditsMsg().getRelationType() != null
                && Objects.equals(SubCreditsType.MALL.getMsg(), message.getSubCreditsMsg().getRelationType().getMsg())) {
            //商城订单使用order类型
            params.put("type", "order");
        }
        return params;
    }


    /**
     * 构造加积分接口数据
     */
    private Map<String, Object> buildAddCreditsParams(Map<String, String> originData, boolean isProjectx) {
        Map<String, Object> params = Maps.newHashMap();
        params.put("userId", originData.get("uid"));
        params.put("amount", Integer.parseInt(originData.get("credits")));
        params.put("busNo", originData.get("orderNum"));
        params.put("type", "task");

        if (isProjectx) {
            // 描述格式为 actionDesc@subType
            String desc = originData.get("description");
            // Empty pieces are dropped, so "sign@daily" gives actionDesc "sign" and subType
            // "daily". "@daily" leaves one piece, so the whole text is used as actionDesc, and for
            // "a@b@c" the "c" is ignored. A null description makes Splitter throw.
            List<String> splitToList = Splitter.on("@").omitEmptyStrings().splitToList(desc);
            if (splitToList.size() > 1) {
                params.put("actionDesc", splitToList.get(0));
                params.put("subType", splitToList.get(1));
            } else {
                params.put("actionDesc", desc);
            }
        } else {
            params.put("actionDesc", originData.get("description"));
        }

        return params;
    }

    /**
     * 构造虚拟商品兑换接口数据
     *
     * @param merchantCode 商家编码，格式为 JF + 积分数
     */
    private Map<String, Object> buildVirtualExchangeParams(Map<String, String> originData, String merchantCode) {
        Map<String, Object> params = Maps.newHashMap();
        params.put("userId", originData.get("uid"));

        // Removes every "JF", so "JF500" gives 500 and "JF10JF" gives 10.
        String amountStr = merchantCode.replace("JF", "");
        params.put("amount", Integer.parseInt(amountStr));
        params.put("busNo", originData.get("orderNum"));
        params.put("type", "recharge");

        params.put("actionDesc", originData.get("description"));
        return params;
    }

    /**
     * 构造兑换结果通知数据
     *
     * @param record 通知信息记录
     * @return 通知参数
     */
    private Map<String, String> buildNotifyParams(NotifyQueueDO record) {
        // All values are strings, and orderNo carries this platform's order number rather than the
        // partner's.
        Map<String, String> bizParams = Maps.newHashMap();
        bizParams.put("userId", record.getPartnerUserId());
        KwwOrderStatusEnum kwwOrderStatusEnum = getExchangeStatus(record);
        bizParams.put("status", kwwOrderStatusEnum.getCode());
        bizParams.put("orderNo", record.getTalrevexOrderNum());
        bizParams.put("msg", kwwOrderStatusEnum.getDesc());

        return bizParams;
    }

    private KwwOrderStatusEnum getExchangeStatus(NotifyQueueDO record) {
        // A null result counts as failure, because BooleanUtils.isTrue returns false for null.
        return BooleanUtils.isTrue(record.getResult()) ? KwwOrderStatusEnum.SUCCESS : KwwOrderStatusEnum.FAIL;
    }
}
