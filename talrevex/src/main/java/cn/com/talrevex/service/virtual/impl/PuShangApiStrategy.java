/*
 * Builds signed order requests for a virtual-goods supplier's HTTP endpoints and turns the
 * supplier's replies into a status document. getVirtualRequest checks bizParams and account, takes
 * the first dash-separated segment of bizParams as the goods type, and hands the request to the
 * builder registered for that type in functionMap. Each builder reads the account, order number
 * and product fields and picks the merchant id and signing suffix for the app's subject through
 * getDataBySubject. It then MD5-signs a concatenation of the fields in an endpoint-specific order
 * and returns a POST carrying the fields in both the query string and a JSON body.
 * getVirtualResponse looks up the same type in responseFunctionMap and parses the reply into a
 * status of "process" or "fail", and both maps must already be filled by afterPropertiesSet.
 */
package cn.com.talrevex.service.virtual.impl;

import cn.com.talrevex.api.enums.SubjectTypeEnum;
import cn.com.talrevex.biz.Exception.ThirdpatyException;
import cn.com.talrevex.config.PuShangConfig;
import cn.com.talrevex.dao.AppDAO;
import cn.com.talrevex.domain.AppDO;
import cn.com.talrevex.service.impl.AbstractTalrevexVirtualSupplier;
import cn.com.talrevex.service.virtual.impl.dto.PuShangResponse;
import cn.com.talrevex.service.virtual.impl.dto.pushang.CommonResponse;
import cn.com.talrevex.thirdparty.dto.SupplierRequestDto;
import cn.com.talrevex.thirdparty.enums.virtual.VirtualItemChannelEnum;
import cn.com.talrevex.tool.MD5;
import cn.com.talrevex.wolf.entity.Pair;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 浦上虚拟商品api接入策略
 *
 */
