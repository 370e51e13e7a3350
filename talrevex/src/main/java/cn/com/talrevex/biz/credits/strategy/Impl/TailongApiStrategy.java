/*
 * Builds and decodes encrypted JSON messages for a remote points service. It covers adding and
 * deducting credits, balance queries, exchange-result notices and exchange-record sync, each sent
 * as an HttpPost to a configured base URL plus a service id. Every outgoing message goes through
 * getHttpRequestBase, which wraps a head/body map, signs it with SM3, encrypts it with SM4 under a
 * per-request random key, and protects that key with SM2. Replies are undone in reverse order by
 * getResponse or getResponseNotify. Both directions need an access token that getTLToken caches in
 * Redis, and getParamMap also reads a per-user OTP code from Redis.
 */
package cn.com.talrevex.biz.credits.strategy.Impl;

import cn.com.talrevex.api.tools.RandomCodeUtil;
import cn.com.talrevex.biz.credits.strategy.ApiStrategy;
import cn.com.talrevex.constant.TailongBankConfig;
import cn.com.talrevex.credits.sdk.CreditConsumeParams;
import cn.com.talrevex.domain.AppDO;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.thirdparty.dto.HttpRequestMessageDto;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.JsonTool;
import cn.com.talrevex.wolf.utils.DateUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.zjtlcb.fcloud.utils.MD5Util;
import com.zjtlcb.fcloud.utils.SM2Util;
import com.zjtlcb.fcloud.utils.SM3Util;
import com.zjtlcb.fcloud.utils.SM4Util;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service so the configuration and Redis template are injected; it keeps no
 * per-request state in fields, so all request data lives in local maps.
 */
@Service
public class TailongApiStrategy implements ApiStrategy {

    private static final Logger log = LoggerFactory.getLogger(TailongApiStrategy.class);

    /**
     * Values written into the operationType body field: ADD_CREDITS by
     * getAddCreditsMessageRequest, SUB_CREDITS by getMqSubCreditsHttpRequest.
     */
    public static final String ADD_CREDITS = "01";
    public static final String SUB_CREDITS = "02";

    @Autowired
    private TailongBankConfig tailongBankConfig;

    /**
     * Shared cache for two kinds of entries: the access token under the configured token key, and
     * per-user OTP codes read in getParamMap.
     */
    @Resource(name = "redisTemplate")
    private RedisTemplate<String, String> redisTemplate;

    @Override
    public boolean isCustomCrecord(HttpRequestMessageDto dto) {
        // A missing orderNum entry gives null, which isNotBlank treats like blank, so the result
        // is false.
        String orderNum = dto.getHttpParams().get("orderNum");
        return StringUtils.isNotBlank(orderNum);
    }

    /**
     * Builds the deduct request from the queued consume parameters; header type 2 makes the
     * transaction serial, for example, order A1 becomes A1-2.
     */
    @Override
    public HttpRequestBase getMqSubCreditsHttpRequest(SubCreditsMsgWrapper message) {
        log.info("泰隆银行扣积分请求 :{}", JSON.toJSONString(message));
        CreditConsumeParams creditConsumeParams = message.getSubCreditsMsg().getCreditConsumeParams();
        Map<String, String> params = getParamMap(creditConsumeParams.getOrderNum(), creditConsumeParams.getUid());
        params.put("operationType", SUB_CREDITS);
        // The credit amount is sent as its decimal string, so a value of 150 is sent as "150".
        params.put("pntOccrCnt", creditConsumeParams.getCredits().toString());
        params.put("remark", creditConsumeParams.getDescription());
        params.put("avyTp", creditConsumeParams.getType());
        return getHttpRequestBase(
                params,
                getHeaderMap(creditConsumeParams.getOrderNum(), 2),
                "mallPntBalChg",
                null);
    }

