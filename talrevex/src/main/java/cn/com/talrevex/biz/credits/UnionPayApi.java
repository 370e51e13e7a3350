/*
 * Builds the outgoing HTTP request that issues a UnionPay-channel virtual goods item, and turns
 * the channel's reply into a status JSON. Both public entry points read the goods code from the
 * "params" query value of the supplier URL. They check it against the known prefixes, then try the
 * red, coupon, lottery, member, JiDian, Zhejiang and per-app handlers in turn before a generic
 * signed POST. No state is kept between the two calls, so the response side works out its branch
 * again from the same URL. The inner Zhejiang helper signs its own request envelope and verifies
 * the signature on the reply.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.biz.Exception.ThirdpatyException;
import cn.com.talrevex.biz.credits.unionpay.UnionPayManager;
import cn.com.talrevex.biz.credits.unionpay.UnionPayRequest;
import cn.com.talrevex.constant.GdUnionBankConstants;
import cn.com.talrevex.constant.GuiYangUnionBankConstants;
import cn.com.talrevex.constant.UnionJiDianConstant;
import cn.com.talrevex.constant.UnionMemberConstant;
import cn.com.talrevex.constant.UnionPayConstants;
import cn.com.talrevex.constant.UnionRedConstant;
import cn.com.talrevex.constant.ZCUnionBankConstants;
import cn.com.talrevex.constant.ZJUnionBankConstants;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.enums.union.UnionGoodsUserSendType;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.DES3Tool;
import cn.com.talrevex.tool.UnionPayBankUtil;
import cn.com.talrevex.tool.ZjUnionBankUtil;
import cn.com.talrevex.vo.union.UnionJiDianConfig;
import cn.com.talrevex.vo.union.UnionMemberConfig;
import cn.com.talrevex.vo.union.UnionRedConfig;
import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description 银联商品相关方法
 */
@Service
public class UnionPayApi {

	private static final Logger LOGGER = LoggerFactory.getLogger(UnionPayApi.class);

	@Autowired
	private UnionPayConstants unionPayConstants;
	@Autowired
	private ZJUnionBankConstants zjUnionBankConstants;
	@Autowired
	private GdUnionBankConstants gdUnionBankConstants;
	@Autowired
	private ZCUnionBankConstants zcUnionBankConstants;
	@Autowired
	private UnionPayManager unionPayManager;
	@Autowired
	private GuiYangUnionBankConstants guiYangUnionBankConstants;
	@Autowired
	private UnionJiDianApi unionJiDianApi;
	@Autowired
	private UnionJiDianConstant unionJiDianConstant;
	@Autowired
	private UnionRedConstant unionRedConstant;
	@Autowired
	private UnionMemberConstant unionMemberConstant;
	@Autowired
	private UnionRedApi unionRedApi;
	@Autowired
	private UnionCouponApi unionCouponApi;
	@Autowired
	private UnionLotteryApi unionLotteryApi;
	@Autowired
	private UnionMemberApi unionMemberApi;


	/**
	 * True only when a UnionPay app config exists for the app id, looked up by its decimal string
	 * form.
	 */
	public boolean isUnionPayApp(Long appId) {
		return unionPayConstants.getAppConfig(String.valueOf(appId)) != null;
	}

