/*
 * Builds and reads the signed, encrypted HTTP exchanges with a partner's points API: credit
 * deduction and addition, exchange notifications, order status pushes, virtual goods exchange,
 * user info and point task queries. Each outgoing request follows one path. A plain JSON business
 * object is built from URL query parameters or records. buildRequestBody then signs it with the
 * app's private key and AES-encrypts it, wrapping the AES key and IV with the partner's RSA public
 * key, and buildJwtClaim hashes the serialized body into the JWT sent as the Authorization header.
 * Responses go the other way: preCheckAndParse validates the envelope, the code is compared with
 * STATUS_SUCCESS, and decryptAndParseResp unwraps, decrypts and checks the signature before
 * mapping to a DTO or a string. Keys and endpoint URLs are looked up per app id through hsbcTool.
 */
package cn.com.talrevex.biz.credits.strategy.Impl;

import cn.com.talrevex.biz.Exception.ThirdpatyException;
import cn.com.talrevex.biz.credits.strategy.ApiStrategy;
import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.boot.utils.SpringEnvironmentUtils;
import cn.com.talrevex.constant.hsbc.HsbcConfig;
import cn.com.talrevex.domain.AppDO;
import cn.com.talrevex.domain.HttpMessageDO;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.dto.hsbc.HsbcCreditsRespData;
import cn.com.talrevex.dto.hsbc.HsbcTaskListRespData;
import cn.com.talrevex.dto.hsbc.HsbcUserInfoRespData;
import cn.com.talrevex.dto.hsbc.HsbcVirtualRespData;
import cn.com.talrevex.dto.hsbc.common.HsbcRespBody;
import cn.com.talrevex.dto.hsbc.common.HsbcRespData;
import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;
import cn.com.talrevex.order.center.api.dto.OrdersDto;
import cn.com.talrevex.order.center.api.remoteservice.RemoteConsumerOrderSimpleService;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.thirdparty.dto.HttpRequestMessageDto;
import cn.com.talrevex.thirdparty.dto.hsbc.HsbcPointTask;
import cn.com.talrevex.thirdparty.dto.hsbc.TaskStatusQuery;
import cn.com.talrevex.thirdparty.dto.hsbc.TaskStatusRespData;
import cn.com.talrevex.thirdparty.dto.hsbc.UserInfoDto;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.hsbc.HsbcTool;
import cn.hutool.core.convert.Convert;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Resource;
import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Base64Utils;

@Service
public class HsbcApiStrategy implements ApiStrategy {
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * Shared by every request built here: five seconds to connect and to wait on the socket, two
     * seconds to lease a pooled connection. The constants below are static compile-time constants,
     * so using them before their declaration is fine.
     */
    private final RequestConfig config = RequestConfig.custom()
            .setConnectTimeout(FIVE_SECONDS)
            .setSocketTimeout(FIVE_SECONDS)
            .setConnectionRequestTimeout(TWO_SECONDS).build();

    private static final int FIVE_SECONDS = 5 * 1000;
    private static final int TWO_SECONDS = 2 * 1000;
    /**
     * Response code meaning success. Every response handler compares the envelope's code with it
     * before decrypting, and any other code is treated as failure without decryption.
     */
    private static final String STATUS_SUCCESS = "10000";

    // 虚拟兑换成功
    private static final String VIRTUAL_EXCHANGE_SUCCESS = "success";
    // 虚拟兑换处理中
    private static final String VIRTUAL_EXCHANGE_PROCESS = "process";
    // 虚拟兑换失败
    private static final String VIRTUAL_EXCHANGE_FAIL = "fail";

    /**
     * Supplies the per-app keys and endpoint URLs, the crypto primitives and the JWT signing that
     * every builder and parser here depends on.
     */
    @Resource
    private HsbcTool hsbcTool;
    @Resource
    private Validator validator;
    @Autowired
    private HsbcConfig hsbcConfig;
    /**
     * Used only for the calls this class executes itself (user info, task list, task status); the
     * other builders return the request for a caller to execute.
     */
    @Resource(name = "shotKeepAliveHttpClient")
    private CloseableHttpClient httpClient;
    /**
     * Used only by getVirtualExchange, to load the order whose brief and charge mode form the
     * description.
     */
    @Resource
    private RemoteConsumerOrderSimpleService remoteConsumerOrderSimpleService;

