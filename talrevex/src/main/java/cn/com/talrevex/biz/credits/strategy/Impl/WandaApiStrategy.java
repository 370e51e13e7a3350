/*
 * Builds and interprets HTTP calls to an external points service for deducting points, adding
 * points, redeeming virtual goods and rolling back points. Each request builder first fetches a
 * fresh access token through getToken, sends it in the Authentication header, and posts a JSON
 * body built from the query string of the incoming URL or from the notify record. Builders then
 * write the bare URL and the sent fields back onto the message, so the matching response parser
 * can reuse them. All calls share one RequestConfig and the injected httpClient. Success is
 * signalled differently per endpoint: a numeric status for the token, the string responseCode for
 * points calls, and a numeric code for virtual goods.
 */
package cn.com.talrevex.biz.credits.strategy.Impl;

import cn.com.talrevex.api.enums.ActivityUniformityTypeEnum;
import cn.com.talrevex.biz.credits.strategy.ApiStrategy;
import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.constant.WandaConfig;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.enums.wanda.WandaErrorCode;
import cn.com.talrevex.enums.wanda.WandaRequestStatus;
import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.wolf.utils.UrlUtils2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 积分接口对接策略
 */
@Service
public class WandaApiStrategy implements ApiStrategy {

    //渠道代码
    private static final String COMPANY_CODE = "companyCode";
    //授权类型
    private static final String GRANT_TYPE = "grantType";
    //账号
    private static final String ACCOUNT = "account";
    //密码
    private static final String PASSWORD = "password";
    //授权码
    private static final String ACCESS_TOKEN = "accessToken";

    /**
     * Value of responseCode that marks success on points, balance and rollback calls.
     */
    private static final String SUCCESS = "Success";

    /**
     * Value of the numeric code field that marks a successful virtual-goods redemption; compared
     * as a long.
     */
    private static final long SUCCESS_CODE = 200L;

    private static final String RESPONSE_CODE = "responseCode";

    private static final String VIRTUAL = "virtual";

    private static final String TRUE = "true";


    private final Logger LOGGER = LoggerFactory.getLogger(this.getClass());

    @Resource
    private WandaConfig wandaConfig;

    @Resource(name="httpClient")
    private CloseableHttpClient httpClient;

    /**
     * Shared by every request this class builds: 5000 ms to connect, 10000 ms socket read, and 500
     * ms to lease a connection from the pool.
     */
    private final RequestConfig config = RequestConfig.custom()
            .setConnectTimeout(FIVE_SECONDS).setSocketTimeout(TEN_SECONDS)
            .setConnectionRequestTimeout(500).build();

    private static final int FIVE_SECONDS = 5 * 1000;

    private static final int TEN_SECONDS = 10 * 1000;

