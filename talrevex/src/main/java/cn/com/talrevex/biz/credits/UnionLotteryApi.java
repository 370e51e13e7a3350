/*
 * Builds and interprets calls to a UnionPay direct-lottery endpoint for virtual goods whose number
 * starts with one of two lottery prefixes. boolUnionLotteryVirtual tells whether a goods number
 * belongs to this flow. buildLotterySendRequest splits that number into prefix, UnionPay appId and
 * activity number, looks up the consumer's openId and mobile, signs the fields with the appId's
 * private key and returns a JSON POST. buildUnionLotteryResponse maps a reply body to a
 * status/errorMessage JSON string. Apart from the injected configuration beans, no state is shared
 * between calls.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.biz.Exception.ThirdpatyException;
import cn.com.talrevex.constant.UnionPayConstants;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.enums.union.UnionGoodsUserSendType;
import cn.com.talrevex.tool.DES3Tool;
import cn.com.talrevex.tool.UnionPayBankUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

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
public class UnionLotteryApi {
    private static final Logger LOGGER = LoggerFactory.getLogger(UnionLotteryApi.class);

    /**
     * Prefix for every log line and for the exception messages raised by this class.
     */
    public static final String LOG_NAME = "银联通用直接抽奖虚拟商品";

    @Autowired
    private UnionPayConstants unionPayConstants;


    @Autowired
    private UnionCommonApi unionCommonApi;

    /**
     * 通过goodsNum 判断是否是存在银联通用直接抽奖虚拟商品
     * @param goodsNum
     * @return
     */
    public Boolean boolUnionLotteryVirtual(String goodsNum) {
        // A null goodsNum throws NullPointerException, and a number with neither lottery prefix
        // yields false.
        if (goodsNum.startsWith(UnionGoodsUserSendType.LOTTERY_MOBILE.getGoodsPrefix()) ||
                goodsNum.startsWith(UnionGoodsUserSendType.LOTTERY_OPEN_ID.getGoodsPrefix())) {
            return true;
        }
        return false;
    }

    /**
     * 构建请求request
     * @param goodsNum
     * @param authParamMap
     * @param request
     * @return
     */
    public HttpRequestBase buildLotterySendRequest(String goodsNum, Map<String, String> authParamMap,
                                                   SupplierRequest request) {


        // 商品编码格式: 前缀_银联appId_活动编号
        String[] goodsNumParts = goodsNum.split("_");
        // Expects at least three underscore-separated parts, so P_app1_act9 gives prefix P, appId
        // app1 and activity act9; fewer parts throw ArrayIndexOutOfBoundsException, and any parts
        // after the third are ignored.
        String goodsPrefix = goodsNumParts[0];
        String unionAppId = goodsNumParts[1];
        String activityNo = goodsNumParts[2];
        // The pair's key is the openId and its value the mobile; both are fetched whatever the
        // prefix, but at most one is sent.
        Pair<String, String> userOpenIdAndMobile = unionCommonApi.getUserOpenIdAndMobile(Long.valueOf(request.getConsumerId()), unionAppId);

        String openId = userOpenIdAndMobile.getKey();
        String mobile = userOpenIdAndMobile.getValue();
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("appId", unionAppId);
        requestParams.put("transSeqId", authParamMap.get("orderNum"));
        // Date only (yyyyMMdd), unlike the seconds-level timestamp added below.
        requestParams.put("transTs", DateUtil.format(new Date(), "yyyyMMdd"));
        requestParams.put("nonceStr", UnionPayBankUtil.createNonceStr());
        requestParams.put("activityNo", activityNo);
        // A prefix matching neither type adds no user field and no acctEntityTp, and the request
        // is still built.
        if (UnionGoodsUserSendType.LOTTERY_OPEN_ID.getGoodsPrefix().equals(goodsPrefix)) {
            // openId
            requestParams.put("openId", openId);
            requestParams.put("acctEntityTp", UnionGoodsUserSendType.LOTTERY_OPEN_ID.getAcctEntityTp());
        } else if(UnionGoodsUserSendType.LOTTERY_MOBILE.getGoodsPrefix().equals(goodsPrefix)) {
            // mobile
            requestParams.put("mobile", mobile);
            requestParams.put("acctEntityTp", UnionGoodsUserSendType.LOTTERY_MOBILE.getAcctEntityTp());
        }

        // Unix seconds from milliseconds by integer division, so 1234567890 ms becomes 1234567.
        requestParams.put("timestamp", Long.toString(System.currentTimeMillis() / 1000));
        // Computed over every field put so far, including the plaintext mobile, and added after
        // them so the signed map holds no signature.
        requestParams.put("signature", UnionPayBankUtil.sign(requestParams, unionPayConstants.getSignPrivateKey(unionAppId)));
        LOGGER.info("{}, orderId={}, 请求参数={}", LOG_NAME, request.getOrderId(), JSON.toJSONString(requestParams));
        // Only after signing and logging is the mobile replaced by its DES3Tool ciphertext under
        // the appId's symmetric key, so the body carries the encrypted value while the signature
        // was taken over the plaintext.
        if(goodsPrefix.equals(UnionGoodsUserSendType.LOTTERY_MOBILE.getGoodsPrefix())) {
            try {
                requestParams.put("mobile", DES3Tool.getEncryptedValue(mobile, unionPayConstants.getSymmetricKey(unionAppId)));
            } catch (Exception e) {
                LOGGER.warn("{}, 虚拟商品参数加密失败, orderId={}", LOG_NAME, request.getOrderId(), e);
                // Any encryption failure becomes a ThirdpatyException, so no request is returned.
                throw new ThirdpatyException(LOG_NAME + ", 加密失败");
            }
        }
        HttpPost post = new HttpPost(unionPayConstants.getLotteryVirtualUrl());

        post.setEntity(new StringEntity(JSON.toJSONString(requestParams), ContentType.APPLICATION_JSON));

        return post;
    }


    /**
     * 构建响应的结果
     * @param request
     * @param body
     * @return
     */
    public String buildUnionLotteryResponse(SupplierRequest request, String body) {
        if (StringUtils.isBlank(body)) {
            throw new ThirdpatyException("银联直接抽奖,虚拟商品定制,返回结果为空");
        }
        LOGGER.info("{},响应参数, orderId={}, body={}", LOG_NAME, request.getOrderId(), body);

        Map<String, String> map = new HashMap<>();
        try {
            // 解析返回结果
            JSONObject jsonObject = JSON.parseObject(body);
            // Only a resp of exactly "00" counts as success; a missing resp or any other code is
            // fail.
            map.put("status", Objects.equals("00", jsonObject.getString("resp")) ? "success" : "fail");
            // HTML entities in msg are decoded, so &amp; becomes &.
            map.put("errorMessage", StringEscapeUtils.unescapeHtml4(jsonObject.getString("msg")));
        } catch (Exception e) {
            LOGGER.error("{},响应参数，结果解析错误:{}", LOG_NAME, body, e);
            map.put("status", "fail");
            map.put("errorMessage", "虚拟商品充值接口响应解析错误");
        }
        return JSON.toJSONString(map);

    }



}