    /**
     * Builds the credit-deduction POST: the business fields come from the query string of the
     * message's URL and are sealed by buildRequestBody, and the JWT hashes that exact body string.
     * The message is then changed: its URL becomes the host part, and its authParams gain the
     * envelope fields signature, bizData, key and iv while keeping entries already present. Any
     * failure is logged and rethrown as IllegalStateException.
     */
    @Override
    public HttpRequestBase getMqSubCreditsHttpRequest(SubCreditsMsgWrapper message) {
        String url = hsbcTool.getHostName(message.getHttpUrl());
        HttpPost httpPost = new HttpPost(url);
        // originData must be parsed from the full URL before message.setHttpUrl(url) replaces it
        // with the host part. After that the query parameters can no longer be read from it.
        Map<String, String> originData = AssembleTool.getUrlParams(hsbcTool.getParamUrl(message.getHttpUrl()));
        log.info("[hsbc]减积分originData = 【{}】", JSON.toJSONString(originData));
        // Read before the try so that the failure log below can name the consumer.
        Long consumerId = message.getSubCreditsMsg().getConsumerId();
        Long appId = message.getSubCreditsMsg().getAppId();
        try {
            // 业务报文
            JSONObject bizObject = buildSubCreditsBizObject(originData);
            // 组装请求的body
            Map<String,Object> body = buildRequestBody(bizObject, appId);
            // Serialized once because the same string must be both hashed into the JWT and sent as
            // the entity.
            String bodyStr = JSON.toJSONString(body);
            // 生成token
            String jwtToken = hsbcTool.generateToken(buildJwtClaim(bodyStr), appId);
            // 设置请求的header
            httpPost.setHeader(HttpHeaders.AUTHORIZATION,jwtToken);
            httpPost.setEntity(new StringEntity(bodyStr,ContentType.APPLICATION_JSON));
            httpPost.setConfig(this.config);
            message.setHttpUrl(url);
            // A null authParams is replaced by a new map. Existing keys win over envelope keys,
            // and envelope values are stored through String.valueOf.
            Map<String, String> authParams = Optional.ofNullable(message.getSubCreditsMsg().getAuthParams()).orElse(Maps.newHashMap());
            body.forEach((key,value) -> {
                if(!authParams.containsKey(key)) {
                    authParams.put(key, String.valueOf(value));
                }
            });
            message.getSubCreditsMsg().setAuthParams(authParams);
            log.info("[hsbc] cid = 【{}】 orderNum = 【{}】 减积分加密body = 【{}】",
                    consumerId,  originData.get("orderNum"), bodyStr);
            return httpPost;
        } catch (Exception e) {
            log.error(String.format("[hsbc] cid = 【%s】 生成扣积分请求失败，originData = 【%s】",
                    consumerId, JSON.toJSONString(originData)), e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * A missing query parameter becomes a null value. description and productName both get the
     * description with its prefixes stripped, and timeStamp is the build time in milliseconds.
     */
    private JSONObject buildSubCreditsBizObject(Map<String, String> originData) {
        JSONObject businessObject = new JSONObject();
        businessObject.put("uid",originData.get("uid"));
        businessObject.put("credits",originData.get("credits"));
        businessObject.put("itemCode",originData.get("itemCode"));
        businessObject.put("timeStamp",System.currentTimeMillis());
        businessObject.put("description",subDescription(originData.get("description")));
        businessObject.put("orderNum",originData.get("orderNum"));
        businessObject.put("type",originData.get("type"));
        businessObject.put("actualPrice",originData.get("actualPrice"));
        businessObject.put("productName",subDescription(originData.get("description")));
        return businessObject;
    }

    /**
     * Same flow as the deduction builder, with the same URL and authParams changes. Here the
     * consumer id and app id arrive as strings and are parsed inside the try, so a non-numeric id
     * surfaces as IllegalStateException.
     */
    @Override
    public HttpRequestBase getAddCreditsMessageRequest(CreditsMessageDto message) {
        String url = hsbcTool.getHostName(message.getHttpUrl());
        HttpPost httpPost = new HttpPost(url);
        Map<String, String> originData = AssembleTool.getUrlParams(hsbcTool.getParamUrl(message.getHttpUrl()));
        log.info("[hsbc]加积分originData = 【{}】", JSON.toJSONString(originData));
        try {
            // 业务报文
            JSONObject bizObject = buildAddCreditsBizObject(originData, Long.valueOf(message.getConsumerId()));
            // 组装请求的body
            Long appId = Long.parseLong(message.getAppId());
            Map<String,Object> body = buildRequestBody(bizObject, appId);
            String bodyStr = JSON.toJSONString(body);
            // 生成token
            String jwtToken = hsbcTool.generateToken(buildJwtClaim(bodyStr), appId);
            // 设置请求的header
            httpPost.setHeader(HttpHeaders.AUTHORIZATION,jwtToken);
            httpPost.setEntity(new StringEntity(bodyStr,ContentType.APPLICATION_JSON));
            httpPost.setConfig(this.config);
            message.setHttpUrl(url);
            Map<String, String> authParams = Optional.ofNullable(message.getAuthParams()).orElse(Maps.newHashMap());
            body.forEach((key,value) -> {
                if(!authParams.containsKey(key)) {
                    authParams.put(key, String.valueOf(value));
                }
            });
            message.setAuthParams(authParams);
            log.info("[hsbc]cid = 【{}】 orderNum = 【{}】 加积分body = 【{}】",
                    message.getConsumerId(),  originData.get("orderNum"), bodyStr);
            return httpPost;
        } catch (Exception e) {
            log.error(String.format("[hsbc]生成加积分请求失败，originData = 【%s】",
                    JSON.toJSONString(originData)), e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Unlike the deduction object, this one has no itemCode or price fields, and approach repeats
     * the stripped description.
     */
    private JSONObject buildAddCreditsBizObject(Map<String, String> originData, Long consumerId) {
        JSONObject bizObject = new JSONObject();
        bizObject.put("uid",originData.get("uid"));
        bizObject.put("credits",originData.get("credits"));
        bizObject.put("timeStamp",System.currentTimeMillis());
        bizObject.put("description", subDescription(originData.get("description")));
        bizObject.put("orderNum",originData.get("orderNum"));
        bizObject.put("type",originData.get("type"));
        bizObject.put("approach", subDescription(originData.get("description")));
        return bizObject;
    }

    /**
     * The notify URL is used as given, the business object comes from the queue record, and the
     * record's app id selects the keys and token; the record itself is not modified.
     */
    @Override
    public HttpRequestBase getRequestNotify(String notifyUrl, NotifyQueueDO record) {
        HttpPost httpPost = new HttpPost(notifyUrl);
        String partnerUserId = record.getPartnerUserId();
        try {
            // 业务报文
            JSONObject bizObject = buildNotifyBizObject(record);
            log.info("[hsbc]通知bizObject = 【{}】", JSON.toJSONString(bizObject));
            // 组装请求的body
            Map<String,Object> body = buildRequestBody(bizObject, record.getAppId());
            String bodyStr = JSON.toJSONString(body);
            // 设置请求的header
            httpPost.setHeader(HttpHeaders.AUTHORIZATION, hsbcTool.generateToken(buildJwtClaim(bodyStr), record.getAppId()));
            httpPost.setEntity(new StringEntity(bodyStr,ContentType.APPLICATION_JSON));
            httpPost.setConfig(this.config);
            return httpPost;
        } catch (Exception e) {
            log.error(String.format("[hsbc] uid =【%s】 生成notify请求失败，NotifyQueueDO = 【%s】",
                    partnerUserId, JSON.toJSONString(record)), e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * The target URL is the per-app award-order endpoint rather than anything in the message, and
     * the business fields are copied from msg's HTTP params.
     */
    @Override
    public HttpRequestBase getOrderStatusPushHttp(HttpMessageDO db, HttpRequestMessageDto msg, AppDO app) {
        String handleAwardOrderUrl = hsbcTool.findHandleAwardOrderUrlByAppId(app.getId());
        HttpPost httpPost = new HttpPost(handleAwardOrderUrl);
        try {
            Map<String, String> body = msg.getHttpParams();
            JSONObject bizObject = buildAwardOrder(body);
            Map<String ,Object > bodyMap = buildRequestBody(bizObject, app.getId());
            String bodyStr = JSON.toJSONString(bodyMap);
            log.info("[hsbc] appId:{} getOrderStatusPushHttp-bodyStr:{}",app.getId(),bodyStr);
            String authorization = hsbcTool.generateToken(buildJwtClaim(bodyStr), app.getId());
            // 设置请求的header
            httpPost.setHeader(HttpHeaders.AUTHORIZATION, authorization);
            httpPost.setEntity(new StringEntity(bodyStr,ContentType.APPLICATION_JSON));
            httpPost.setConfig(this.config);
            return httpPost;
        } catch (Exception e) {
            log.error(String.format("[hsbc] appId =【%s】 getOrderStatusPushHttp，HttpRequestMessageDto = 【%s】",
                    app.getId(), JSON.toJSONString(msg)), e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * timestamp here is a lower-case string key, unlike timeStamp elsewhere. errorMessage is added
     * only when success is exactly the text false: success=false adds it, while FALSE or a missing
     * value does not.
     */
    private JSONObject buildAwardOrder(Map<String, String> body) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("timestamp",String.valueOf(System.currentTimeMillis()));
        jsonObject.put("success",body.get("success"));
        jsonObject.put("appItemId",body.get("appItemId"));
        jsonObject.put("appItemName",body.get("appItemName"));
        jsonObject.put("skuId",body.get("skuId"));
        jsonObject.put("uid",body.get("uid"));
        jsonObject.put("orderUrl",body.get("orderUrl"));
        jsonObject.put("orderNum",body.get("orderNum"));
        jsonObject.put("bizId",body.get("bizId"));
        if (Objects.equals(body.get("success"), Boolean.FALSE.toString())) {
            jsonObject.put("errorMessage",body.get("errorMessage"));
        }
        return jsonObject;
    }

    /**
     * success is true only when the record's result is Boolean.TRUE; false or null both give
     * false.
     */
    private JSONObject buildNotifyBizObject(NotifyQueueDO record) {
        JSONObject bizObject = new JSONObject();
        bizObject.put("uid",record.getPartnerUserId());
        bizObject.put("success", isExchangeSuccess(record));
        bizObject.put("timeStamp",System.currentTimeMillis());
        bizObject.put("bizId", record.getDeveloperBizId());
        bizObject.put("orderNum", record.getTalrevexOrderNum());
        return bizObject;
    }

    /**
     * Turns a credit add or deduct response into a JSON string whose status is ok or fail. On a
     * success code, ok is written first; if decryption or the signature check then throws, the
     * catch overwrites it with fail and a generic message. Decrypted data that lacks credits or
     * bizId still gives {"status":"ok"}, just without those fields.
     */
    public String parseCreditsRspV2(String body, Boolean addCredits, Long appId, Map<String, String> authParams) {
        JSONObject result = new JSONObject();
        try {
            // 报文预校验
            HsbcRespBody hsbcRespBody = preCheckAndParse(body);
            if (STATUS_SUCCESS.equals(hsbcRespBody.getCode())) {
                result.put("status","ok");
                // 报文解密
                HsbcCreditsRespData hsbcCreditsRespData = decryptAndParseResp(hsbcRespBody, HsbcCreditsRespData.class, appId);
                log.info("[hsbc] parseCreditsRspV2 返回解密信息hsbcCreditsRespData = {}", JSON.toJSONString(hsbcCreditsRespData));
                if (Objects.isNull(hsbcCreditsRespData) || Objects.isNull(hsbcCreditsRespData.getCredits()) || Objects.isNull(hsbcCreditsRespData.getBizId())) {
                    log.warn(String.format("[hsbc] authParams = 【%s】 无积分返回 hsbcCreditsRespData = 【%s】", JSON.toJSONString(authParams), hsbcCreditsRespData));
                } else {
                    result.put("credits", hsbcCreditsRespData.getCredits());
                    result.put("bizId", hsbcCreditsRespData.getBizId());
                }
            } else {
                result.put("status","fail");
                result.put("errorMessage", hsbcRespBody.getMessage());
            }
            return result.toJSONString();
        } catch (Exception e) {
            log.error("[hsbc] authParams = 【" + JSON.toJSONString(authParams) + "】 parseCreditsRsp 解析失败", e);
            result.put("status","fail");
            result.put("errorMessage", "未知异常");
            return result.toJSONString();
        }
    }

    /**
     * Returns the decrypted plaintext of a notify response. It returns the string fail when the
     * code is not success, the envelope is invalid, decryption or the signature check fails, or
     * the plaintext is blank.
     */
    public String getResponseNotifyV2(Long appId, String body) {
        try {
            // 报文预校验
            HsbcRespBody hsbcRespBody = preCheckAndParse(body);
            if(!STATUS_SUCCESS.equals(hsbcRespBody.getCode())) {
                throw new BizException(hsbcRespBody.getMessage());
            }
            // 报文解密
            String result = decryptAndParseResp(hsbcRespBody, String.class, appId);
            log.info("[hsbc]通知结果 = 【{}】", result);
            if(StringUtils.isBlank(result)) {
                throw new BizException("返回数据为空");
            }
            return result;
        } catch (Exception e) {
            log.error("[hsbc]通知异常", e);
            return "fail";
        }
    }

    /*================================== 虚拟商品兑换 ==================================*/

    @Override
    public HttpRequestBase getVirtualRequest(SupplierRequest request) {
        // Built like the credit requests, except that the request's URL is left unchanged. The
        // business object is built before the try, so a failure while building it is not wrapped
        // in IllegalStateException.
        String url = hsbcTool.getHostName(request.getHttpUrl());
        HttpPost httpPost = new HttpPost(url);
        Map<String, String> originData = AssembleTool.getUrlParams(hsbcTool.getParamUrl(request.getHttpUrl()));
        log.info("[hsbc] 虚拟商品兑换 originData = 【{}】", JSON.toJSONString(originData));
        JSONObject bizObject = buildVirtualExchangeBizObject(originData);
        try {
            Long appId = Long.parseLong(request.getAppId());
            // 组装请求body
            Map<String,Object> body = buildRequestBody(bizObject, appId);
            // 将Body对象序列化为json字符串
            String bodyStr = JSON.toJSONString(body);
            // 生成token
            String jwtToken = hsbcTool.generateToken(buildJwtClaim(bodyStr), appId);
            // 设置请求的header
            httpPost.setHeader(HttpHeaders.AUTHORIZATION,jwtToken);
            //把请求数据封装到Post请求参数
            httpPost.setEntity(new StringEntity(bodyStr,ContentType.APPLICATION_JSON));
            httpPost.setConfig(this.config);
            Map<String, String> authParams = Optional.ofNullable(request.getAuthParams()).orElse(Maps.newHashMap());
            body.forEach((key,value) -> {
                if(!authParams.containsKey(key)) {
                    authParams.put(key, String.valueOf(value));
                }
            });
            request.setAuthParams(authParams);
            return httpPost;
        } catch (Exception e) {
            log.error(String.format("[hsbc]生成【虚拟商品兑换】请求失败，originData = 【%s】",
                    JSON.toJSONString(originData)), e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * BizException covers both a non-success code and a failed signature check, and it becomes
     * status fail with its message. Any other failure, such as an invalid envelope or a decryption
     * error, is rethrown as IllegalStateException instead of being reported as a status.
     */
    @Override
    public String getVirtualResponse(SupplierRequest request, String body) {
        JSONObject result = new JSONObject();
        try {
            // 报文预校验
            HsbcRespBody hsbcRespBody = preCheckAndParse(body);
            if(!STATUS_SUCCESS.equals(hsbcRespBody.getCode())) {
                throw new BizException(hsbcRespBody.getMessage());
            }
            // 报文解密
            HsbcVirtualRespData hsbcVirtualRespData = decryptAndParseResp(hsbcRespBody, HsbcVirtualRespData.class, Long.parseLong(request.getAppId()));

            // The decrypted content is logged only in test and pre environments.
            if (SpringEnvironmentUtils.isTestEnv() || SpringEnvironmentUtils.isPreEnv()) {
                log.info("[hsbc] 商品兑换请求结果 = {}", JSON.toJSONString(hsbcVirtualRespData));
            }

            // success maps to success, process maps to wait_talrevex_retry, and every other status,
            // null included, maps to fail with the partner's errorMessage.
            if(VIRTUAL_EXCHANGE_SUCCESS.equals(hsbcVirtualRespData.getStatus())) {
                result.put("status","success");
                // credits is included only when present, so a success result may carry no credits.
                if(Objects.nonNull(hsbcVirtualRespData.getCredits())) {
                    result.put("credits", hsbcVirtualRespData.getCredits());
                }
            } else if(VIRTUAL_EXCHANGE_PROCESS.equals(hsbcVirtualRespData.getStatus())) {
                result.put("status", "wait_talrevex_retry");
            } else {
                result.put("status", "fail");
                result.put("errorMessage", hsbcVirtualRespData.getErrorMessage());
            }
        } catch (BizException e) {
            log.info("[hsbc]商品兑换请求结果异常, msg = {}", e.getMessage());
            result.put("status","fail");
            result.put("errorMessage", e.getMessage());
        } catch (Exception e) {
            log.error("[hsbc]通知异常", e);
            throw new IllegalStateException(e);
        }
        return result.toJSONString();
    }

    //**************************************// 虚拟商品兑换 //**************************************

    private JSONObject buildVirtualExchangeBizObject(Map<String, String> originData) {
        // virtualProductCode is taken from the params query parameter, and description is passed
        // through without prefix stripping.
        JSONObject businessObject = new JSONObject();
        businessObject.put("uid",originData.get("uid"));
        businessObject.put("orderNum",originData.get("orderNum"));
        businessObject.put("virtualProductCode",originData.get("params"));
        businessObject.put("timeStamp",System.currentTimeMillis());
        businessObject.put("description",originData.get("description"));
        return businessObject;
    }

    /**
     * 请求body
     * @param bizObject 业务报文
     * @param appId 应用id
     * @return Map
     * @throws Exception 签名或加密失败
     */
    private Map<String,Object> buildRequestBody(JSONObject bizObject, Long appId) throws Exception {
        Map<String,Object> body = Maps.newHashMap();
        // 1.对明文进行签名获得signature, 使用sender RSA 私钥进行签名
        PrivateKey talrevexRsaPrivateKey = hsbcTool.findTalrevexPrivateKeyByAppId(appId);
        // The signature covers the plaintext JSON, and the same serialization is then encrypted,
        // so the receiver can verify the signature after decrypting.
        body.put("signature", hsbcTool.sign(bizObject.toJSONString(), talrevexRsaPrivateKey));
        // 2.对业务数据进行加密获得bizData, AES加密
        byte[] key = hsbcTool.generateAesKey();
        byte[] ivps = hsbcTool.generateAesVector();
        String cipherText = hsbcTool.aesEncrypt(bizObject.toJSONString(), key, ivps);
        body.put("bizData",cipherText);
        // 3.获取hsbc的公钥, 对aesKey进行加密
        PublicKey hsbcRsaPublicKey = hsbcTool.findHsbcPublicKeyByAppId(appId);
        byte[] aesKey = hsbcTool.rsaEncrypt(key, hsbcRsaPublicKey);
        String encryptedKey = Base64Utils.encodeToString(aesKey);
        body.put("key", encryptedKey);
        // 4.对aesIvps进行加密
        byte[] aesIvps = hsbcTool.rsaEncrypt(ivps, hsbcRsaPublicKey);
        String encryptedIvps = Base64Utils.encodeToString(aesIvps);
        body.put("iv", encryptedIvps);
        // The map always holds exactly four entries: signature, bizData, key and iv.
        return body;
    }

    /**
     * A body that parses to null, or that violates the bean constraints, is rejected by
     * checkParameters with IllegalArgumentException.
     */
    private HsbcRespBody preCheckAndParse(String body) {
        HsbcRespBody hsbcRespBody = JSON.parseObject(body, HsbcRespBody.class);
        // 报文参数校验
        checkParameters(hsbcRespBody);
        return hsbcRespBody;
    }

    /**
     * Reverses buildRequestBody. The key and IV are RSA-decrypted with this app's private key, the
     * Base64 ciphertext is AES-decrypted, and the signature over the plaintext is checked with the
     * partner's public key before anything is returned. For String.class the plaintext is returned
     * unparsed; otherwise it is parsed into t.
     */
    private <T> T decryptAndParseResp(HsbcRespBody hsbcRespBody, Class<T> t, Long appId) throws Exception {
        // Every caller runs preCheckAndParse first, so the data object has already passed
        // validation here.
        HsbcRespData hsbcRespData = hsbcRespBody.getHsbcRespData();
        PrivateKey talrevexRsaPrivateKey = hsbcTool.findTalrevexPrivateKeyByAppId(appId);
        // 解密Client secrets(aesKey), 获取Encrypted AES key
        byte[] aesKey = Base64Utils.decodeFromString(hsbcRespData.getAesKey());
        byte[] key = hsbcTool.rsaDecrypt(aesKey, talrevexRsaPrivateKey);
        // 解密Initialization vector(ivps)
        byte[] aesIvps = Base64Utils.decodeFromString(hsbcRespData.getAesIvps());
        byte[] ivps = hsbcTool.rsaDecrypt(aesIvps, talrevexRsaPrivateKey);
        // AES解密
        String cipherText = hsbcRespData.getCipherText();
        byte[] cipherContent = Base64Utils.decodeFromString(cipherText);
        String bizObjectStr = hsbcTool.aesDecrypt(cipherContent, key, ivps);
        // 校验签名
        String signature = hsbcRespData.getSignature();
        byte[] origin = Base64Utils.decodeFromString(signature);
        PublicKey hsbcRsaPublicKey = hsbcTool.findHsbcPublicKeyByAppId(appId);
        // Checked after decryption because the signature covers the plaintext. A mismatch throws
        // BizException, which getVirtualResponse reports as status fail.
        if (!hsbcTool.verifySign(origin, hsbcRsaPublicKey, bizObjectStr)) {
            throw new BizException("签名校验失败");
        }
        // 返回解密后的明文
        if (t == String.class) {
            return Convert.convert(t, bizObjectStr);
        }
        return JSON.parseObject(bizObjectStr, t);
    }

    private boolean isExchangeSuccess(NotifyQueueDO record){
        return BooleanUtils.isTrue(record.getResult());
    }

    /**
     * Validates the envelope and then, in a second pass, its nested data object. Any violation
     * throws IllegalArgumentException carrying the whole envelope in its message.
     */
    private void checkParameters(HsbcRespBody hsbcRespBody) {
        if (Objects.isNull(hsbcRespBody)) {
            throw new IllegalArgumentException("hsbcRespBody参数异常，报文=null");
        }
        Set<ConstraintViolation<HsbcRespBody>> respBodyResult = validator.validate(hsbcRespBody);
        if (CollectionUtils.isNotEmpty(respBodyResult)) {
            throw new IllegalArgumentException(String.format("hsbcRespBody参数异常，报文 = 【%s】", JSON.toJSONString(hsbcRespBody)));
        }
        Set<ConstraintViolation<HsbcRespData>> respDataResult = validator.validate(hsbcRespBody.getHsbcRespData());
        if (CollectionUtils.isNotEmpty(respDataResult)) {
            throw new IllegalArgumentException(String.format("hsbcRespData参数异常，报文 = 【%s】", JSON.toJSONString(hsbcRespBody)));
        }
    }

    /**
     * payload_hash ties the JWT to the exact body string, so the body must not change after the
     * token is generated. jti is a new random UUID for each request, and iat is the current time
     * in milliseconds.
     */
    private Map<String,Object> buildJwtClaim(String payload) {
        // 构造jwt claim
        Map<String,Object> claims = Maps.newHashMap();
        claims.put("jti",UUID.randomUUID().toString());
        claims.put("iat",new Date().getTime());
        claims.put("sub","HSBC and TALREVEX LTD");
        claims.put("aud","Connect/Treasury");
        // 对body生成hash值
        claims.put("payload_hash",hsbcTool.sha256(payload));
        // 设置hash算法
        claims.put("payload_hash_alg","SHA256");
        return claims;
    }

    /**
     * 去掉描述中的前缀
     * @param description 描述
     */
    private String subDescription(String description) {
        // Blank input, null included, is returned unchanged.
        if (StringUtils.isBlank(description)) {
            return description;
        }
        // Each prefix is removed wherever it occurs, in both full-width and ASCII punctuation
        // forms; for example, 兑换实物:Mug becomes Mug.
        description = description.replace("活动工具，", "");
        description = description.replace("活动工具,", "");
        description = description.replace("兑换实物:", "");
        description = description.replace("兑换实物：", "");
        return description;
    }

    /**
     * 查询hsbc上用户信息
     * @param hsbcOpenId hsbc用户openId
     * @param hsbcAppId hsbc应用id
     * @param talrevexAppId 兑吧应用id
     * @return 用户信息
     */
    public UserInfoDto getUserInfo(String hsbcOpenId, String hsbcAppId, Long talrevexAppId) {
        // requestid is the millisecond clock followed by four random digits. A non-success code
        // returns null, while transport, parse or decryption failures propagate as
        // IllegalStateException.
        String url = hsbcTool.findUserInfoUrlByAppId(talrevexAppId) + "?requestid=" + getRequestId();
        HttpPost httpPost = new HttpPost(url);
        log.info("hsbc查询用户信息，hsbcOpenId={} hsbcAppId={}", hsbcOpenId, hsbcAppId);
        JSONObject bizObject = new JSONObject();
        bizObject.put("openId", hsbcOpenId);
        bizObject.put("appId", hsbcAppId);
        try {
            Map<String,Object> body = buildRequestBody(bizObject, talrevexAppId);
            String bodyStr = JSON.toJSONString(body);
            long start = System.currentTimeMillis();
            log.info("hsbc查询用户信息请求，url={} body={} bizObject={}", url, bodyStr, JSON.toJSONString(bizObject));
            // 设置请求的header
            httpPost.setHeader(HttpHeaders.AUTHORIZATION, hsbcTool.generateToken(buildJwtClaim(bodyStr), talrevexAppId));
            httpPost.setEntity(new StringEntity(bodyStr,ContentType.APPLICATION_JSON));
            //设置请求器的配置
            httpPost.setConfig(this.config);
            // 调用
            String resp = retryRequest(httpPost, 1, bizObject);
            long end = System.currentTimeMillis();
            log.info("hsbc查询用户信息响应，url={} resp={} bizObject={} time={}", url, resp, JSON.toJSONString(bizObject), end - start);
            // 报文预校验
            HsbcRespBody hsbcRespBody = preCheckAndParse(resp);
            if(!StringUtils.equals(STATUS_SUCCESS, hsbcRespBody.getCode())) {
                log.info("hsbc查询用户信息失败，resp={} bizObject={}", resp, JSON.toJSONString(bizObject));
                // 拿不到则直接返回null
                return null;
            }
            HsbcUserInfoRespData data = decryptAndParseResp(hsbcRespBody, HsbcUserInfoRespData.class, talrevexAppId);
            log.info("hsbc查询用户信息响应解密，data={} bizObject={}", JSON.toJSONString(data), JSON.toJSONString(bizObject));
            UserInfoDto userInfoDto = new UserInfoDto();
            userInfoDto.setUid(data.getUid());
            userInfoDto.setCredits(data.getCredits());
            userInfoDto.setAccountStatus(data.getAccountStatus());
            return userInfoDto;
        } catch (Exception e) {
            log.error("hsbc查询用户信息请求异常，bizObject={}", JSON.toJSONString(bizObject), e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * exeCount counts attempts: the first call passes 1, and a NoHttpResponseException raises it
     * to 2 for a single retry. A second such failure raises it to 3, which throws
     * ThirdpatyException. Every other exception stops at once, and try-with-resources closes the
     * response in each case.
     */
    private String retryRequest(HttpPost httpPost, int exeCount, JSONObject bizObject) {
        if (exeCount > 2) {
            log.warn("hsbc查询用户信息请求异常，重试一次后仍失败，bizObject={}", JSON.toJSONString(bizObject));
            throw new ThirdpatyException("hsbc查询用户信息请求异常");
        }
        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (NoHttpResponseException e) {
            log.warn("hsbc查询用户信息请求无服务响应，需重试一次，bizObject={}", JSON.toJSONString(bizObject), e);
            exeCount++;
            return retryRequest(httpPost, exeCount, bizObject);
        } catch (Exception e) {
            log.warn("hsbc查询用户信息请求异常，bizObject={}", JSON.toJSONString(bizObject), e);
            // 不进行重试
            throw new ThirdpatyException("hsbc查询用户信息请求异常");
        }
    }

    /**
     * Rebuilds the URL from the bare address and the parameter map through AssembleTool.
     */
    @NotNull
    private  static String getNewHttpUrl4Get(String pureUrl, Map<String, String> authParams) {
        return AssembleTool.assembleUrl(pureUrl, authParams);
    }

    /**
     * For example, a clock reading of 1234 and random digits 0567 give 12340567.
     */
    private static String getRequestId() {
        return System.currentTimeMillis() + RandomStringUtils.randomNumeric(4);
    }

    /**
     * Adds a description to the request: the order's brief plus a marketing-activity marker for
     * the six activity charge modes, or an ordinary-exchange marker otherwise. For example, brief
     * Mug with mode turntable becomes Mug(营销活动). The query parameters become authParams with
     * description set or overwritten, and the URL is rebuilt from them.
     */
    public SupplierRequest getVirtualExchange(SupplierRequest request) {
        Long orderId = Long.valueOf(request.getOrderId());
        Long consumerId = Long.valueOf(request.getConsumerId());
        OrdersDto order = remoteConsumerOrderSimpleService.findById(orderId, consumerId).getResult();
        String desc = order.getBrief();
        if (order.getChargeMode().equals("game")
                || order.getChargeMode().equals("hdtool")
                || order.getChargeMode().equals("manuallottery")
                || order.getChargeMode().equals("singlelottery")
                || order.getChargeMode().equals("turntable")
                || order.getChargeMode().equals("activity")) {
            desc = desc + "(营销活动)";
        } else {
            desc = desc + "(普通兑换)";
        }
        String url = request.getHttpUrl();
        // Without a question mark, indexOf gives -1 and substring(0) treats the whole URL as the
        // query.
        String requestParams = url.substring(url.indexOf('?') + 1);
        Map<String, String> params = AssembleTool.getUrlParams(requestParams);
        params.put("description", desc);
        request.setAuthParams(params);
        request.setHttpUrl(getNewHttpUrl4Get(getPureUrl(request.getHttpUrl()), request.getAuthParams()));
        return request;
    }

    /**
     * Takes everything before the first question mark; without one, substring(0, -1) throws
     * StringIndexOutOfBoundsException.
     */
    private static String getPureUrl(String urlWithParams) {
        return urlWithParams.substring(0, urlWithParams.indexOf('?'));
    }

    /**
     * Fetches every page of point tasks, 100 per page. A failure at any page discards what was
     * gathered and returns an empty list.
     */
    public List<HsbcPointTask> queryPointTaskList(Long talrevexAppId) {
        // 当前页号
        Long pageIndex = 1L;
        // 页大小
        Long pageSize = 100L;

        try {
            log.info("[hsbc] 查询积分任务列表 talrevexAppId = {}", talrevexAppId);
            HsbcTaskListRespData respData = doPointTaskListQuery(talrevexAppId, pageIndex, pageSize);
            List<HsbcPointTask> result = respData.getPointTaskData();
            // The response's pageIndex is the last page number. When it is 1, the first page is
            // returned without further calls; otherwise pages 2 up to it are fetched and appended.
            if (pageIndex.equals(respData.getPageIndex())) {
                return result;
            }
            // The loop bound is re-read from the latest response on each iteration. Pages are
            // appended to the first page's list, which must therefore accept addAll.
            while (++pageIndex <= respData.getPageIndex()) {
                respData = doPointTaskListQuery(talrevexAppId, pageIndex, pageSize);
                result.addAll(respData.getPointTaskData());
            }
            log.info("[hsbc] 查询积分任务列表 result = {}", JSON.toJSONString(result));
            return result;
        } catch (BizException e) {
            log.info("[hsbc] 查询积分任务列表失败，msg = {}", e.getMessage());
            // 拿不到则直接返回空集合
            return Collections.emptyList();
        } catch (Exception e){
            log.error("[hsbc] 查询积分任务列表失败", e);
            // 拿不到则直接返回空集合
            return Collections.emptyList();
        }
    }

    /**
     * Requests a single page. A non-success code throws BizException, which queryPointTaskList
     * turns into an empty list, and the response is closed in finally even on failure.
     */
    private HsbcTaskListRespData doPointTaskListQuery(Long talrevexAppId, Long pageIndex, Long pageSize) throws Exception {
        String queryUrl = hsbcTool.findPointTaskListUrlByAppId(talrevexAppId);
        HttpPost httpPost = new HttpPost(queryUrl);
        JSONObject bizObject = new JSONObject();
        bizObject.put("pageIndex", pageIndex);
        bizObject.put("pageSize", pageSize);
        CloseableHttpResponse response = null;
        try {
            Map<String,Object> body = buildRequestBody(bizObject, talrevexAppId);
            String bodyStr = JSON.toJSONString(body);
            // 设置请求的header
            httpPost.setHeader(HttpHeaders.AUTHORIZATION, hsbcTool.generateToken(buildJwtClaim(bodyStr), talrevexAppId));
            // 把请求数据封装到Post请求参数
            httpPost.setEntity(new StringEntity(bodyStr, ContentType.APPLICATION_JSON));
            // 设置请求器的配置
            httpPost.setConfig(this.config);
            response = httpClient.execute(httpPost);
            String hsbcApiResp = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // 报文预校验
            HsbcRespBody hsbcRespBody = preCheckAndParse(hsbcApiResp);
            if (!StringUtils.equals(STATUS_SUCCESS, hsbcRespBody.getCode())) {
                throw new BizException(String.format("查询任务列表失败，resp = %s bizObject = %s", hsbcApiResp, JSON.toJSONString(bizObject)));
            }
            return decryptAndParseResp(hsbcRespBody, HsbcTaskListRespData.class, talrevexAppId);
        } finally {
            if (Objects.nonNull(response)) {
                response.close();
            }
        }
    }

    /**
     * Returns the statuses of the given task ids for one user. On any failure it returns a
     * TaskStatusRespData whose list was never set.
     */
    public TaskStatusRespData doTaskStatusQuery(TaskStatusQuery queryParams){
        String pointTaskStatusUrl = hsbcTool.findPointTaskStatusUrlByAppId(queryParams.getTalrevexAppId());
        HttpPost httpPost = new HttpPost(pointTaskStatusUrl);
        JSONObject bizObject = new JSONObject();
        bizObject.put("uid", queryParams.getPartnerUserId());
        bizObject.put("taskIdList", queryParams.getTaskIdList());
        log.info("[hsbc]查询任务状态 请求参数 = {}", JSON.toJSONString(queryParams));
        CloseableHttpResponse response = null;
        TaskStatusRespData taskStatusRespData = new TaskStatusRespData();
        try {
            Map<String,Object> body = buildRequestBody(bizObject, queryParams.getTalrevexAppId());
            String bodyStr = JSON.toJSONString(body);
            // 设置请求的header
            httpPost.setHeader(HttpHeaders.AUTHORIZATION, hsbcTool.generateToken(buildJwtClaim(bodyStr), queryParams.getTalrevexAppId()));
            // 把请求数据封装到Post请求参数
            httpPost.setEntity(new StringEntity(bodyStr, ContentType.APPLICATION_JSON));
            // 设置请求器的配置
            httpPost.setConfig(this.config);
            // 调用
            response = httpClient.execute(httpPost);
            String hsbcApiResp = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // 报文预校验
            HsbcRespBody hsbcRespBody = preCheckAndParse(hsbcApiResp);
            if (!StringUtils.equals(STATUS_SUCCESS, hsbcRespBody.getCode())) {
                throw new BizException(String.format("查询任务完成情况失败，resp = %s bizObject = %s", hsbcApiResp, JSON.toJSONString(bizObject)));
            }
            // The plaintext is a JSON array, so it is fetched as a string and parsed into the list
            // here.
            String dataStr = decryptAndParseResp(hsbcRespBody, String.class, queryParams.getTalrevexAppId());
            log.info("[hsbc] uid = {} doTaskStatusQuery结果 = {}", queryParams.getPartnerUserId(), dataStr);
            taskStatusRespData.setTaskStatusList(JSON.parseArray(dataStr, TaskStatusRespData.TaskStatus.class));
            return taskStatusRespData;
        } catch (BizException e) {
            log.info("[hsbc] 查询任务完成情况失败 msg = {}", e.getMessage());
            // 拿不到则直接返回空
            return taskStatusRespData;
        } catch (Exception e) {
            log.error("[hsbc] 查询任务完成情况失败", e);
            // 拿不到则直接返回空
            return taskStatusRespData;
        } finally {
            // A close failure is only logged, so it never replaces the result already being
            // returned.
            if (Objects.nonNull(response)) {
                try {
                    response.close();
                } catch (IOException e) {
                    log.error("[hsbc] 资源释放异常", e);
                }
            }
        }
    }
}