    @Override
    public HttpRequestBase getMqSubCreditsHttpRequest(SubCreditsMsgWrapper message) {
        try {
            String accessToken = getToken();
            LOGGER.info("[示例商户]接口授权accessToken获取成功");
            String url = getHostName(message.getHttpUrl());
            HttpPost httpPost = new HttpPost(url);
            Map<String, String> originData = AssembleTool.getUrlParams(getParamUrl(message.getHttpUrl()));
            LOGGER.info("[示例商户]减积分originData = [{}]", JSON.toJSONString(originData));
            Map<String, Object> params = Maps.newHashMap();
            //添加请求头
            httpPost.setHeader("Authentication", accessToken);
            //请求参数
            params.put("cardNo", originData.get("uid"));
            params.put("orderNumber", originData.get("orderNum"));
            params.put("points", Integer.parseInt(originData.get("credits")));
            params.put("transactionNumber", originData.get("orderNum"));

            String type = Optional.ofNullable(originData.get("type")).orElse("");
            Map<String, String> data = Optional.ofNullable(message.getSubCreditsMsg().getParams()).orElse(Maps.newHashMap());
            String isTalrevexItem = data.get("isTalrevexItem");
            params.put("storeCode", wandaConfig.getDefaultStoreCode());
            params.put("remarks", originData.get("description"));

            LOGGER.info("[示例商户]扣减积分参数 = [{}]", JSON.toJSONString(params));
            httpPost.setEntity(new StringEntity(JSON.toJSONString(params), ContentType.APPLICATION_JSON));
            httpPost.setConfig(config);
            // The message's URL is replaced by the query-free URL, and every sent field is copied
            // as a string into authParams. For example, points 100 becomes "100". parseCreditsRsp
            // later reads cardNo from this map.
            message.setHttpUrl(url);
            message.getSubCreditsMsg().setAuthParams(
                    params.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,entry -> String.valueOf(entry.getValue()))));
            return httpPost;
        } catch (Exception e) {
            LOGGER.info("[示例商户]扣减积分请求生成失败", e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    public HttpRequestBase getAddCreditsMessageRequest(CreditsMessageDto message) {
        try {
            String accessToken = getToken();
            LOGGER.info("[示例商户]接口授权accessToken获取成功");
            Map<String, String> originData = AssembleTool.getUrlParams(getParamUrl(message.getHttpUrl()));
            LOGGER.info("[示例商户]加积分originData = [{}]", JSON.toJSONString(originData));
            String url = getHostName(message.getHttpUrl());
            HttpPost httpPost = new HttpPost(url);
            Map<String, Object> params = Maps.newHashMap();
            //添加请求头
            httpPost.setHeader("Authentication", accessToken);
            //请求参数
            params.put("cardNo", originData.get("uid"));
            params.put("orderNumber", originData.get("orderNum"));
            params.put("points", Integer.parseInt(originData.get("credits")));

            String relationType = message.getRelationType();
            // The enum code is converted with toString so it can be compared with the string
            // relationType; a null relationType simply skips the branch.
            if (ActivityUniformityTypeEnum.SIGN_CALENDAR_COMPONENT.getCode().toString().equals(relationType)) {
                params.put("pointType", "PointsMall_S");
            }

            params.put("storeCode", wandaConfig.getDefaultStoreCode());
            params.put("remarks", originData.get("description"));
            params.put("transactionNumber", originData.get("orderNum"));

            LOGGER.info("[示例商户]加积分请求参数 = [{}]", JSON.toJSONString(params));
            httpPost.setEntity(new StringEntity(JSON.toJSONString(params), ContentType.APPLICATION_JSON));
            httpPost.setConfig(config);
            message.setHttpUrl(url);
            message.setAuthParams(
                    params.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,entry -> String.valueOf(entry.getValue()))));
            return httpPost;
        } catch (Exception e) {
            LOGGER.info("[示例商户]加积分请求生成失败", e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String parseCreditsRsp(String body, Boolean addCredits, Map<String, String> authParams) {
        JSONObject responseBody = JSON.parseObject(body);
        LOGGER.info("[示例商户]积分返回body=[{}]", body);
        JSONObject result = new JSONObject();
        if (Objects.equals(SUCCESS, responseBody.getString(RESPONSE_CODE))) {
            result.put("status", "ok");
            result.put("bizId", System.currentTimeMillis() + RandomStringUtils.randomNumeric(6));
        } else {
            result.put("status", "fail");
            result.put("errorMessage", responseBody.getString("message"));
        }

        // 查询会员积分
        try {
            LOGGER.info("[示例商户] parseCreditsRsp#authParams = {}", JSON.toJSONString(authParams));
            Long credits = queryCredits(authParams.get("cardNo"));
            result.put("credits", credits);
        } catch (Exception e) {
            LOGGER.error("[示例商户] 查询用户积分失败",e);
            // A failed balance query does not change the outcome; the result is returned without a
            // credits field.
            return result.toString();
        }
        return result.toString();
    }

    @Override
    public HttpRequestBase getVirtualRequest(SupplierRequest request) {
        try {
            String accessToken = getToken();
            LOGGER.info("[示例商户]接口授权accessToken获取成功");
            String url = UrlUtils2.extractUrl(request.getHttpUrl());
            Map<String, String> originData = UrlUtils2.extractUrlParamsFromUrl(request.getHttpUrl());
            LOGGER.info("[示例商户]虚拟商品兑换originData = [{}]", JSON.toJSONString(originData));
            HttpPost httpPost = new HttpPost(url);
            Map<String, String> params = Maps.newHashMap();
            //添加请求头
            httpPost.setHeader("Authentication", accessToken);
            //请求参数
            params.put("cardNo", originData.get("uid"));
            String splitter = "_";
            String codeAndStoreCode = originData.get("params");
            // A blank value, or one without the splitter, is rejected here; the catch below wraps
            // this exception again as IllegalStateException.
            if (StringUtils.isNotBlank(codeAndStoreCode) && codeAndStoreCode.contains(splitter)) {
                String[] splitStrs = codeAndStoreCode.split(splitter);
                params.put("code", splitStrs[0]);
            } else {
                throw new IllegalStateException("虚拟商品商家编码格式异常[" + codeAndStoreCode + "]");
            }
            params.put("count", "1");
            params.put("transactionNumber", originData.get("orderNum"));
            LOGGER.info("[示例商户]虚拟商品兑换参数 = [{}]", JSON.toJSONString(params));
            httpPost.setEntity(new StringEntity(JSON.toJSONString(params), ContentType.APPLICATION_JSON));
            httpPost.setConfig(config);
            // Unlike the points builders, the params map itself is stored as authParams, since all
            // its values are already strings.
            request.setAuthParams(params);
            request.setHttpUrl(url);
            return httpPost;
        } catch (Exception e) {
            LOGGER.info("[示例商户]虚拟商品兑换请求生成失败 orderId=" + request.getOrderId(), e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getVirtualResponse(SupplierRequest request, String body) {
        JSONObject result = new JSONObject();
        try {
            JSONObject responseJson = JSONObject.parseObject(body);
            LOGGER.info("[示例商户]虚拟商品兑换body=[{}]", body);
            //code为200表示兑换成功
            Long responseCode = Optional.ofNullable(responseJson.getLong("code")).orElse(-1L);
            if (responseCode == SUCCESS_CODE) {
                result.put("status", "success");
            } else {
                result.put("status", "fail");
                result.put("errorMessage", responseJson.getString("message"));
            }
        } catch (Exception e) {
            result.put("status", "fail");
            result.put("errorMessage", e.getMessage());
            LOGGER.info("[示例商户]解析虚拟商品兑换请求结果异常 orderId=" + request.getOrderId(), e);
        }
        return result.toJSONString();
    }

    @Override
    public HttpRequestBase getRequestNotify(String notifyUrl, NotifyQueueDO record) {
        // Rollback is refused when the record reports a successful exchange, because points for a
        // completed exchange must stay deducted.
        if (record.getResult()) {
            throw new IllegalStateException("兑换成功不能回退积分");
        }
        try {
            String accessToken = getToken();
            LOGGER.info("[示例商户]接口授权accessToken获取成功");
            HttpPost httpPost = new HttpPost(notifyUrl);
            Map<String, String> params = Maps.newHashMap();
            //添加请求头
            httpPost.setHeader("Authentication", accessToken);
            //请求参数
            params.put("cardNo", record.getPartnerUserId());
            params.put("orderNumber", record.getTalrevexOrderNum());
            params.put("transactionNumber", record.getTalrevexOrderNum());
            LOGGER.info("[示例商户]积分回退参数 = [{}]", JSON.toJSONString(params));
            httpPost.setEntity(new StringEntity(JSON.toJSONString(params), ContentType.APPLICATION_JSON));
            httpPost.setConfig(config);
            return httpPost;
        } catch (Exception e) {
            // The logged order id has every "C" removed from the order number.
            LOGGER.info("[示例商户]积分回退请求生成失败 orderId=" + record.getTalrevexOrderNum().replace("C", ""), e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getResponseNotify(NotifyQueueDO notifyQueue, String body) {
        try {
            JSONObject responseJson = JSONObject.parseObject(body);
            String responseCode = responseJson.getString(RESPONSE_CODE);
            if (!SUCCESS.equals(responseCode)) {
                return body;
            }else{
                return "ok";
            }
        } catch (Exception e) {
            LOGGER.info("[示例商户]解析积分回退请求结果异常",e);
            return body;
        }
    }

    /**
     * Posts the four configured credentials as a UTF-8 form and returns data.accessToken. No token
     * is cached, so each request builder and each balance query makes its own token call.
     */
    public  String getToken() throws Exception{
        HttpPost httpPost = new HttpPost(wandaConfig.getQueryTokenUrl());
        //参数
        List<NameValuePair> pairs = new ArrayList<>(4);
        Map<String, String> authParams = wandaConfig.getAuthParams();
        pairs.add(new BasicNameValuePair(COMPANY_CODE, authParams.get(COMPANY_CODE)));
        pairs.add(new BasicNameValuePair(GRANT_TYPE, authParams.get(GRANT_TYPE)));
        pairs.add(new BasicNameValuePair(ACCOUNT, authParams.get(ACCOUNT)));
        pairs.add(new BasicNameValuePair(PASSWORD, authParams.get(PASSWORD)));
        httpPost.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        httpPost.setConfig(config);
        String response = "";
        // try-with-resources releases the response and its connection even when reading the entity
        // throws.
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
            if (Objects.nonNull(httpResponse)) {
                response = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
            }
        }
        // An empty body is treated as a token failure before any JSON parsing is tried.
        if (StringUtils.isBlank(response)) {
            throw new BizException(WandaErrorCode.E1000001.getErrorMsg());
        }

        JSONObject result = JSONObject.parseObject(response);
        int status = result.getIntValue("status");
        String message = result.getString("message");
        // This endpoint reports success through a numeric status field compared with
        // WandaRequestStatus.OK, not through responseCode. getIntValue turns a missing status into
        // 0.
        if (!Objects.equals(status,WandaRequestStatus.OK.getValue())) {
            throw new BizException(WandaErrorCode.E1000001.getErrorMsg() + "," + message);
        }
        JSONObject data = result.getJSONObject("data");
        if (Objects.nonNull(data)) {
            return data.getString(ACCESS_TOKEN);
        } else {
            // A successful status without a data object yields an empty token rather than an
            // exception.
            return "";
        }
    }

    /**
     * Queries a member's point balance with a form-encoded cardNo and its own freshly fetched
     * token. It throws BizException on an empty body, on a non-"Success" responseCode, or when
     * responseDomain is missing. Otherwise it returns responseDomain.point, which is null if the
     * field is absent.
     */
    private Long queryCredits(String cardNo) throws Exception {
        String accessToken = getToken();
        LOGGER.info("[示例商户]接口授权accessToken获取成功");
        HttpPost httpPost = new HttpPost(wandaConfig.getQueryCreditsUrl());
        //请求头
        httpPost.setHeader("Authentication", accessToken);
        //参数
        List<NameValuePair> pairs = Collections.singletonList(new BasicNameValuePair("cardNo", cardNo));
        httpPost.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        httpPost.setConfig(config);
        String response = "";
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
            if (Objects.nonNull(httpResponse)) {
                response = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
            }
        }
        LOGGER.info("[示例商户] 用户积分查询 = {}",response);
        if (StringUtils.isBlank(response)) {
            throw new BizException(WandaErrorCode.E1000001.getErrorMsg());
        }

        JSONObject result = JSONObject.parseObject(response);
        String responseCode = result.getString(RESPONSE_CODE);
        String message = result.getString("message");
        if (!SUCCESS.equals(responseCode)) {
            throw new BizException(WandaErrorCode.E1000001.getErrorMsg() + "," + message);
        }

        JSONObject responseDomain = result.getJSONObject("responseDomain");
        if (Objects.nonNull(responseDomain)) {
            return responseDomain.getLong("point");
        } else {
            throw new BizException(WandaErrorCode.E1000003.getErrorMsg()+ "," + message);
        }
    }

    public static String getHostName(String url) {
        return url.substring(0,url.indexOf('?'));
    }

    public static String getParamUrl(String url) {
        return url.substring(url.indexOf('?') + 1);
    }

    @Deprecated
    private String getStoreCode(String itemCode,String type,boolean isTalrevexItem) {
        String splitter = "_";
        if (StringUtils.isBlank(itemCode)) {
            return wandaConfig.getDefaultStoreCode();
        }
        //如果为实物 传递默认值
        if (isTalrevexItem) {
            return wandaConfig.getDefaultStoreCode();
        }
        if (VIRTUAL.equals(type)) {
            //虚拟商品 取门店编码
            if (itemCode.contains(splitter)) {
                String[] splitStrs = itemCode.split(splitter);
                return Optional.ofNullable(splitStrs[1]).orElse("-1");
            } else {
                // A virtual item code without the splitter has no store part, so it is rejected.
                throw new IllegalStateException("示例商户虚拟商品 商家商品编码错误");
            }
        } else {
            return itemCode;
        }
    }
}