	/**
	 * 用户侧调用发放虚拟商品接口
	 */
	public HttpRequestBase getVirtualRequest(SupplierRequest request) {
		String url = request.getHttpUrl();
		// The app id must be numeric text; otherwise Long.valueOf throws before any routing
		// happens.
		Long appId = Long.valueOf(request.getAppId());
		// If the URL has no '?', indexOf returns -1 and the whole URL is parsed as the query
		// string.
		String authParams = url.substring(url.indexOf('?') + 1);
		Map<String, String> authParamMap = AssembleTool.getUrlParams(authParams);
		String goodsNum = authParamMap.get("params");

		LOGGER.info("银联url:{}, goodNum:{}", url, goodsNum);
		// A missing goods code, or one with none of the known prefixes, is not customised: the
		// original URL is simply fetched with GET.
		if (StringUtils.isBlank(goodsNum) || !checkGoodsPrefix(goodsNum)) {
			return new HttpGet(url);
		}

		// Each prefix branch returns only when its config lookup succeeds; a prefix match without
		// config falls through to the later checks.
		if (goodsNum.startsWith(unionRedConstant.getVirtualPre())) {
			UnionRedConfig unionRedConfig = unionRedApi.getUnionRedConfig(goodsNum, String.valueOf(appId));
			if (unionRedConfig != null) {
				return unionRedApi.buildUnionRedRequest(authParamMap, request, unionRedConfig);
			}
		}

		if (unionCouponApi.boolUnionNewCouponVirtual(goodsNum)) {
			return unionCouponApi.buildCouponSendRequest(goodsNum, authParamMap, request);
		}
		if (unionLotteryApi.boolUnionLotteryVirtual(goodsNum)) {
			return unionLotteryApi.buildLotterySendRequest(goodsNum, authParamMap, request);
		}

		if (goodsNum.startsWith(unionMemberConstant.getVirtualPre())) {
			UnionMemberConfig unionMemberGoodsConfig = unionMemberApi.getUnionMemberGoodsConfig(goodsNum, String.valueOf(appId));
			if (unionMemberGoodsConfig != null) {
				return unionMemberApi.buildUnionMemberRequest(authParamMap, request, unionMemberGoodsConfig);
			}
		}

		if (goodsNum.startsWith(unionJiDianConstant.getVirtualPre())) {
			UnionJiDianConfig unionJiDianConfig = unionJiDianApi.getUnionJiDianGoodsConfig(goodsNum, String.valueOf(appId));
			if (unionJiDianConfig != null) {
				return unionJiDianApi.buildUnionJiDianRequest(authParamMap, request, unionJiDianConfig);
			}
		}

		//银联浙江
		if (goodsNum.startsWith(zjUnionBankConstants.getVirtualCreditsPre())) {
			ZjUnionBankHelper zjUnionBankHelper = new ZjUnionBankHelper();
			return zjUnionBankHelper.getVirtualRequest(request);
		}
		// The per-app request object may return null to decline a goods code, which leads to the
		// generic fallback below.
		UnionPayRequest unionPayRequest = unionPayManager.getRequest(appId);
		if (unionPayRequest != null) {
			HttpRequestBase virtualRequest = unionPayRequest.getVirtualRequest(request, goodsNum);
			if (virtualRequest != null) {
				return virtualRequest;
			}
		}

		// Generic fallback: a signed JSON POST to the shared virtual-goods URL.
		Map<String, String> requestParams = buildVirtualRequestParams(authParamMap, request.getParams(), appId);
		LOGGER.info("银联虚拟商品请求参数:{}", JSON.toJSONString(requestParams));

		HttpPost post = new HttpPost(unionPayConstants.getVirtualUrl());
		post.setEntity(new StringEntity(JSON.toJSONString(requestParams), ContentType.APPLICATION_JSON));
		return post;
	}

	/**
	 * 组织参数请求银联虚拟商品接口
	 */
	private Map<String, String> buildVirtualRequestParams(Map<String, String> authParamMap, Map<String, String> params, Long appId) {
		Map<String, String> requestParams = new HashMap<>();
		// Without devAppId, the appId comes from this app's UnionPay config and the user is
		// identified by openId. With devAppId, that value is sent as appId and the user is
		// identified by mobile.
		if (StringUtils.isBlank(params.get("devAppId"))) {
			requestParams.put("appId", unionPayConstants.getAppConfig(String.valueOf(appId)).getAppId());
		} else {
			requestParams.put("appId", params.get("devAppId"));
		}
		// The supplier's orderNum is sent as the transaction sequence id, and the response parser
		// later reports transSeqId back as supplierBizId.
		requestParams.put("transSeqId", authParamMap.get("orderNum"));
		requestParams.put("transTs", DateUtil.format(new Date(), "yyyyMMdd"));
		// 商品编码按下划线分为三段时取第二段作为券id，否则去掉前缀后作为券id
		String[] bizParams = authParamMap.get("params").split("_");
		if (bizParams.length == 3) {
			requestParams.put("couponId", bizParams[1]);
		} else {
			requestParams.put("couponId", authParamMap.get("params").replaceAll(unionPayConstants.getPrefix(), ""));
		}
		if (StringUtils.isBlank(params.get("devAppId"))) {
			requestParams.put("openId", authParamMap.get("uid"));
		} else {
			requestParams.put("mobile", params.get("mobile"));
		}
		requestParams.put("acctEntityTp", "03");
		requestParams.put("couponNum", "1");
		requestParams.put("nonceStr", UnionPayBankUtil.createNonceStr());
		// The timestamp is in whole seconds, and the nonce is freshly generated for each request.
		requestParams.put("timestamp", Long.toString(System.currentTimeMillis() / 1000));
		// The signature is computed over the map as it stands at this point, so it covers every
		// field put above and not the encrypted mobile added below.
		requestParams.put("signature", UnionPayBankUtil.sign(requestParams, unionPayConstants.getPrivateKey()));
		// For devAppId requests, the plaintext mobile is replaced after signing by its
		// 3DES-encrypted form under that devAppId's symmetric key. If encryption fails, the
		// plaintext stays in the map and only a warning is logged.
		if (StringUtils.isNotBlank(params.get("devAppId"))) {
			try {
				LOGGER.info("appId:{},devAppId:{}", appId, params.get("devAppId"));
				requestParams.put("mobile", DES3Tool.getEncryptedValue(params.get("mobile"), unionPayConstants.getSymmetricKey(params.get("devAppId"))));
			} catch (Exception e) {
				LOGGER.warn("银联虚拟商品请求参数加密失败, mobile: =>{}", params.get("mobile"), e);
			}
		}
		return requestParams;
	}