    /**
     * Decodes the deduct or add reply, then makes a second live round trip to read the user's
     * current balance; the uid must be present in authParams for that lookup.
     */
    @Override
    public String parseCreditsRsp(String body, Boolean addCredits, Map<String, String> authParams) {
        log.info("泰隆银行扣积分响应 :{}", body);
        JSONObject jsonBody = getResponse(body);
        Map<String, String> talrevexDoc = new HashMap<>();
        // The reply counts as success only when the decoded body has status S. If decoding failed,
        // getResponse strips the status field, so the result is fail.
        Boolean flag = "S".equals(jsonBody.getString("status"));
        talrevexDoc.put("status", flag ? "ok" : "fail");
        talrevexDoc.put("errorMessage", jsonBody.getString("dscrptnRsn"));
        talrevexDoc.put("bizId", jsonBody.getString("serialId"));
        Long credits = null;
        // Balance lookup errors are only logged, so a failed query never turns a successful points
        // change into a failure.
        try {
            credits = getCredits(authParams.get("uid"));
        } catch (Exception e) {
            log.warn("泰隆银行积分获取异常,", e);
        }
        // Without a balance the reply JSON simply has no credits key; callers must treat it as
        // optional.
        if (credits == null) {
            log.warn("泰隆银行积分获取异常,:body{},authParams:{}", jsonBody.toString(), authParams);
            return JsonTool.objectToJson(talrevexDoc);
        }
        talrevexDoc.put("credits", credits.toString());
        return JsonTool.objectToJson(talrevexDoc);
    }

    @Override
    public HttpRequestBase getAddCreditsMessageRequest(CreditsMessageDto message) {
        log.info("泰隆银行加积分 :{}", JSON.toJSONString(message));
        String url = message.getHttpUrl().substring(0, message.getHttpUrl().indexOf('?'));
        Map<String, String> authParams = message.getAuthParams();
        String orderNum = authParams.get("orderNum");
        String uid = authParams.get("uid");
        Map<String, String> params = getParamMap(orderNum, uid);
        params.put("operationType", ADD_CREDITS);
        // Add parameters come entirely from authParams, which getVirtualRequest fills for
        // virtual-goods redemption.
        params.put("pntOccrCnt", authParams.get("credits"));
        String description = authParams.get("description");
        // A blank description falls back to a fixed default remark, so the remark field is never
        // empty on this path.
        params.put("remark", StringUtils.isBlank(description) ? "兑吧加积分" : description);
        return getHttpRequestBase(
                params,
                getHeaderMap(orderNum, 1),
                "mallPntBalChg",
                url);
    }

    @Override
    public HttpRequestBase getRequestNotify(String notifyUrl, NotifyQueueDO record) {
        log.info("泰隆银行获取兑换结果通知 :{}，url:{}", JSON.toJSONString(record), notifyUrl);
        // The platform order number is passed so the header serials are derived from it (type 3
        // gives order-3).
        Map<String, String> params = getParamMap(record.getTalrevexOrderNum(), record.getPartnerUserId());
        // ordrSt is S when the record's result is true and F otherwise.
        params.put("ordrSt", record.getResult() ? "S" : "F");
        params.put("remark", record.getError4developer());
        params.put("trPrInetNo", record.getTalrevexOrderNum());
        params.put("serialId", record.getDeveloperBizId());
        // getParamMap added the order number as inetNo; removing it leaves the order number only
        // in trPrInetNo for this notice.
        params.remove("inetNo");
        return getHttpRequestBase(
                params,
                getHeaderMap(record.getTalrevexOrderNum(), 3),
                "pntAddDdcbRsltNtc",
                notifyUrl);
    }

