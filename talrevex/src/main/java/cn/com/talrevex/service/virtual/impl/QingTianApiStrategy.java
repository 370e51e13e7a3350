/*
 * Builds the signed recharge request for one supplier channel and reads the supplier's immediate
 * reply. getVirtualRequest classifies the account, picks merchant credentials by the app's
 * subject, and fills a parameter map. It signs that map through generateSignature and serializes
 * it with mapToString into a plain-text POST body. getVirtualResponse turns the reply JSON into a
 * small status object. Signing and serialization share the same sorted key=value form, so the
 * signed string and the sent body list parameters in the same order.
 */
package cn.com.talrevex.service.virtual.impl;

import cn.com.talrevex.api.enums.SubjectTypeEnum;
import cn.com.talrevex.constant.qingtian.QingTianConfig;
import cn.com.talrevex.dao.AppDAO;
import cn.com.talrevex.domain.AppDO;
import cn.com.talrevex.service.impl.AbstractTalrevexVirtualSupplier;
import cn.com.talrevex.thirdparty.dto.SupplierRequestDto;
import cn.com.talrevex.thirdparty.enums.virtual.VirtualItemChannelEnum;
import cn.com.talrevex.tool.MD5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class QingTianApiStrategy extends AbstractTalrevexVirtualSupplier {

    private static final Logger log = LoggerFactory.getLogger(QingTianApiStrategy.class);

    @Autowired
    private QingTianConfig qingTianConfig;

    @Autowired
    private AppDAO appDAO;

    /**
     * 手机号正则表达式
     */
    private final static String PHONE_REGEX = "^1[3456789]\\d{9}$";
    /**
     * QQ号正则表达式
     */
    private final static String QQ_REGEX = "(^[1-3]{1}\\d{4,9}$)|(^[1-9]{1}\\d{4,8}$)";

    /**
     * 处理中集合
     */
    private final static Set<Integer> processSet = Sets.newHashSet(2000);

    @Override
    public HttpRequestBase getVirtualRequest(SupplierRequestDto request) {
        log.info("晴天直充---SupplierRequest:{}", JSON.toJSONString(request));
        Map<String, String> params = request.getParams();
        String orderNum = params.get("orderNum"); // 商户订单号
        String account = params.get("account"); // 用户号码
        String productId = params.get("bizParams"); // 面值产品ID
        // Account type stays "0" when neither pattern matches. The QQ pattern allows at most 10
        // digits, so an 11-digit phone number can never also match it, and the second check cannot
        // overwrite a phone result. For example, 13800000000 gives "1" and 12345 gives "2".
        String accountType = "0";
        Pattern p = Pattern.compile(PHONE_REGEX, Pattern.CASE_INSENSITIVE);
        // 校验手机号
        if (p.matcher(account).matches()) {
            accountType = "1";
        }
        p = Pattern.compile(QQ_REGEX, Pattern.CASE_INSENSITIVE);
        // 校验QQ号
        if (p.matcher(account).matches()) {
            accountType = "2";
        }
        // The app's subject, read through the DAO cache, selects both merchantId and appKey, so
        // the two always come from the same subject.
        AppDO appDO = appDAO.getAppByCache(Long.valueOf(request.getAppId()));
        String subject = appDO.getSubject().toString();
        // Any subject other than TALREVEX uses the Duia merchant id and key.
        String merchantId = SubjectTypeEnum.TALREVEX.getType().equals(subject) ? qingTianConfig.getTalrevexMerchantId() : qingTianConfig.getDuiaMerchantId();
        String appKey = SubjectTypeEnum.TALREVEX.getType().equals(subject) ? qingTianConfig.getTalrevexAppKey() : qingTianConfig.getDuiaAppKey();
        log.info("晴天虚拟商品对接请求主体:{}, merchantId={}", SubjectTypeEnum.getDescByType(subject), merchantId);
        // Host and path are joined as plain strings, so any separating slash must already be in
        // one of the two config values.
        HttpPost httpPost = new HttpPost(qingTianConfig.getHost() + qingTianConfig.getUrl());
        Map<String, String> data = new HashMap<>();
        data.put("merchantId", merchantId);
        data.put("outTradeNo", orderNum);
        data.put("productId", productId);
        data.put("rechargeAccount", account);
        data.put("accountType", accountType);
        data.put("number", "1");
        // Whole seconds since the epoch: milliseconds divided by 1000 with the remainder dropped.
        data.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        data.put("notifyUrl", qingTianConfig.getNotifyUrl());
        // The signature covers the eight entries present at this point. version is added only
        // afterwards, so it is sent in the body but is not part of the signed string.
        data.put("sign", generateSignature(data, appKey));
        data.put("version", "1.0");
        // The body uses the same sorted key=value& form as the signature input, now including sign
        // and version, and it keeps the trailing '&'.
        String dataStr = mapToString(data);
        StringEntity stringEntity = new StringEntity(dataStr, "UTF-8");
        stringEntity.setContentEncoding("UTF-8");
        stringEntity.setContentType("text/plain");
        httpPost.setEntity(stringEntity);
        log.info("晴天请求参数,httpPost={},data={}", JSON.toJSONString(httpPost), JSON.toJSONString(data));
        return httpPost;
    }

    /**
     * Sorts keys lexicographically and joins trimmed non-blank values as key=value&. For example,
     * {b=2, a=1, c=" "} yields "a=1&b=2&". The trailing '&' lets generateSignature append
     * "key=..." directly.
     */
    private String mapToString(Map<String, String> data) {
        StringBuilder sb = new StringBuilder();
        Set<String> keySet = data.keySet();
        String[] keyArray = keySet.toArray(new String[keySet.size()]);
        Arrays.sort(keyArray);
        for (String k : keyArray) {
            if (data.get(k).trim().length() > 0) // 参数值为空，则不参与拼接
                sb.append(k).append("=").append(data.get(k).trim()).append("&");
        }
        return sb.toString();
    }

    /**
     * 生成签名
     *
     */
    private String generateSignature(Map<String, String> data, String key) {
        String dataStr = mapToString(data);
        log.info("晴天待签名的数据" + dataStr);
        // 加上商户密钥
        String signStr = dataStr + "key=" + key;
        String sign = "";
        try {
            // MD5加密
            sign = MD5.md5(signStr);
        } catch (Exception e) {
            log.warn("晴天签名失败,data={}" + dataStr, e);
        }
        // The MD5 result is uppercased. If hashing threw, the warning is logged and sign stays an
        // empty string.
        return sign.toUpperCase();
    }

    @Override
    public String getVirtualTypeCode() {
        return VirtualItemChannelEnum.QING_TIAN.getCode();
    }

    @Override
    public String getVirtualResponse(SupplierRequestDto request, String body) {
        log.info("晴天供应商,请求返回结果处理,request:{},body:{}", JSONObject.toJSONString(request), body);
        JSONObject result = new JSONObject();
        try {
            JSONObject responseJson = JSONObject.parseObject(body);
            Integer responseCode = responseJson.getInteger("code");
            // Only code 2000 counts as accepted and in progress. Any other code, including a
            // missing one, marks the order failed with the supplier's message.
            if (processSet.contains(responseCode)) {
                result.put("status", "process");
            } else {
                result.put("status", "fail");
                result.put("errorMessage", responseJson.getString("message"));
            }
        } catch (Exception e) {
            result.put("status", "fail");
            result.put("errorMessage", e.getMessage());
            log.info("晴天供应商,解析虚拟商品兑换请求结果异常,orderId=" + request.getOrderId(), e);
        }
        return result.toJSONString();
    }

}