	/**
	 * 解析虚拟商品发放接口的响应结果
	 */
	public String getVirtualResponse(SupplierRequest message, String body) {
		String url = message.getHttpUrl();
		String authParams = url.substring(url.indexOf('?') + 1);
		Map<String, String> authParamMap = AssembleTool.getUrlParams(authParams);
		String goodsNum = authParamMap.get("params");
		Long appId = Long.valueOf(message.getAppId());
		// The same prefix gate as the request side: unrecognised goods codes return the body
		// unchanged.
		if (StringUtils.isBlank(goodsNum) || !checkGoodsPrefix(goodsNum)) {
			return body;
		}
		if (unionCouponApi.boolUnionNewCouponVirtual(goodsNum)) {
			return unionCouponApi.buildUnionCouponResponse(message, body);
		}
		if (unionLotteryApi.boolUnionLotteryVirtual(goodsNum)) {
			return unionLotteryApi.buildUnionLotteryResponse(message, body);
		}
		if (goodsNum.startsWith(unionRedConstant.getVirtualPre())) {
			UnionRedConfig unionRedConfig = unionRedApi.getUnionRedConfig(goodsNum, String.valueOf(appId));
			if (unionRedConfig != null) {
				return unionRedApi.buildUnionRedResponse(message, body);
			}
		}

		if (goodsNum.startsWith(unionMemberConstant.getVirtualPre())) {
			UnionMemberConfig unionMemberGoodsConfig = unionMemberApi.getUnionMemberGoodsConfig(goodsNum, String.valueOf(appId));
			if (unionMemberGoodsConfig != null) {
				return unionMemberApi.buildUnionMemberResponse(message, body);
			}
		}

		if (goodsNum.startsWith(unionJiDianConstant.getVirtualPre())) {
			UnionJiDianConfig unionJiDianConfig = unionJiDianApi.getUnionJiDianGoodsConfig(goodsNum, String.valueOf(appId));
			if (unionJiDianConfig != null) {
				return unionJiDianApi.buildUnionJiDianResponse(message, body);
			}
		}

		//银联浙江
		if (goodsNum.startsWith(zjUnionBankConstants.getVirtualCreditsPre())) {
			ZjUnionBankHelper zjUnionBankHelper = new ZjUnionBankHelper();
			return zjUnionBankHelper.getVirtualResponse(message, body);
		}
		// A non-null answer from the per-app handler wins; null means the generic parsing below
		// applies.
		UnionPayRequest unionPayRequest = unionPayManager.getRequest(appId);
		if (unionPayRequest != null) {
			String virtualResponse = unionPayRequest.getVirtualResponse(message, body, goodsNum);
			if (virtualResponse != null) {
				return virtualResponse;
			}
		}
		Map<String, String> map = new HashMap<>();
		// An empty reply is treated as an error and thrown rather than reported as a failed
		// status.
		if (StringUtils.isBlank(body)) {
			throw new ThirdpatyException("云闪付，虚拟商品定制，返回结果为空");
		}
		// Only the first 500 characters of a long body are logged.
		LOGGER.info("云闪付定制返回结果为:{}", body.length() > 500 ? body.substring(0, 500) : body);
		try {
			JSONObject jsonObject = JSON.parseObject(body);
			// Only resp "00" counts as success; any other value, including a missing one, gives
			// "fail".
			map.put("status", Objects.equals("00", jsonObject.getString("resp")) ? "success" : "fail");
			// HTML entities in the channel's message are unescaped before being passed on.
			map.put("errorMessage", StringEscapeUtils.unescapeHtml4(jsonObject.getString("msg")));
			map.put("supplierBizId", jsonObject.getString("transSeqId"));
		} catch (Exception e) {
			LOGGER.error("云闪付，虚拟商品定制，结果解析错误:{}", body, e);
			map.put("status", "fail");
			map.put("errorMessage", "虚拟商品充值接口响应解析错误");
		}
		return JSON.toJSONString(map);
	}