    /**
     * Returns the literal "ok" only when the reply decrypts, verifies and has body status S. A
     * non-S verified reply returns the decrypted text, a failed check returns the envelope JSON,
     * and any exception returns the raw body unchanged. The notifyQueue argument may be null, as
     * the callers below pass.
     */
    @Override
    public String getResponseNotify(NotifyQueueDO notifyQueue, String body) {
        JSONObject rspJsonObj = JSON.parseObject(body);
        try {
            // Replies without rspData carry no encrypted payload and are passed back as-is.
            if (!rspJsonObj.containsKey("rspData")) {
                return body;
            }

            // Reverses the request scheme: recover the session key with our SM2 private key, then
            // check the remote SM2 signature over that key before trusting it.
            String sm2key = SM2Util.decryptByPrivateKey(rspJsonObj.getString("sm2EncryptData"), tailongBankConfig.getSm2PrivateKey());
            rspJsonObj.put("sm2EncryptData", sm2key);
            if (!SM2Util.verifyByPublicKey(rspJsonObj.getString("sm2Sign"), tailongBankConfig.getTlPublicKey(), tailongBankConfig.getMechAppID(), sm2key)) {
                log.info("身份认证-SM2验签失败");
                return rspJsonObj.toString();
            }
            // The SM4 key is rebuilt the same way as in getHttpRequestBase: seqNO + token + app
            // secret + session key, using the reply's own seqNO.
            String rspData = SM4Util.decrypt(rspJsonObj.getString("rspData"), rspJsonObj.getString("seqNO") + getTLToken() + tailongBankConfig.getAppSecretKey() + sm2key);
            log.info("泰隆银行解密后报文：" + rspData);
            // The SM3 check covers the decrypted plaintext plus seqNO, secret and key, so it is
            // done after decryption.
            if (SM3Util.verify(rspData + rspJsonObj.getString("seqNO") + tailongBankConfig.getAppSecretKey() + sm2key, rspJsonObj.getString("sign"))) {
                String status = JSON.parseObject(rspData).getJSONObject("body").getString("status");
                if (StringUtils.equals("S", status)) {
                    return "ok";
                } else {
                    return rspData;
                }
            } else {
                log.info("报文一致性校验失败");
                return rspJsonObj.toString();
            }
        } catch (Exception e) {
            log.warn(" 泰隆银行  getResponseNotify  body = {}", body, e);
            return body;
        }

    }

    @Override
    public HttpRequestBase getCrecordNotify(HttpRequestMessageDto msg, AppDO app) {
        // Builds the exchange-record sync notice; no order number goes into getParamMap, so the
        // body has no inetNo and the order travels as trPrInetNo. Header type 4 gives serial
        // order-4.
        log.info("泰隆银行获取兑换记录同步http包装类 :{}，url:{}", JSON.toJSONString(msg));
        Map<String, String> params = getParamMap(null, msg.getHttpParams().get("uid"));
        params.put("mechNo", tailongBankConfig.getMechNo());
        params.put("mechName", tailongBankConfig.getMechName());
        params.put("sourceName", tailongBankConfig.getMechName());
        // The timestamp parameter is epoch milliseconds, formatted by getDateStr; a blank one
        // becomes the current time.
        params.put("inetTmstmp", getDateStr(msg.getHttpParams().get("timestamp")));
        params.put("cnsmPnt", msg.getHttpParams().get("credits"));
        params.put("giftNm", msg.getHttpParams().get("title"));
        String unitPrice = msg.getHttpParams().get("unitPrice");
        // The unit price arrives in fen and is sent in yuan, for example, 1999 becomes 19.99.
        params.put("unitPrice", transformFen2Yuan(unitPrice));
        params.put("trPrInetNo", msg.getHttpParams().get("orderNum"));
        params.put("avyTp", msg.getHttpParams().get("chargeMode"));
        params.put("avyNm", msg.getHttpParams().get("avyNm"));
        params.put("remark", msg.getHttpParams().get("error4Developer"));
        // Only the exact status string success maps to S; anything else, including a missing
        // status, maps to F.
        params.put("ordrSt", StringUtils.equals(msg.getHttpParams().get("status"), "success") ? "S" : "F");
        String transfer = msg.getHttpParams().get("transfer");
        // channelType is taken as the text after the first '=', so transfer "channelType=APP"
        // yields APP. Input without '=' adds nothing.
        if (StringUtils.isNotBlank(transfer) && transfer.contains("channelType")) {
            String[] parts = transfer.split("=");
            if (parts.length >= 2) {
                params.put("channelType", parts[1]);
            }
        }
        return getHttpRequestBase(
                params,
                getHeaderMap(msg.getHttpParams().get("orderNum"), 4),
                "actRsltNtc",
                app.getRecordNotifyUrl());
    }

