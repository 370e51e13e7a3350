/*
 * Builds signed JSON POST requests for a remote points service and turns its JSON replies into
 * small status JSON strings. Three kinds of request are handled: adding points, deducting points,
 * and virtual-goods recharges (points, coupon batch or coupon code). Each builder takes query
 * parameters from the incoming httpUrl and builds a body map through buildCommonRequestParams or
 * buildCommonCreditsParams. buildJsonRequest then wraps that map with four custom headers, and the
 * builder writes the final url and body map back onto the message for logging. For virtual goods,
 * getVirtualRequest stores the parsed type in the request's params, and getVirtualResponse reads
 * it back, so the same SupplierRequest must go through request building before response parsing.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.constant.HuaweiConfig;
import cn.com.talrevex.credits.sdk.AddCreditsParams;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.order.center.api.dto.CreditsMessage;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.tool.huawei.SignUtils;
import cn.com.talrevex.tool.huawei.UrlUtils;
import cn.com.talrevex.wolf.utils.DateUtils;
import cn.com.talrevex.wolf.utils.UrlUtils2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Description: 华为积分及虚拟商品相关工具类
 *
 */
@Service
public class HuaweiApi {

    private static final Logger LOG = LoggerFactory.getLogger(HuaweiApi.class);

    /**
     * 虚拟商品类型
     */
    private static final String VIRTUAL_TYPE_KEY = "virtualType";

    /**
     * 来源类型，属于这些类型的加积分使用签到活动编码
     */
    private static final ImmutableSet<String> SOURCE_TYPE = ImmutableSet.of("reSign", "sign");

    /**
     * Supplies the app id, service unit, activity codes, URL paths, header credentials, signing
     * key and the virtual-type constants that every builder and parser compares against.
     */
    @Autowired
    private HuaweiConfig huaweiConfig;

    /**
     * 是否华为应用
     */
    public boolean isHuaweiApp(Long appId) {
        return huaweiConfig.isHuaweiApp(appId);
    }