	/**
	 * True when the goods code starts with any prefix from the freshly built list, so this gate
	 * decides whether any custom handling happens at all.
	 */
	private boolean checkGoodsPrefix(String goods) {
		return getPrefixList().stream()
				.anyMatch(goods::startsWith);
	}

	/**
	 * The list is rebuilt on every call from the enum values plus each configured channel prefix,
	 * so changes to the injected constants take effect without caching.
	 */
	private List<String> getPrefixList() {
		List<String> prefix = new ArrayList<>();
		for (UnionGoodsUserSendType value : UnionGoodsUserSendType.values()) {
			prefix.add(value.getGoodsPrefix());
		}
		prefix.add(unionPayConstants.getPrefix());
		prefix.add(zjUnionBankConstants.getVirtualCreditsPre());
		prefix.add(gdUnionBankConstants.getVirtualCreditsPre());
		prefix.add(zcUnionBankConstants.getVirtualCreditsPre());
		prefix.add(guiYangUnionBankConstants.getVirtualCreditsPre());
		prefix.add(unionJiDianConstant.getVirtualPre());
		prefix.add(unionMemberConstant.getVirtualPre());
		prefix.add(unionRedConstant.getVirtualPre());
		return prefix;
	}

	/**
	 * A non-static inner class, so it reads the outer instance's Zhejiang constants and shares its
	 * logger.
	 */
	class ZjUnionBankHelper {

		/**
		 * 浙江银联虚拟商品通过接口发放，在这里组装请求
		 */
		public HttpRequestBase getVirtualRequest(SupplierRequest request) {
			LOGGER.info("浙江银联虚拟商品请求, request={}", JSON.toJSONString(request));
			String url = request.getHttpUrl();
			Map<String, String> params = request.getParams();
			String paramsStr = url.substring(url.indexOf('?') + 1);
			Map<String, String> authParams = AssembleTool.getUrlParams(paramsStr);
			String goodsNum = authParams.get("params");
			// A mobile number is required because it is the only user identity sent to the
			// Zhejiang channel.
			if (params == null || params.get("mobile") == null) {
				LOGGER.warn("浙江银联虚拟兑换接口参数错误 param:{}", JSON.toJSONString(params));
				throw new RuntimeException("浙江银联虚拟兑换接口参数错误");
			}
			if (StringUtils.isBlank(goodsNum) || !goodsNum.startsWith(zjUnionBankConstants.getVirtualCreditsPre())) {
				LOGGER.warn("浙江银联未定制虚拟兑换接口 param:{}", JSON.toJSONString(authParams));
				throw new RuntimeException("浙江银联未定制虚拟兑换接口");
			}
			// replace removes every literal occurrence of the prefix. The remainder must split
			// into exactly two parts, e.g. "T100_C200" gives coupon model "T100" and channel
			// "C200"; "T100" or "A_B_C" throws.
			goodsNum = goodsNum.replace(zjUnionBankConstants.getVirtualCreditsPre(), "");
			String[] goodsArray = goodsNum.split("_");
			if (goodsArray.length != 2) {
				LOGGER.warn("浙江银联商品配置错误 param:{}", JSON.toJSONString(authParams));
				throw new RuntimeException("浙江银联商品配置错误");
			}
			String mobile = params.get("mobile");
			// 券模板id
			String couponModelId = goodsArray[0];
			// 发放渠道id
			String issueChannelId = goodsArray[1];
			// 私密信息
			JSONObject object = new JSONObject();
			// The mobile number is wrapped in JSON and encrypted with the channel's public key. It
			// is sent only inside private_info, tagged with a fixed sysId.
			object.put("mobile_phone_num", mobile);
			JSONObject privateInfo = new JSONObject();
			privateInfo.put("sysId", "CXCP");
			// Any encryption failure aborts the request with a RuntimeException instead of sending
			// without private data.
			try {
				privateInfo.put("data", ZjUnionBankUtil.encerypt(object.toJSONString(), zjUnionBankConstants.getPublicKey()));
			} catch (Exception e) {
				LOGGER.warn("浙江银联商品创建加密错误 param:{}", JSON.toJSONString(authParams));
				throw new RuntimeException("浙江银联商品创建失败");
			}

			// 出账信息
			JSONObject transferData = new JSONObject();
			transferData.put("payType", 3);

			// 构建请求参数
			Map<String, Object> paramMap = new HashMap<>();
			// Our order id is sent as order_no. transfer_data and private_info are embedded as
			// JSON strings, not nested objects.
			paramMap.put("order_no", request.getOrderId());
			paramMap.put("coupon_model_id", couponModelId);
			paramMap.put("issue_channel_id", issueChannelId);
			paramMap.put("transfer_data", transferData.toJSONString());
			paramMap.put("is_pay", 1);
			paramMap.put("private_info", privateInfo.toJSONString());
			// The parameter map becomes bizContent inside the signed envelope, addressed to the
			// configured prop service API.
			return getHttpRequestBase(paramMap, zjUnionBankConstants.getPropSvcApi());
		}