    @Override
    public String getCrecordResponse(String body) {
        log.info("泰隆定制同步兑换记录响应, request={}", body);
        // Record-sync replies use the same envelope as notices, so decoding is shared with a null
        // queue record.
        return getResponseNotify(null, body);
    }

    /**
     * Only virtual goods whose number, taken from the params query parameter, starts with the
     * configured prefix are supported. The rest of the number is the credit amount, and the call
     * becomes an add-credits request. Anything else throws.
     */
    @Override
    public HttpRequestBase getVirtualRequest(SupplierRequest request) {
        log.info("泰隆虚拟商品请求, request={}", JSON.toJSONString(request));
        String url = request.getHttpUrl();
        // With no '?' in the URL, indexOf returns -1 and the whole URL is parsed as the query
        // string.
        String paramsStr = url.substring(url.indexOf('?') + 1);
        //解析请求参数
        Map<String, String> authParams = AssembleTool.getUrlParams(paramsStr);
        String goodsNum = authParams.get("params");
        if (StringUtils.isNotBlank(goodsNum) && goodsNum.startsWith(tailongBankConfig.getVirtualCreditsPre())) {
            // replace removes every occurrence of the prefix, not only the leading one. With
            // prefix P, P500 gives 500.
            authParams.put("credits", goodsNum.replace(tailongBankConfig.getVirtualCreditsPre(), ""));
            CreditsMessageDto dto = new CreditsMessageDto();
            dto.setAuthParams(authParams);
            dto.setHttpUrl(url);
            dto.setAuthParams(authParams);
            // The parsed parameters are stored on the request so getVirtualResponse can repeat the
            // same prefix check on the reply.
            request.setSaveReconciliationRecord(true);//需要生成对账记录
            request.setAuthParams(authParams);
            return getAddCreditsMessageRequest(dto);
        } else {
            log.warn("泰隆银行未定制虚拟兑换接口 param:{}", JSON.toJSONString(authParams));
            throw new RuntimeException("泰隆银行未定制虚拟兑换接口");
        }
    }

    /**
     * Turns the decoded reply into a status JSON of success or fail. It relies on
     * getVirtualRequest having stored authParams on the same request and throws when the prefix
     * check fails.
     */
    @Override
    public String getVirtualResponse(SupplierRequest request, String body) {
        log.info("泰隆虚拟商品加积分响应结果response, body={}", body);
        Map<String, String> params = request.getAuthParams();
        String goodsNum = "";
        if (params != null) {
            goodsNum = params.get("params");
        }
        if (StringUtils.isNotBlank(goodsNum) && goodsNum.startsWith(tailongBankConfig.getVirtualCreditsPre())) {
            String flag = getResponseNotify(null, body);
            JSONObject result = new JSONObject();
            if ("ok".equals(flag)) {
                result.put("status", "success");
                return result.toString();
            } else {
                result.put("status", "fail");
                // On failure the flag is either decrypted rspData, which has a body with
                // dscrptnRsn, or the envelope JSON without body. In the second case no
                // errorMessage is added.
                JSONObject flagBody = flag == null ? null : JSON.parseObject(flag).getJSONObject("body");
                if (flagBody != null) {
                    result.put("errorMessage", flagBody.getString("dscrptnRsn"));
                }
                return result.toString();
            }
        } else {
            log.warn("泰隆银行未定制虚拟兑换接口响应异常 param:{}", JSON.toJSONString(params));
            throw new RuntimeException("泰隆银行未定制虚拟兑换接口响应异常");
        }
    }

