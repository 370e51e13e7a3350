/*
 * Builds and interprets calls that grant a UnionPay membership as a virtual good.
 * getUnionMemberGoodsConfig selects the mini-program config for a Talrevex app and business type,
 * giving the UnionMemberConfig that buildUnionMemberRequest takes. That method resolves the
 * consumer's openId or mobile, reads the member type from the goods parameters, signs the fields
 * with the UnionPay appId's private key and returns a JSON POST. buildUnionMemberResponse turns
 * the reply body into a status/errorMessage JSON string. The config lookup and the request builder
 * both read the same underscore-separated goods string through getBusinessTypeAndMemberType.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.biz.Exception.ThirdpatyException;
import cn.com.talrevex.constant.UnionMemberConstant;
import cn.com.talrevex.constant.UnionPayConstants;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.tool.DES3Tool;
import cn.com.talrevex.tool.UnionPayBankUtil;
import cn.com.talrevex.vo.union.UnionMemberConfig;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UnionMemberApi {
    private static final Logger LOGGER = LoggerFactory.getLogger(UnionMemberApi.class);

    /**
     * Prefix for every log line and for the exception messages raised by this class.
     */
    public static final String LOG_NAME = "银联会员虚拟商品";

    @Autowired
    private UnionMemberConstant unionMemberConstant;
    @Autowired
    private UnionPayConstants unionPayConstants;


    @Autowired
    private UnionCommonApi unionCommonApi;



    /**
     * 构建请求request
     * @param authParams
     * @param request
     * @param unionMemberConfig
     * @return
     */
    public HttpRequestBase buildUnionMemberRequest(Map<String, String> authParams, SupplierRequest request,
                                                   UnionMemberConfig unionMemberConfig) {
        String talrevexAppId = request.getAppId();
        // The UnionPay appId comes from the config rather than from the goods string, and it
        // selects the user lookup and both keys used below.
        String unionAppId = unionMemberConfig.getMiniAppId();
        // 获取用户信息
        Pair<String, String> userOpenIdAndMobile = unionCommonApi.getUserOpenIdAndMobile(Long.valueOf(request.getConsumerId()), unionAppId);
        String openId = userOpenIdAndMobile.getKey();
        String mobile = userOpenIdAndMobile.getValue();
        // Throws only when both identifiers are blank; having either one is enough to pass this
        // check.
        if (StringUtils.isBlank(openId) && StringUtils.isBlank(mobile)) {
            LOGGER.error("{}, appId={}, consumerId={}, 用户参数缺失", LOG_NAME, talrevexAppId, request.getConsumerId());
            throw new RuntimeException("用户信息参数缺失");
        }
        // 从商品参数中解析会员类型
        Pair<String, String> businessTypeAndMemberType = getBusinessTypeAndMemberType(authParams.get("params"));
        // Only the member type is used here; the business type serves getUnionMemberGoodsConfig.
        String memberType = businessTypeAndMemberType.getValue();

        // A blank sendUserIdType or "openId" sends by openId; any other non-blank value sends the
        // mobile instead.
        boolean sendByOpenId = StringUtils.isBlank(unionMemberConfig.getSendUserIdType()) || "openId".equals(unionMemberConfig.getSendUserIdType());
        Map<String, String> params = new HashMap<>();
        params.put("appId", unionAppId);
        params.put("sysId", unionMemberConfig.getSysId());
        if (sendByOpenId) {
            params.put("openId", openId);
        } else {
            params.put("mobile", mobile);
        }
        // Copied as-is from the config's limit value.
        params.put("isLimit", unionMemberConfig.getLimit());
        if (StringUtils.isNotBlank(unionMemberConfig.getRemark())) {
            params.put("remark", unionMemberConfig.getRemark());
        }
        params.put("memberType", memberType);
        params.put("transSeqId", authParams.get("orderNum"));
        // Full date-time to the second (yyyyMMddHHmmss), while timestamp below is Unix seconds.
        params.put("transTs", DateUtil.format(new Date(), "yyyyMMddHHmmss"));
        params.put("timestamp", Long.toString(System.currentTimeMillis() / 1000));
        params.put("nonceStr", UnionPayBankUtil.createNonceStr());
        // Covers every field above, with the plaintext mobile when sending by mobile.
        params.put("signature", UnionPayBankUtil.sign(params, unionPayConstants.getSignPrivateKey(unionAppId)));
        LOGGER.info("{},请求参数, orderId={}, params={}", LOG_NAME, request.getOrderId(), JSON.toJSONString(params));
        try {
            String symmetricKey = unionPayConstants.getSymmetricKey(unionAppId);
            // The symmetric key is fetched inside the try even on the openId path, so a failure
            // there also becomes a ThirdpatyException; only the mobile path replaces the field
            // with its DES3Tool ciphertext.
            if (!sendByOpenId) {
                params.put("mobile", DES3Tool.getEncryptedValue(mobile, symmetricKey));
            }
        } catch (Exception e) {
            LOGGER.warn("{}, 银联会员虚拟商品加密失败, orderId={}", LOG_NAME, request.getOrderId(), e);
            throw new ThirdpatyException(LOG_NAME + ", 加密失败");
        }
        HttpPost post = new HttpPost(unionMemberConstant.getMemberSendUrl());
        post.setEntity(new StringEntity(JSON.toJSONString(params), ContentType.APPLICATION_JSON));
        return post;
    }

    /**
     * 构建响应
     * @param request
     * @param body
     * @return
     */
    public String buildUnionMemberResponse(SupplierRequest request, String body) {
        if (StringUtils.isBlank(body)) {
            throw new ThirdpatyException("银联会员,虚拟商品定制,返回结果为空");
        }
        LOGGER.info("{}, 银联会员响应参数, orderId={}, body={}", LOG_NAME, request.getOrderId(), body);

        Map<String, String> map = new HashMap<>();
        try {
            // 解析返回结果
            JSONObject jsonObject = JSON.parseObject(body);
            // Only a resp of exactly "00" counts as success; a missing resp or any other code is
            // fail.
            map.put("status", Objects.equals("00", jsonObject.getString("resp")) ? "success" : "fail");
            map.put("errorMessage", StringEscapeUtils.unescapeHtml4(jsonObject.getString("msg")));
        } catch (Exception e) {
            // A body that is not a JSON object ends up here and is reported as fail with a fixed
            // message; only a blank body throws.
            LOGGER.error("{}，虚拟商品定制，结果解析错误:{}", LOG_NAME, body, e);
            map.put("status", "fail");
            map.put("errorMessage", "虚拟商品充值接口响应解析错误");
        }
        return JSON.toJSONString(map);
    }




    /**
     * Splits on underscores, so 银联会员定制虚拟商品_06_0_12 gives business type 06 as the key and member
     * type 0 as the value, and the trailing 12 is ignored. Fewer than three parts throws
     * ThirdpatyException, and a null string throws NullPointerException.
     */
    private Pair<String, String> getBusinessTypeAndMemberType(String params) {
        // 银联会员定制虚拟商品_06_0_12

        String[] goodsNumParts = params.split("_");
        if (goodsNumParts.length < 3) {
            throw new ThirdpatyException("银联会员商品编码错误");
        }
        // 业务类型 会员类型
        return Pair.of(goodsNumParts[1], goodsNumParts[2]);
    }

    /**
     * 拿到所属业务的配置信息
     * @param goodsParams
     * @param talrevexAppId
     * @return
     */
    public UnionMemberConfig getUnionMemberGoodsConfig(String goodsParams, String talrevexAppId) {

        // 解析会员小程序配置
        List<UnionMemberConfig> unionMemberConfigs = JSON.parseArray(unionMemberConstant.getMiniAppConfigs(), UnionMemberConfig.class);
        // The config list is parsed from JSON on every call, then narrowed to entries for this
        // Talrevex app.
        List<UnionMemberConfig> unionMemberConfig = unionMemberConfigs.stream().
                filter(item -> talrevexAppId.equals(item.getAppId())).
                collect(Collectors.toList());

        // 没有商家配置会员小程序 返回null
        if (CollectionUtils.isEmpty(unionMemberConfig)) {
            // Returned before goodsParams is parsed, so an app with no configs yields null even
            // for a malformed goods string.
            return null;
        }

        // 拿到所属业务的配置信息
        Pair<String, String> businessTypeAndMemberType = getBusinessTypeAndMemberType(goodsParams);
        String businessType = businessTypeAndMemberType.getKey();

        // When several of the app's configs share the business type, the first in the JSON array
        // wins; if none matches, the result is null.
        UnionMemberConfig unionBusConfig = unionMemberConfig.stream()
                .filter(item -> businessType.equals(item.getBusinessType()))
                .findFirst()
                .orElse(null);
        if (unionBusConfig == null) {
            return null;
        }

        return unionBusConfig;
    }
}