		/**
		 * 获取虚拟商品发送的响应结果
		 */
		public String getVirtualResponse(SupplierRequest request, String body) {
			LOGGER.info("浙江银联虚拟商品响应结果response, body={}， {}", body, JSONObject.toJSONString(request));
			// verifySign returns either the inner respContent string or the literal "false", which
			// is why "false" is checked here.
			body = verifySign(body);
			if ("false".equals(body)) {
				throw new RuntimeException("浙江银联银行未定制虚拟兑换, 接口响应 解析异常");
			}
			JSONObject jsonObject = JSONObject.parseObject(body);
			JSONObject result = new JSONObject();
			result.put("status", "success");
			// Only an inner status of 1 counts as success; anything else gives a fixed failure
			// message.
			if (jsonObject.getInteger("status") != 1) {
				result.put("status", "fail");
				result.put("errorMessage", "虚拟商品发放失败");
			}
			return result.toString();
		}

		/**
		 * 响应结果验签
		 */
		private String verifySign(String body) {
			LOGGER.info("浙江银联虚拟商品验签, {}", body);
			JSONObject parse = JSONObject.parseObject(body);
			// Any respCd other than "0000" is reported as "false" without checking the signature.
			Object respCd = parse.get("respCd");
			if (!"0000".equals(respCd.toString())) {
				String respMsg = parse.get("respMsg").toString();
				LOGGER.info("浙江银联-响应结果异常 {}, {}", respCd, respMsg);
				return "false";
			}
			String sign = parse.get("sign").toString();
			try {
				// A blank signature, a failed verification, or an exception during verification
				// each yield "false". The check uses the whole parsed reply and the channel's
				// public key.
				if (StringUtils.isBlank(sign) || !ZjUnionBankUtil.verifySign(parse, sign, zjUnionBankConstants.getPublicKey())) {
					LOGGER.info("浙江银联-验签失败 {}", body);
					return "false";
				}
			} catch (Exception exception) {
				LOGGER.info("浙江银联-验签异常 {}，{}", body, exception.getMessage());
				return "false";
			}
			// On success, only the respContent field is passed on, as a string to be parsed again
			// by the caller.
			return parse.get("respContent").toString();
		}

		/**
		 * 返回请求参数HttpRequestBase
		 */
		private HttpRequestBase getHttpRequestBase(Map<String, Object> paramMap, String svcApi) {
			String url = zjUnionBankConstants.getUrl();

			// The envelope carries service id, API name, RSA2 sign type, version, a
			// second-precision local timestamp and the business parameters as a JSON string.
			JSONObject reqMsg = new JSONObject();
			reqMsg.put("svcId", zjUnionBankConstants.getSvcId());     //系统Id
			reqMsg.put("svcApi", svcApi);                   //接口标识
			reqMsg.put("signType", "RSA2");                   //签名协议
			reqMsg.put("version", "1.0.0");                   //接口版本
			reqMsg.put("timestamp", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));    //时间戳
			reqMsg.put("bizContent", JSON.toJSONString(paramMap));    //请求参数
			LOGGER.info("浙江银联调用服务：" + url + "   原请求报文：" + reqMsg.toJSONString());

			HttpPost httpPost = null;
			try {
				// The signature is computed over the envelope before "sign" is added, so the
				// signed content excludes the signature itself.
				reqMsg.put("sign", ZjUnionBankUtil.sign(reqMsg, zjUnionBankConstants.getPriKey()));
				httpPost = new HttpPost(url);
				ByteArrayEntity bae = new ByteArrayEntity(reqMsg.toJSONString().getBytes());
				httpPost.setEntity(bae);
				httpPost.addHeader("Content-Type", "application/json; charset=UTF-8");
			} catch (Exception e) {
				// If signing or building fails, the warning is logged and null is returned instead
				// of a request.
				LOGGER.warn("浙江银联 getHttpRequestBase", e);
			}
			return httpPost;
		}

	}


}