    /**
     * Sends to the configured base URL plus serviceId. The order of steps matters. SM3 signs the
     * plaintext reqData together with seqNO, secret and session key. Only after that is reqData
     * replaced by its SM4 ciphertext, so the remote side can decrypt and then verify. Returns null
     * if any crypto step throws.
     */
    private HttpRequestBase getHttpRequestBase(Map<String, String> paramMap, Map<String, String> headMap, String serviceId, String url) {

        JSONObject reqMsg = new JSONObject();
        Map<String, Object> map = new HashMap<>();
        map.put("head", headMap);
        map.put("body", paramMap);
        reqMsg.put("reqData", JSON.toJSON(map));
        reqMsg.put("appID", tailongBankConfig.getMechAppID());
        // seqNO is a millisecond timestamp and also salts both the signature and the SM4 key.
        reqMsg.put("seqNO", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
        reqMsg.put("signMethod", "SM3");
        reqMsg.put("encryptMethod", "SM4");
        // May trigger a token request to the remote service when the Redis cache is empty.
        reqMsg.put("appAccessToken", getTLToken());

        log.info("泰隆银行调用服务：" + tailongBankConfig.getTlHttpUrl() + serviceId + "   原请求报文：" + reqMsg.toJSONString());

        // A fresh session key for each request; it is sent SM2-encrypted with the remote public
        // key and signed with our private key.
        String randomKey = MD5Util.md5_(UUID.randomUUID().toString());

        HttpPost httpPost = null;
        try {
            reqMsg.put("sm2EncryptData", SM2Util.encryptByPublicKey(randomKey, tailongBankConfig.getTlPublicKey()));
            reqMsg.put("sm2Sign", SM2Util.signByPrivateKey(randomKey, tailongBankConfig.getSm2PrivateKey(), tailongBankConfig.getMechAppID()));
            reqMsg.put("sign", SM3Util.sign(reqMsg.getString("reqData") + reqMsg.getString("seqNO") + tailongBankConfig.getAppSecretKey() + randomKey));
            reqMsg.put("reqData", SM4Util.encrypt(reqMsg.getString("reqData"), reqMsg.getString("seqNO") + reqMsg.getString("appAccessToken") + tailongBankConfig.getAppSecretKey() + randomKey));

            httpPost = new HttpPost(tailongBankConfig.getTlHttpUrl() + serviceId);
            ByteArrayEntity bae = new ByteArrayEntity(reqMsg.toJSONString().getBytes());
            httpPost.setEntity(bae);
            httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        } catch (Exception e) {
            log.warn("泰隆银行 getHttpRequestBase", e);
        }
        return httpPost;
    }

    /**
     * Cache first. On a miss it calls approveDev, accepts the token only when errorCode is 000000
     * and both the SM2 signature and the SM3 digest verify, and then stores it for INTERVALTIME
     * seconds. Any failure returns null and caches nothing.
     */
    private String getTLToken() {
        String appAccessToken = redisTemplate.opsForValue().get(tailongBankConfig.getAccessTokenRedisKey());
        if (StringUtils.isNotBlank(appAccessToken)) {
            return appAccessToken;
        }
        try {
            JSONObject reqMsg = new JSONObject();
            String seqNO = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
            reqMsg.put("appID", tailongBankConfig.getMechAppID());
            reqMsg.put("seqNO", seqNO);
            // The random field is the MD5 of seqNO and is part of the SM3 signed string.
            reqMsg.put("random", MD5Util.md5_(seqNO));
            String randomKey = MD5Util.md5_(UUID.randomUUID().toString());
            reqMsg.put("sm2EncryptData", SM2Util.encryptByPublicKey(randomKey, tailongBankConfig.getTlPublicKey()));
            reqMsg.put("sm2Sign", SM2Util.signByPrivateKey(randomKey, tailongBankConfig.getSm2PrivateKey(), tailongBankConfig.getMechAppID()));
            reqMsg.put("sign", SM3Util.sign(reqMsg.getString("random") + reqMsg.getString("seqNO") + tailongBankConfig.getAppSecretKey() + randomKey));

            log.info("泰隆银行调用服务：approveDev,TL请求报文：" + reqMsg.toJSONString());
            String rspMsg = doPost(reqMsg.toJSONString(), tailongBankConfig.getTlHttpUrl() + "approveDev");
            log.info("泰隆银行响应报文：" + rspMsg);
            JSONObject rspJsonObj = JSON.parseObject(rspMsg);
            String token = "";
            if (rspJsonObj.getString("errorCode").equals("000000")) {
                token = SM2Util.decryptByPrivateKey(rspJsonObj.getString("sm2EncryptData"), tailongBankConfig.getSm2PrivateKey());
                if (!SM2Util.verifyByPublicKey(rspJsonObj.getString("sm2Sign"), tailongBankConfig.getTlPublicKey(), tailongBankConfig.getMechAppID(), token)) {
                    log.info("泰隆银行身份认证-SM2验签失败");
                    return null;
                }
                // The reply digest covers random, seqNO, token and secret in that order, which
                // differs from the order used for ordinary replies.
                if (!SM3Util.verify(rspJsonObj.getString("random") + rspJsonObj.getString("seqNO") + token + tailongBankConfig.getAppSecretKey(), rspJsonObj.getString("sign"))) {
                    log.info("泰隆银行验签失败，报文一致性校验失败");
                    return null;
                } else {
                    log.info("泰隆银行获得Token成功");
                    redisTemplate.opsForValue().set(tailongBankConfig.getAccessTokenRedisKey(), token, tailongBankConfig.getINTERVALTIME(), TimeUnit.SECONDS);
                }
            } else {
                log.info("泰隆银行交易异常");
                return null;
            }
            return token;
        } catch (Exception e) {
            e.printStackTrace();
            log.error("泰隆银行调用获取token接口异常");
        }
        return null;
    }

    /**
     * Opens and closes a new HTTP client per call through try-with-resources; a reply without an
     * entity yields null.
     */
    private String doPost(String msg, String url) throws IOException {
        HttpPost httpPost = new HttpPost(url);
        ByteArrayEntity bae = new ByteArrayEntity(msg.getBytes());
        httpPost.setEntity(bae);
        httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
             CloseableHttpResponse response = httpClient.execute(httpPost)) {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                byte[] bytes = EntityUtils.toByteArray(entity);
                return new String(bytes, "UTF-8");
            }
            return null;
        }
    }

    /**
     * Queries the balance through tlscCntBalQry with random header serials, since there is no
     * order number. If decoding fails, getResponse strips pntBal, so this returns null.
     * Exceptions, including a null request from a failed build, propagate to parseCreditsRsp.
     */
    private Long getCredits(String uid) throws Exception {
        Map<String, String> params = getParamMap(null, uid);
        params.put("txnAcctNo", uid);
        HttpRequestBase httpPost = getHttpRequestBase(
                params,
                getHeaderMap(null, null),
                "tlscCntBalQry",
                null);
        String body;
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
             CloseableHttpResponse response = httpClient.execute(httpPost)) {
            HttpEntity entity = response.getEntity();
            byte[] bytes = EntityUtils.toByteArray(entity);
            body = new String(bytes, "UTF-8");
        }
        JSONObject jsonObject = getResponse(body);
        return jsonObject.getLong("pntBal");
    }

    private Map<String, String> getHeaderMap(String orderNum, Integer type) {
        HashMap<String, String> heads = new HashMap<>();
        // txSno and mrchSno each get their own random 30-character code when no order number is
        // given, so the two differ.
        heads.put("txSno", StringUtils.isNotBlank(orderNum) ? orderNum + "-" + type : RandomCodeUtil.getCode(30));
        heads.put("mrchSno", StringUtils.isNotBlank(orderNum) ? orderNum : RandomCodeUtil.getCode(30)); //兑吧订单号
        heads.put("txTime", DateUtils.getSecondStr(new Date()));
        return heads;
    }


    /**
     * Starts every body with the merchant fields and txnAcctNo. inetNo is added only for a
     * non-blank order number. The OTP code is looked up first as a string key made of prefix plus
     * uid, then as a hash field uid; if neither exists it is just left out.
     */
    private Map<String, String> getParamMap(String orderNum, String uid) {
        Map<String, String> params = Maps.newHashMap();
        //手机网络支付机构编号
        params.put("mechNo", tailongBankConfig.getMechNo());
        //手机网络支付机构名称
        params.put("mechName", tailongBankConfig.getMechName());
        //交易账号
        params.put("txnAcctNo", uid);

        if (StringUtils.isNotBlank(orderNum)) {
            params.put("inetNo", orderNum);
        }
        Object otpCode = redisTemplate.opsForValue().get(tailongBankConfig.getOtpCodeStringRedisKey() + uid);
        if (otpCode == null) {
            otpCode = redisTemplate.opsForHash().get(tailongBankConfig.getOtpCodeRedisKey(), uid);
        }
        if (otpCode == null) {
            log.info("泰隆银行未获取用户的otpCode uid:{}", uid);
        } else {
            params.put("otpCode", otpCode.toString());
        }
        return params;
    }

    private String getDateStr(String timestamp) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        if (StringUtils.isBlank(timestamp)) {
            return dateFormat.format(new Date());
        }
        // The timestamp must parse as a long, so a non-numeric value throws NumberFormatException.
        return dateFormat.format(new Date(Long.valueOf(timestamp)));
    }

    private String transformFen2Yuan(String price) {
        if (StringUtils.isBlank(price)) {
            return "0";
        }
        // Divides by 100 at scale 2 rounding down, so 5 gives 0.05 and 12.345 gives 0.12.
        return new BigDecimal(price).divide(new BigDecimal(100), 2, RoundingMode.FLOOR).toString();
    }

    public static void main(String[] args) {
        System.out.println(DateUtils.getMillisecond());
    }

    /**
     * Decodes like getResponseNotify but returns the decrypted body object. Every failure path
     * returns the envelope with status and pntBal removed, so callers reading those fields get
     * null instead of a value from the outer envelope.
     */
    private JSONObject getResponse(String body) {
        JSONObject rspJsonObj = JSON.parseObject(body);
        try {
            if (!rspJsonObj.containsKey("rspData")) {
                return withoutResultFields(rspJsonObj);
            }

            String sm2key = SM2Util.decryptByPrivateKey(rspJsonObj.getString("sm2EncryptData"), tailongBankConfig.getSm2PrivateKey());
            rspJsonObj.put("sm2EncryptData", sm2key);
            if (!SM2Util.verifyByPublicKey(rspJsonObj.getString("sm2Sign"), tailongBankConfig.getTlPublicKey(), tailongBankConfig.getMechAppID(), sm2key)) {
                log.info("泰隆银行身份认证-SM2验签失败");
                return withoutResultFields(rspJsonObj);
            }
            String rspData = SM4Util.decrypt(rspJsonObj.getString("rspData"), rspJsonObj.getString("seqNO") + getTLToken() + tailongBankConfig.getAppSecretKey() + sm2key);
            log.info("泰隆银行解密后报文：" + rspData);
            if (SM3Util.verify(rspData + rspJsonObj.getString("seqNO") + tailongBankConfig.getAppSecretKey() + sm2key, rspJsonObj.getString("sign"))) {
                // A verified but null plaintext is treated as an error and ends in the catch,
                // which returns the stripped envelope.
                if (rspData == null) {
                    throw new RuntimeException("解析异常");
                }
                return JSON.parseObject(rspData).getJSONObject("body");
            } else {
                log.info("报文一致性校验失败");
                return withoutResultFields(rspJsonObj);
            }
        } catch (Exception e) {
            log.warn(" 泰隆银行  getResponseNotify  body = {}", body, e);
            return withoutResultFields(rspJsonObj);
        }
    }

    /**
     * Mutates and returns the same object rather than a copy.
     */
    private JSONObject withoutResultFields(JSONObject rspJsonObj) {
        rspJsonObj.remove("status");
        rspJsonObj.remove("pntBal");
        return rspJsonObj;
    }
}