@Service
public class PuShangApiStrategy extends AbstractTalrevexVirtualSupplier implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(PuShangApiStrategy.class);
    private static final String LOGGER_PREFIX = "浦上虚拟商品对接";
    /**
     * Reply codes checked by commonResponse: 0 means the order was accepted (status "process") and
     * 1 means it was refused (status "fail"). Any other code also yields "fail" through the
     * unknown-reply branch.
     */
    private static final Long SUCCESS = 0L;
    private static final Long FAIL = 1L;
    /**
     * Supplies the cached app record whose subject decides which merchant credentials
     * getDataBySubject returns.
     */
    @Autowired
    private AppDAO appDAO;
    /**
     * Source of the notify URL used by every builder and of both merchant id and signing-suffix
     * pairs.
     */
    @Autowired
    private PuShangConfig puShangConfig;
    /**
     * Keyed by the first dash-separated segment of bizParams and filled once in
     * afterPropertiesSet. Every key here needs a matching entry in responseFunctionMap, or
     * getVirtualResponse throws after the order was already sent.
     */
    private Map<String, Function<SupplierRequestDto, HttpRequestBase>> functionMap = Maps.newHashMap();
    /**
     * Keyed like functionMap. Each parser receives the request paired with the raw reply body and
     * returns the status JSON string.
     */
    private Map<String, Function<CommonResponse, String>> responseFunctionMap = Maps.newHashMap();

    /**
     * 给消费者展示的错误信息
     */
    private static final String Error4ConsumerMessage = "出了点小问题，请重新下单";


    /**
     * Spring calls this once after injection, so both maps are complete before any request is
     * dispatched. The shown code writes them only here and only reads them afterwards.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // For example, bizParams "4-..." routes to getRefuelingCardRequest and "14-..." to
        // getNaiXueRequest.
        functionMap.put("18", this::getWxDeductionRequest);
        functionMap.put("11", this::getTianMaoRequest);
        functionMap.put("14", this::getNaiXueRequest);
        functionMap.put("17", this::getZFBRequest);
        functionMap.put("6", this::getVideoRequest);
        functionMap.put("4", this::getRefuelingCardRequest);

        // Every registered type shares the same reply parser.
        responseFunctionMap.put("18", this::commonResponse);
        responseFunctionMap.put("11", this::commonResponse);
        responseFunctionMap.put("14", this::commonResponse);
        responseFunctionMap.put("17", this::commonResponse);
        responseFunctionMap.put("6", this::commonResponse);
        responseFunctionMap.put("4", this::commonResponse);
    }

    /**
     * bizParams needs at least three dash-separated segments, or indexing throws
     * ArrayIndexOutOfBoundsException. For example, "4-2-100" gives type "2" and amt "100".
     */
    private HttpRequestBase getRefuelingCardRequest(SupplierRequestDto request) {

        // params must hold bizParams, account and orderNum. A missing orderNum is not rejected;
        // string concatenation and encodeParam turn it into the text "null" in both the signature
        // source and the query.
        Map<String, String> stringMap = request.getParams();
        String bizParams = stringMap.get("bizParams");
        String type = bizParams.split("-")[1];
        String amt = bizParams.split("-")[2];
        String account = stringMap.get("account");
        String extOrderId = stringMap.get("orderNum");
        String notifyUrl = puShangConfig.getNotifyUrl();

        // The key is the merchant id sent to the supplier. The value is only appended to the
        // signature source and is never put in the query or the body.
        Pair<String, String> pair = this.getDataBySubject(Long.valueOf(request.getAppId()));
        String merchantId = pair.getKey();
        String md5MerchantId = pair.getValue();

        //account+amt+extOrderId+merchantId+notifyUrl+number+type+md5MerchantId
        String sourceSign = account + amt + extOrderId + merchantId + notifyUrl + NumberUtils.INTEGER_ONE.toString() + type + md5MerchantId;
        // Worked example: account "a", amt "100", extOrderId "o1", merchantId "m", notifyUrl "n",
        // number "1", type "2" and suffix "k" give the signed text "a100o1mn12k".
        String sign = "";
        // On NoSuchAlgorithmException only a log line is written, and the request proceeds with
        // sign left as "".
        try {
            // getBytes() uses the JVM's default charset, so non-ASCII field values are hashed in
            // whatever encoding the process runs with.
            sign = MD5.md5(sourceSign.getBytes());
        } catch (NoSuchAlgorithmException e) {
            log.error("加签失败 request = {}", JSON.toJSONString(request));
        }
        // Holds the same fields as the query string. It is a HashMap, so key order in the
        // serialized body is not fixed; the signature does not depend on it, because sign comes
        // from sourceSign.
        Map<String, String> params = Maps.newHashMap();
        params.put("merchantId", merchantId);
        params.put("amt", amt);
        params.put("account", account);
        params.put("number", NumberUtils.INTEGER_ONE.toString());//数量
        params.put("type", type);//商品类型
        params.put("extOrderId", extOrderId);
        params.put("notifyUrl", notifyUrl);
        params.put("md5", sign);

        // Each value goes URL-encoded in the query string and again in the JSON body.
        HttpPost httpPost = new HttpPost("http://api.yaajie.com:8080/api/jyk/makeOrder?account=" + encodeParam(account) + "&amt=" + encodeParam(amt) + "&extOrderId=" + encodeParam(extOrderId)
                + "&merchantId=" + encodeParam(merchantId) + "&notifyUrl=" + encodeParam(notifyUrl) + "&number=" + NumberUtils.INTEGER_ONE.toString() + "&type=" + encodeParam(type) + "&md5=" + encodeParam(sign));


        // Serializes params with fastjson into the request entity. The builder only constructs the
        // request, and nothing here sends it.
        httpPost.setEntity(new StringEntity(JSON.toJSONString(params), ContentType.APPLICATION_FORM_URLENCODED));
        return httpPost;

    }

    /**
     * Only the second bizParams segment is used here, as productId, so at least two segments are
     * required. The signing order differs per endpoint, as the comment above each sourceSign
     * shows.
     */
    private HttpRequestBase getTianMaoRequest(SupplierRequestDto request) {

        Map<String, String> stringMap = request.getParams();
        String bizParams = stringMap.get("bizParams");

        // For bizParams "11-p9", productId is "p9"; any later segments are ignored.
        String productId = bizParams.split("-")[1];
        String buyerNick = stringMap.get("account");
        String extOrderId = stringMap.get("orderNum");
        String notifyUrl = puShangConfig.getNotifyUrl();

        // The app id on the request chooses which merchant id and signing suffix are used, as in
        // every other builder.
        Pair<String, String> pair = this.getDataBySubject(Long.valueOf(request.getAppId()));
        String merchantId = pair.getKey();
        String md5MerchantId = pair.getValue();

        //buyerNick+extOrderId+merchantId+notifyUrl+productId+md5MerchantId
        String sourceSign = buyerNick + extOrderId + merchantId + notifyUrl + productId + md5MerchantId;

        String sign = "";
        try {
            sign = MD5.md5(sourceSign.getBytes());
        } catch (NoSuchAlgorithmException e) {
            log.error("加签失败 request = {}", JSON.toJSONString(request));
        }
        Map<String, String> params = Maps.newHashMap();
        params.put("productId", productId);
        params.put("buyerNick", buyerNick);
        params.put("extOrderId", extOrderId);
        params.put("notifyUrl", notifyUrl);
        params.put("merchantId", merchantId);
        params.put("sign", sign);

        // Query values pass through encodeParam, so a null field appears as the text "null" rather
        // than being dropped.
        HttpPost httpPost = new HttpPost("http://api.yaajie.com:8080/api/tianMao/makeOrder?productId=" + encodeParam(productId) + "&buyerNick=" + encodeParam(buyerNick) + "&extOrderId="
                + encodeParam(extOrderId) + "&notifyUrl=" + encodeParam(notifyUrl) + "&merchantId=" + encodeParam(merchantId) + "&sign=" + encodeParam(sign));

        httpPost.setEntity(new StringEntity(JSON.toJSONString(params), ContentType.APPLICATION_FORM_URLENCODED));
        return httpPost;

    }

    /**
     * Builds the order for goods type 14 from the second bizParams segment and the account. Unlike
     * getTianMaoRequest, productId is signed right after the account, so the two signing orders
     * cannot be shared.
     */
    private HttpRequestBase getNaiXueRequest(SupplierRequestDto request) {

        Map<String, String> stringMap = request.getParams();
        String bizParams = stringMap.get("bizParams");

        // The second segment is the product id; a bizParams such as "14" with no dash throws
        // ArrayIndexOutOfBoundsException here.
        String productId = bizParams.split("-")[1];

        String buyerNick = stringMap.get("account");
        String extOrderId = stringMap.get("orderNum");
        String notifyUrl = puShangConfig.getNotifyUrl();

        Pair<String, String> pair = this.getDataBySubject(Long.valueOf(request.getAppId()));
        String merchantId = pair.getKey();
        String md5MerchantId = pair.getValue();

        //buyerNick+productId+extOrderId+merchantId+notifyUrl+md5MerchantId
        String sourceSign = buyerNick + productId + extOrderId + merchantId + notifyUrl + md5MerchantId;

        String sign = "";
        try {
            sign = MD5.md5(sourceSign.getBytes());
        } catch (NoSuchAlgorithmException e) {
            log.error("加签失败 request = {}", JSON.toJSONString(request));
        }

        Map<String, String> params = Maps.newHashMap();
        params.put("productId", productId);
        params.put("merchantId", merchantId);
        params.put("extOrderId", extOrderId);
        params.put("notifyUrl", notifyUrl);
        // The consumer account is sent under the name phoneNumber and signed as buyerNick.
        params.put("phoneNumber", buyerNick);
        params.put("sign", sign);

        HttpPost httpPost = new HttpPost("http://api.yaajie.com:8080/api/naiXue/makeOrder?productId=" + encodeParam(productId) + "&merchantId=" + encodeParam(merchantId) + "&phoneNumber="
                + encodeParam(buyerNick) + "&extOrderId=" + encodeParam(extOrderId) + "&notifyUrl=" + encodeParam(notifyUrl) + "&sign=" + encodeParam(sign));

        httpPost.setEntity(new StringEntity(JSON.toJSONString(params), ContentType.APPLICATION_FORM_URLENCODED));
        return httpPost;

    }

    /**
     * Builds the order for goods type 17. The account is sent as incomeAccount, and signing starts
     * with the order number rather than the account.
     */
    private HttpRequestBase getZFBRequest(SupplierRequestDto request) {

        Map<String, String> stringMap = request.getParams();
        String bizParams = stringMap.get("bizParams");

        // Only the second bizParams segment is read, so "17-p3-x" still gives productId "p3".
        String productId = bizParams.split("-")[1];

        String buyerNick = stringMap.get("account");
        String extOrderId = stringMap.get("orderNum");
        String notifyUrl = puShangConfig.getNotifyUrl();

        Pair<String, String> pair = this.getDataBySubject(Long.valueOf(request.getAppId()));
        String merchantId = pair.getKey();
        String md5MerchantId = pair.getValue();

        //extOrderId+buyerNick+merchantId+productId+notifyUrl+md5MerchantId
        String sourceSign = extOrderId + buyerNick + merchantId + productId + notifyUrl + md5MerchantId;

        String sign = "";
        try {
            sign = MD5.md5(sourceSign.getBytes());
        } catch (NoSuchAlgorithmException e) {
            log.error("加签失败 request = {}", JSON.toJSONString(request));
        }

        Map<String, String> params = Maps.newHashMap();

        params.put("extOrderId", extOrderId);
        params.put("incomeAccount", buyerNick);
        params.put("merchantId", merchantId);
        params.put("productId", productId);
        params.put("notifyUrl", notifyUrl);
        // The optional fields are sent empty, both here and in the query string.
        params.put("incomeRemark", "");//选填
        params.put("incomeUserName", "");//选填
        params.put("sign", sign);

        // incomeRemark and incomeUserName are appended literally with empty values and are not
        // part of the signature source.
        HttpPost httpPost = new HttpPost("http://api.yaajie.com:8080/api/zfb/act/makeOrder?extOrderId=" + encodeParam(extOrderId) + "&incomeAccount=" + encodeParam(buyerNick) + "&merchantId=" +
                encodeParam(merchantId) + "&productId=" + encodeParam(productId) + "&notifyUrl=" + encodeParam(notifyUrl) + "&sign=" + encodeParam(sign) + "&incomeRemark=&incomeUserName=");


        httpPost.setEntity(new StringEntity(JSON.toJSONString(params), ContentType.APPLICATION_FORM_URLENCODED));
        return httpPost;

    }

    /**
     * Builds the order for goods type 6 with a fixed quantity of one, which is included both in
     * the signature and in the sent fields.
     */
    private HttpRequestBase getVideoRequest(SupplierRequestDto request) {

        Map<String, String> stringMap = request.getParams();
        String bizParams = stringMap.get("bizParams");

        String productId = bizParams.split("-")[1];

        String buyerNick = stringMap.get("account");
        String extOrderId = stringMap.get("orderNum");
        String notifyUrl = puShangConfig.getNotifyUrl();

        Pair<String, String> pair = this.getDataBySubject(Long.valueOf(request.getAppId()));
        String merchantId = pair.getKey();
        String md5MerchantId = pair.getValue();

        //buyerNick+extOrderId+merchantId+notifyUrl+number+productId+md5MerchantId
        String sourceSign = buyerNick + extOrderId + merchantId + notifyUrl + NumberUtils.LONG_ONE + productId + md5MerchantId;

        // NumberUtils.LONG_ONE concatenates as "1", the same text INTEGER_ONE gives in params, so
        // the signed and sent quantities match.
        String sign = "";
        try {
            sign = MD5.md5(sourceSign.getBytes());
        } catch (NoSuchAlgorithmException e) {
            log.error("加签失败 request = {}", JSON.toJSONString(request));
        }
        Map<String, String> params = Maps.newHashMap();
        params.put("productId", productId);//商品id
        params.put("merchantId", merchantId);
        params.put("extOrderId", extOrderId);
        params.put("notifyUrl", notifyUrl);
        params.put("account", buyerNick);//消费者账号
        params.put("number", NumberUtils.INTEGER_ONE.toString());//数量
        params.put("sign", sign);

        HttpPost httpPost = new HttpPost("http://api.yaajie.com:8080/api/video/makeOrder?merchantId=" + encodeParam(merchantId) + "&extOrderId=" + encodeParam(extOrderId) + "&productId=" +
                encodeParam(productId) + "&account=" + encodeParam(buyerNick) + "&number=" + NumberUtils.LONG_ONE + "&notifyUrl=" + encodeParam(notifyUrl) + "&sign=" + encodeParam(sign));

        httpPost.setEntity(new StringEntity(JSON.toJSONString(params), ContentType.APPLICATION_FORM_URLENCODED));
        return httpPost;
    }

    /**
     * Builds the order for goods type 18. The account value is sent as openId and takes the second
     * position in the signature source, after extOrderId.
     */
    private HttpRequestBase getWxDeductionRequest(SupplierRequestDto request) {

        Map<String, String> stringMap = request.getParams();
        String bizParams = stringMap.get("bizParams");

        String productId = bizParams.split("-")[1];

        String openId = stringMap.get("account");
        String extOrderId = stringMap.get("orderNum");
        String notifyUrl = puShangConfig.getNotifyUrl();

        Pair<String, String> pair = this.getDataBySubject(Long.valueOf(request.getAppId()));
        String merchantId = pair.getKey();
        String md5MerchantId = pair.getValue();

        //extOrderId+openId+merchantId+productId+notifyUrl+md5MerchantId
        String sourceSign = extOrderId + openId + merchantId + productId + notifyUrl + md5MerchantId;

        String sign = "";
        try {
            sign = MD5.md5(sourceSign.getBytes());
        } catch (NoSuchAlgorithmException e) {
            log.error("加签失败 request = {}", JSON.toJSONString(request));
        }
        Map<String, String> params = Maps.newHashMap();
        params.put("productId", productId);//商品id
        params.put("merchantId", merchantId);
        params.put("extOrderId", extOrderId);
        params.put("notifyUrl", notifyUrl);
        // The consumer account is sent as openId.
        params.put("openId", openId);//消费者账号
        params.put("sign", sign);
        HttpPost httpPost = new HttpPost("http://api.yaajie.com:8080/api/wx/less/gold/makeOrder?merchantId=" + encodeParam(merchantId) + "&productId=" + encodeParam(productId) + "&openId=" +
                encodeParam(openId) + "&extOrderId=" + encodeParam(extOrderId) + "&notifyUrl=" + encodeParam(notifyUrl) + "&sign=" + encodeParam(sign));

        httpPost.setEntity(new StringEntity(JSON.toJSONString(params), ContentType.APPLICATION_FORM_URLENCODED));

        return httpPost;
    }


    @Override
    public HttpRequestBase getVirtualRequest(SupplierRequestDto request) {
        // Both checks read this map, and the chosen builder reads it again, so the same request
        // object is expected throughout.
        Map<String, String> originData = request.getParams();
        String bizParams = originData.get("bizParams");//商品信息，首段为商品类型
        // Both checks run before dispatch, so a blank bizParams or an empty account never reaches
        // a request builder.
        if (StringUtils.isBlank(bizParams)) {
            throw new ThirdpatyException("参数错误，没有对应的商品信息");
        }
        if (org.springframework.util.StringUtils.isEmpty(originData.get("account"))) {
            throw new ThirdpatyException("手机号信息必填");
        }

        // "14-abc" yields "14". A prefix with no registered builder, including "" from input like
        // "-x", throws below.
        String type = Arrays.stream(bizParams.split("-")).findFirst().orElse("");

        // The lookup uses the exact string, so "04-x" does not match the key "4" and is rejected.
        Function<SupplierRequestDto, HttpRequestBase> function = functionMap.get(type);
        if (Objects.isNull(function)) {
            throw new ThirdpatyException("调用方法异常");
        }

        // Exceptions from the builder, such as too few bizParams segments, reach the caller
        // unwrapped.
        HttpRequestBase httpRequestBase = function.apply(request);
        log.info("puShang 接口请求 httpRequestBase = {}", JSONUtil.toJsonStr(httpRequestBase));

        return httpRequestBase;
    }

    @Override
    public String getVirtualResponse(SupplierRequestDto request, String body) {
        // No blank or account check is repeated here; it relies on the request having passed
        // getVirtualRequest.
        Map<String, String> originData = request.getParams();
        String bizParams = originData.get("bizParams");

        // This expects the same non-blank bizParams that getVirtualRequest accepted for this
        // request. A null value throws NullPointerException on split.
        String type = Arrays.stream(bizParams.split("-")).findFirst().orElse("");

        // Every type accepted by getVirtualRequest has a parser, because afterPropertiesSet
        // registers the same six keys in both maps.
        Function<CommonResponse, String> function = responseFunctionMap.get(type);
        if (Objects.isNull(function)) {
            throw new ThirdpatyException("调用方法异常");
        }

        // The parser gets the original request, used for order-id logging, together with the raw
        // body.
        return function.apply(new CommonResponse(request, body));
    }

    /**
     * 解析浦上下单返回结果
     */
    private String commonResponse(CommonResponse commonResponse) {
        // Example: the body {"code":0} returns {"status":"process"}. Both {"code":1,"msg":"x"} and
        // {"code":2} return {"status":"fail"}, and the latter is logged as an unknown reply.
        String body = commonResponse.getBody();
        SupplierRequestDto request = commonResponse.getRequest();

        // Only the status key is ever set, to "process" or "fail".
        Map<String, String> talrevexDoc = Maps.newHashMap();

        // A null or empty body returns "fail" before any parsing is attempted.
        if (org.springframework.util.StringUtils.isEmpty(body)) {
            log.error(LOGGER_PREFIX + "请求下单失败！请求订单Id:{},返回的response解析为空", request.getOrderId());
            talrevexDoc.put("status", "fail");
            return JSONObject.toJSONString(talrevexDoc);
        }

        // A body that is not valid JSON makes parseObject throw instead of producing a "fail"
        // status.
        PuShangResponse puShangResponse = JSON.parseObject(body, PuShangResponse.class);
        // SUCCESS is compared with equals on Long, so a null code falls through to the
        // unknown-reply branch.
        if (SUCCESS.equals(puShangResponse.getCode())) {
            log.info(LOGGER_PREFIX + "请求下单成功！请求订单Id:{},response={}", request.getOrderId(), JSONObject.toJSONString(puShangResponse));
            talrevexDoc.put("status", "process");
            return JSONObject.toJSONString(talrevexDoc);
        }

        // The supplier's msg appears only in the log; the returned document carries no reason.
        if (FAIL.equals(puShangResponse.getCode())) {
            log.info(LOGGER_PREFIX + "请求下单失败！请求订单Id:{},失败原因是:{}", request.getOrderId(), puShangResponse.getMsg());

            talrevexDoc.put("status", "fail");
            return JSONObject.toJSONString(talrevexDoc);
        }

        log.error(LOGGER_PREFIX + "请求下单失败！出现未知回复,请求订单Id:{},response={}", request.getOrderId(), JSONObject.toJSONString(puShangResponse));
        talrevexDoc.put("status", "fail");
        return JSONObject.toJSONString(talrevexDoc);
    }


    /**
     * Apps whose subject equals the TALREVEX type use merchantId and md5MerchantId, and all others
     * use the Duia pair. The key is the merchant id sent in requests, and the value is the string
     * appended last to every signature. The app must exist and have a non-null subject.
     */
    private Pair<String, String> getDataBySubject(Long appId) {
        AppDO appDO = this.appDAO.getAppByCache(appId);
        // The subject is compared through its toString form against the enum's type value, and any
        // mismatch selects the second credential pair.
        String subject = appDO.getSubject().toString();
        String merchantId = SubjectTypeEnum.TALREVEX.getType().equals(subject) ? puShangConfig.getMerchantId() : puShangConfig.getDuiaMerchantId();
        String md5MerchantId = SubjectTypeEnum.TALREVEX.getType().equals(subject) ? puShangConfig.getMd5MerchantId() : puShangConfig.getDuiaMd5MerchantId();
        // Only the merchant id is logged; the signing suffix stays out of the log.
        log.info(LOGGER_PREFIX + "请求主体:{}, merchantId={}", SubjectTypeEnum.getDescByType(subject), merchantId);
        return new Pair<String, String>(merchantId, md5MerchantId);
    }

    /**
     * Example: "a b&c" encodes to "a+b%26c", because URLEncoder applies form encoding with '+' for
     * spaces.
     */
    private static String encodeParam(String value) {
        try {
            // String.valueOf turns a null value into the literal text "null" instead of failing.
            // UTF-8 is always supported by the platform, so the catch cannot fire in practice.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getVirtualTypeCode() {
        // Returns the PU_SHANG code from VirtualItemChannelEnum as this strategy's channel code.
        return VirtualItemChannelEnum.PU_SHANG.getCode();
    }

    @Override
    public String getDefaultError4ConsumerMessage() {
        // Returns the fixed consumer-facing text asking the user to place the order again.
        return Error4ConsumerMessage;
    }
}