    /**
     * 华为扣积分接口请求参数
     */
    public HttpRequestBase getSubCreditsHttpRequest(CreditsMessage message) {
        // The query string of httpUrl must carry uid, credits and timestamp; these become openId,
        // pointValue and timeStamp. The parameters are read before httpUrl is overwritten further
        // down, because that overwrite removes the query.
        try {
            String url = UrlUtils2.extractUrl(message.getHttpUrl());
            Map<String, String> requestParams = buildConsumeCreditsParams(message.getHttpUrl());
            // After this line the message's httpUrl is replaced with the query-less url, so
            // calling this method again on the same message would find no parameters.
            HttpRequestBase result = buildJsonRequest(url, requestParams);
            // 日志打印请求参数
            message.setHttpUrl(url);
            // authParams receives the exact map sent as the body, including transId and sign, so
            // logs and callers see what was signed.
            message.setAuthParams(requestParams);
            LOG.info("huawei 扣积分请求\n\nurl:\n{}\n\nparams:\n{}\n\nheaders:\n{}", message.getHttpUrl(), JSON.toJSONString(requestParams), JSON.toJSONString(headerMap(result.getAllHeaders())));
            return result;
        } catch (Exception e) {
            LOG.error("huawei 创建扣积分请求异常 message={}", JSON.toJSONString(message), e);
            // Any failure, including a signing error, is rethrown as one unchecked
            // IllegalStateException with the cause kept.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 华为扣积分接口请求参数
     */
    public HttpRequestBase getMqSubCreditsHttpRequest(SubCreditsMsgWrapper message) {
        // Same flow as getSubCreditsHttpRequest, but the url goes on the wrapper and the body map
        // goes on its inner sub-credits message.
        try {
            String url = UrlUtils2.extractUrl(message.getHttpUrl());
            Map<String, String> requestParams = buildConsumeCreditsParams(message.getHttpUrl());
            HttpRequestBase result = buildJsonRequest(url, requestParams);
            // 日志打印请求参数
            message.setHttpUrl(url);
            message.getSubCreditsMsg().setAuthParams(requestParams);
            LOG.info("huawei 扣积分请求\n\nurl:\n{}\n\nparams:\n{}\n\nheaders:\n{}", message.getHttpUrl(), JSON.toJSONString(requestParams), JSON.toJSONString(headerMap(result.getAllHeaders())));
            return result;
        } catch (Exception e) {
            LOG.error("huawei 创建扣积分请求异常 message={}", JSON.toJSONString(message), e);
            throw new IllegalStateException(e);
        }
    }


    /**
     * 华为加积分接口请求参数
     */
    public HttpRequestBase getAddCreditsMessageRequest(CreditsMessageDto message) {
        // Differs from the deduct flow only in the activity code, which buildAddCreditsParams
        // chooses from the message's AddCreditsParams type.
        try {
            String url = UrlUtils2.extractUrl(message.getHttpUrl());
            Map<String, String> requestParams = buildAddCreditsParams(message.getHttpUrl(), message.getAddCreditsParams());
            HttpRequestBase result = buildJsonRequest(url, requestParams);
            // 日志打印请求参数
            message.setHttpUrl(url);
            message.setAuthParams(requestParams);
            LOG.info("huawei 加积分请求\n\nurl:\n{}\n\nparams:\n{}\n\nheaders:\n{}", message.getHttpUrl(), JSON.toJSONString(requestParams), JSON.toJSONString(headerMap(result.getAllHeaders())));
            return result;
        } catch (Exception e) {
            LOG.error("huawei 创建加积分请求异常 message={}", JSON.toJSONString(message), e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * 解析华为积分结果 （加、扣公用）
     */
    public String parseCreditsResponse(String body, Boolean addCredits) {
        LOG.info("huawei {}积分响应结果\n{}", addCredits ? "加" : "扣", body);
        JSONObject result = new JSONObject();
        try {
            JSONObject json = JSON.parseObject(body);
            // Success needs both a true success flag and code exactly "0"; a missing code counts
            // as failure here. Any parse error or other exception falls into the catch and yields
            // status fail with a fixed message.
            if (json.getBooleanValue("success") && "0".equals(json.getString("code"))) {
                result.put("status", "ok");
                // bizId is the current millis with six random digits appended as text, not added.
                // For example, millis followed by "482913" gives a 19-digit string.
                result.put("bizId", System.currentTimeMillis() + RandomStringUtils.randomNumeric(6));
            } else {
                result.put("status", "fail");
                result.put("errorMessage", json.getString("msg"));
            }
        } catch (Exception e) {
            LOG.error("huawei 解析{}积分响应结果异常 response={}", addCredits ? "加" : "扣", body, e);
            result.put("status", "fail");
            result.put("errorMessage", "解析响应结果异常");
        }
        return result.toJSONString();
    }

    /**
     * 华为虚拟商品充值接口请求参数
     */
    public HttpRequestBase getVirtualRequest(SupplierRequest request) {
        try {
            // The query value named params holds the merchant code in TYPE-VALUE form, and uid is
            // also read from this same map.
            Map<String, String> params = UrlUtils.extractUrlParamsFromUrl(request.getHttpUrl());

            // 区分不同类型的虚拟商品设置不同的参数
            Pair<String, String> thirdCode = parseThirdCode(params.get("params"));

            String domain = UrlUtils2.extractUrl(request.getHttpUrl());
            // Passes the query-less domain; each type builder appends its own configured path to
            // it.
            HttpRequestBase result = buildVirtualRequestByType(request, domain, params, thirdCode.getLeft(), thirdCode.getRight());

            // 日志打印请求参数
            LOG.info("huawei 虚拟商品充值请求\n\nurl:\n{}\n\nparams:\n{}\n\nheaders:\n{}", request.getHttpUrl(), JSON.toJSONString(request.getAuthParams()), JSON.toJSONString(headerMap(result.getAllHeaders())));
            // The url and authParams logged above were written onto the request by the
            // type-specific builder.
            return result;
        } catch (Exception e) {
            LOG.error("huawei 创建虚拟商品请求参数异常 request={}", JSON.toJSONString(request), e);
            throw new IllegalStateException(e);
        }
    }


    /**
     * 解析华为虚拟商品充值响应参数
     */
    public String getVirtualResponse(SupplierRequest request, String body) {
        try {
            // The type was stored by markVirtualType during getVirtualRequest. If params is null,
            // or the type is unknown, the resulting exception is caught below and turned into
            // status fail.
            String type = request.getParams().get(VIRTUAL_TYPE_KEY);
            LOG.info("huawei 虚拟商品充值响应结果\n\ntype:\n{}\n\nresponse:\n{}", type, body);
            return parseVirtualResponseByType(type, body);
        } catch (Exception e) {
            JSONObject result = new JSONObject();
            LOG.error("huawei 解析虚拟商品响应结果异常 response={}", body, e);
            result.put("status", "fail");
            result.put("errorMessage", "解析响应结果异常");
            return result.toJSONString();
        }
    }

    private String parseVirtualResponseByType(String type, String body) {
        // Compares the constant against type, so a null type reaches the
        // UnsupportedOperationException instead of a NullPointerException here.
        if (huaweiConfig.getVirtualTypeCredits().equals(type)) {
            return parseAddCreditsVirtualResponse(body);
        } else if (huaweiConfig.getVirtualTypeCouponBatch().equals(type)) {
            return parseCouponBatchVirtualResponse(body);
        } else if (huaweiConfig.getVirtualTypeCouponCode().equals(type)) {
            return parseCouponCodeVirtualResponse(body);
        } else {
            throw new UnsupportedOperationException("不支持该虚拟商品类型：" + type);
        }
    }

    /**
     * Coupon-code replies share the coupon-batch format, including its defaulting of a blank code.
     */
    private String parseCouponCodeVirtualResponse(String body) {
        // 按券批次响应方式解析
        return parseCouponBatchVirtualResponse(body);
    }

    private String parseCouponBatchVirtualResponse(String body) {
        JSONObject result = new JSONObject();
        JSONObject json = JSON.parseObject(body);
        // A blank code defaults to "0", so a coupon reply with success true and no code counts as
        // success. The credits parser does not do this.
        String code = StringUtils.defaultIfBlank(json.getString("code"), "0");
        if (json.getBooleanValue("success") && "0".equals(code)) {
            result.put("status", "success");
            result.put("supplierBizId", System.currentTimeMillis() + RandomStringUtils.randomNumeric(6));
        } else {
            result.put("status", "fail");
            // Prefers errorTip and falls back to msg when errorTip is blank.
            result.put("errorMessage", StringUtils.defaultIfBlank(json.getString("errorTip"), json.getString("msg")));
        }
        return result.toJSONString();
    }

    private String parseAddCreditsVirtualResponse(String body) {
        JSONObject result = new JSONObject();
        JSONObject json = JSON.parseObject(body);
        if (json.getBooleanValue("success") && "0".equals(json.getString("code"))) {
            result.put("status", "success");
            result.put("supplierBizId", System.currentTimeMillis() + RandomStringUtils.randomNumeric(6));
        } else {
            result.put("status", "fail");
            result.put("errorMessage", json.getString("msg"));
        }
        return result.toJSONString();
    }

    /**
     * The type is recorded before dispatch, so it is stored even when the type is unsupported or a
     * later step throws.
     */
    private HttpRequestBase buildVirtualRequestByType(SupplierRequest request, String domain, Map<String, String> params, String type, String value) throws Exception {
        // 记录虚拟商品类型，供解析响应时使用
        markVirtualType(request, type);

        if (huaweiConfig.getVirtualTypeCredits().equals(type)) {
            return buildAddCreditsVirtualRequest(request, domain, params, value);
        } else if (huaweiConfig.getVirtualTypeCouponBatch().equals(type)) {
            return buildCouponBatchVirtualRequest(request, domain, params, value);
        } else if (huaweiConfig.getVirtualTypeCouponCode().equals(type)) {
            return buildCouponCodeVirtualRequest(request, domain, params, value);
        } else {
            throw new UnsupportedOperationException("不支持该虚拟商品类型：" + type);
        }
    }

    /**
     * The whole merchant-code value is sent unchanged as busiCode.
     */
    private HttpRequestBase buildCouponCodeVirtualRequest(SupplierRequest request, String domain, Map<String, String> params, String value) throws Exception {
        // 请求参数设置
        Map<String, String> requestParams = buildCommonRequestParams(params);
        requestParams.put("busiCode", value);

        // json 方式请求
        String url = domain + huaweiConfig.getReceiveCouponCodeUrl();
        HttpRequestBase result = buildJsonRequest(url, requestParams);
        // 日志打印请求参数
        request.setHttpUrl(url);
        request.setAuthParams(requestParams);
        return result;
    }

    private HttpRequestBase buildCouponBatchVirtualRequest(SupplierRequest request, String domain, Map<String, String> params, String value) throws Exception {
        // 请求参数设置
        Map<String, String> requestParams = buildCommonRequestParams(params);

        // value must hold exactly two parts, "activityCode,batchCode". For example, "A1, B2" gives
        // A1 and B2 after trimming. StringUtils.split drops empty tokens, so "A1," yields one part
        // and is rejected.
        String[] arr = StringUtils.split(value, ',');
        if (arr.length != 2) {
            throw new IllegalStateException("优惠券批次值配置有误");
        }
        requestParams.put("activityCode", arr[0].trim());
        requestParams.put("batchCode", arr[1].trim());
        requestParams.put("receiveChannel", "1");

        // json 方式请求
        String url = domain + huaweiConfig.getReceiveCouponBatchUrl();
        HttpRequestBase result = buildJsonRequest(url, requestParams);
        // 日志打印请求参数
        request.setHttpUrl(url);
        request.setAuthParams(requestParams);
        return result;
    }

    /**
     * Returns a new HashMap on each call, so callers can add their own keys. openId comes from the
     * uid query parameter, and portal, lang and country are fixed values.
     */
    private Map<String, String> buildCommonRequestParams(Map<String, String> params) {
        Map<String, String> result = new HashMap<>();
        result.put("appId", huaweiConfig.getHuaweiAppId());
        result.put("openId", params.get("uid"));
        result.put("portal", "72");
        result.put("lang", "zh-CN");
        result.put("country", "CN");
        return result;
    }

    /**
     * Creates and attaches a params map when the request has none, so the type survives until
     * getVirtualResponse.
     */
    private void markVirtualType(SupplierRequest request, String type) {
        Map<String, String> params = request.getParams();
        if (params == null) {
            params = new HashMap<>();
            request.setParams(params);
        }
        params.put(VIRTUAL_TYPE_KEY, type);
    }

    /**
     * Splits on '-' and needs exactly two non-empty parts, so "a-b-c" is rejected. The type is
     * upper-cased before it is compared with the config constants; for example, "credits-100"
     * gives ("CREDITS", "100").
     */
    private Pair<String, String> parseThirdCode(String thirdCode) {
        // 返回左Key为类型，右Value为值
        String[] arr = StringUtils.split(thirdCode, '-');
        if (arr.length != 2) {
            throw new IllegalStateException("虚拟商品商家编码格式错误");
        }
        return Pair.of(arr[0].trim().toUpperCase(), arr[1].trim());
    }

    /**
     * Writes the value into the caller's query-param map under credits, because
     * buildCommonCreditsParams reads pointValue from that key.
     */
    private HttpRequestBase buildAddCreditsVirtualRequest(SupplierRequest request, String domain, Map<String, String> params, String value) throws Exception {
        // 虚拟商品值作为加积分数
        params.put("credits", value);

        Map<String, String> requestParams = buildCommonCreditsParams(params, huaweiConfig.getAddCreditsActCode());

        // json 方式请求
        String url = domain + huaweiConfig.getAddCreditsPath();
        HttpRequestBase result = buildJsonRequest(url, requestParams);
        // 日志打印请求参数
        request.setHttpUrl(url);
        request.setAuthParams(requestParams);
        return result;
    }

    /**
     * 构建加积分请求
     */
    private Map<String, String> buildAddCreditsParams(String httpUrl, AddCreditsParams addCreditsParams) throws Exception {
        // A null AddCreditsParams, or a type other than reSign or sign, uses the ordinary add
        // activity code; only those two types use the sign activity code.
        if (Objects.isNull(addCreditsParams) || !SOURCE_TYPE.contains(addCreditsParams.getType())) {
            LOG.info("huawei 增加积分请求,httpUrl={}", httpUrl);
            return buildCommonCreditsParams(UrlUtils.extractUrlParamsFromUrl(httpUrl), huaweiConfig.getAddCreditsActCode());
        }
        Map<String, String> requestParams = buildCommonCreditsParams(UrlUtils.extractUrlParamsFromUrl(httpUrl), huaweiConfig.getSignAddCreditsActCode());
        LOG.info("huawei 增加积分请求,请求类型SOURCE_TYPE={},httpUrl={},request={}",
                addCreditsParams.getType(), httpUrl, JSONObject.toJSONString(requestParams));
        return requestParams;
    }

    /**
     * Deduction always uses the consume activity code, which also stops buildCommonCreditsParams
     * from adding an expireDate.
     */
    private Map<String, String> buildConsumeCreditsParams(String httpUrl) throws Exception {
        return buildCommonCreditsParams(UrlUtils.extractUrlParamsFromUrl(httpUrl), huaweiConfig.getConsumeCreditsActCode());
    }

    /**
     * 构建通用加、扣积分请求参数
     */
    private Map<String, String> buildCommonCreditsParams(Map<String, String> params, String actCode) throws Exception {
        Map<String, String> result = buildCommonRequestParams(params);

        // One transId is generated and used in both the body and the signed fields; generating it
        // twice would make the signature fail to match the body.
        String transId = generateTransId();
        result.put("transId", transId);
        // A missing credits or timestamp query parameter becomes a null value in both the body and
        // the signature input.
        result.put("pointValue", params.get("credits"));
        result.put("serviceUnit", huaweiConfig.getServiceUnit());
        result.put("actCode", actCode);
        result.put("timeStamp", params.get("timestamp"));

        // 活动发放时间
        result.put("actTime", generateActTime());

        // expireDate is added only after this fixed start time and only for non-consume activity
        // codes.
        Date startDate = DateUtils.getSecondDate("2022-04-01 00:00:00");
        Date now = new Date();
        // 如果当前时间大于了2022-04-01 00:00:00 并且 不是扣积分的时候才设置过期时间
        if (now.compareTo(startDate) > 0 && !StringUtils.equals(actCode, huaweiConfig.getConsumeCreditsActCode())) {
            result.put("expireDate", generateExpireDate());
        }

        // 华为签名参数 Begin
        TreeMap<String, String> signParams = new TreeMap<>();
        // The TreeMap keeps keys in alphabetical order, which fixes the order of the sign string.
        // Only these seven fields are signed; actTime, expireDate, portal, lang and country go
        // unsigned.
        signParams.put("transId", transId);
        signParams.put("appId", huaweiConfig.getHuaweiAppId());
        signParams.put("openId", params.get("uid"));
        signParams.put("pointValue", params.get("credits"));
        signParams.put("serviceUnit", huaweiConfig.getServiceUnit());
        signParams.put("actCode", actCode);
        signParams.put("timeStamp", params.get("timestamp"));
        // 华为签名参数 End

        // 签名字段
        result.put("sign", sign(signParams));
        // The sign field is added last and is not part of its own signature input.
        return result;
    }

    /**
     * JSON方式请求
     */
    private HttpRequestBase buildJsonRequest(String url, Map<String, String> params) throws Exception {
        // The body is the params map serialized by fastjson with the application/json content
        // type; the headers come from createCustomHeaders, which builds a new timestamp on each
        // call.
        HttpPost post = new HttpPost(url);
        post.setHeaders(createCustomHeaders());
        post.setEntity(new StringEntity(JSON.toJSONString(params), ContentType.APPLICATION_JSON));
        return post;
    }

    /**
     * 签名
     */
    private String sign(TreeMap<String, String> params) throws Exception {
        // Builds the sign string from the sorted map through UrlUtils2.buildUrlParams, then signs
        // it with the configured private key through SignUtils.sign.
        String signStr = UrlUtils2.buildUrlParams(params);
        LOG.info("huawei 签名字符串 {}", signStr);
        return SignUtils.sign(signStr, huaweiConfig.getPrivateKeyInstance());
    }

    /**
     * Used only for logging headers; if two headers share a name, the later one overwrites the
     * earlier in the map.
     */
    public Map<String, String> headerMap(Header[] headers) {
        Map<String, String> map = new HashMap<String, String>();
        for (Header header : headers) {
            map.put(header.getName(), header.getValue());
        }
        return map;
    }

    /**
     * 构建Vmall自定义请求头
     */
    private Header[] createCustomHeaders() throws Exception {
        // The timestamp is generated once and shared by the password and timestamp headers, so the
        // value in the password matches the VmallTimeStamp header.
        Header[] headers = new Header[4];
        headers[0] = new BasicHeader("VmallDeviceType", huaweiConfig.getVmallDeviceType());
        headers[1] = new BasicHeader("VmallDeviceAccount", huaweiConfig.getVmallDeviceAccount());
        String vmallTimeStamp = generateVmallTimeStamp();
        headers[2] = new BasicHeader("VmallDevicePassword", getVmallDevicePassword(vmallTimeStamp));
        headers[3] = new BasicHeader("VmallTimeStamp", vmallTimeStamp);
        return headers;
    }

    /**
     * 生成VmallDevicePassword请求头的值
     */
    private String getVmallDevicePassword(String vmallTimeStamp) throws Exception {
        // StringUtils.join on an array adds no separator, so the data is the configured password,
        // then the Base64 of the UTF-8 device type, then the timestamp, all run together. The
        // result is passed to SignUtils.hmacSHA256 with SignUtils.sha256 of the encrypt secret as
        // the key.
        String data = StringUtils.join(new String[]{
                huaweiConfig.getVmallDevicePassword(),
                Base64.toBase64String(huaweiConfig.getVmallDeviceType().getBytes(StandardCharsets.UTF_8)),
                vmallTimeStamp
        });
        return SignUtils.hmacSHA256(data, SignUtils.sha256(huaweiConfig.getEncryptSecret()));
    }

    private String generateVmallTimeStamp() {
        // Has a space before the zone offset (for example "+0800"); actTime and expireDate use the
        // same pattern without that space. Both use the JVM default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZ").format(new Date());
    }

    private String generateActTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZ").format(new Date());
    }

    // 流水号规则：业务单元+yyyyMMddHHmmssSSS+4位随机数字
    private String generateTransId() {
        // Service unit, then the 17-digit time, then four random digits; for example, unit "SU"
        // gives "SU", 17 digits and something like "0731". A new SimpleDateFormat is created on
        // each call.
        String formatTime = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        return huaweiConfig.getServiceUnit() + formatTime + RandomStringUtils.randomNumeric(4);
    }

    private String generateExpireDate() {
        // 设置积分到期日为下一个自然月月底
        Calendar calendar = Calendar.getInstance();
        // Adding a month clamps the day when needed; for example, day 31 before a 30-day month
        // moves to day 30. The next line then sets that month's last day either way, so the result
        // is always the end of the following month at 23:59:59.999.
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZ").format(calendar.getTime());
    }

    public static void main(String[] args) {
        // Prints the current time in the same 17-digit pattern that generateTransId uses.
        System.out.println(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
    }

}
