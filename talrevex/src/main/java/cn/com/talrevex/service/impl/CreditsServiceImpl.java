/*
 * Forwards credit messages from the queue to each app's own HTTP endpoint and routes the results
 * back. subCredits turns a deduction message into an HTTP request, with headers chosen per app,
 * and sends it through the async client pool. Every outcome, including a refusal made before any
 * request, goes through finallyBlock, which publishes a SubCreditsResultMsgDto to the message's
 * callback topic and saves a credits log. addCredits and virtualExchange only map their DTOs and
 * hand them to their submitters. notifyDeveloper filters and normalises a notify record, then
 * either stores it and notifies now or re-sends it to the delay topic; delayMsgNotify does the
 * store and notify for a queue record.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.api.bo.addcredits.AddCreditsMsgDto;
import cn.com.talrevex.api.bo.subcredits.SubCreditsMsgDto;
import cn.com.talrevex.api.bo.subcredits.SubCreditsResultMsgDto;
import cn.com.talrevex.api.bo.virtual.VirtualMsgDto;
import cn.com.talrevex.api.enums.HttpRequestResultType;
import cn.com.talrevex.api.enums.subcredits.SubCreditsType;
import cn.com.talrevex.biz.credits.AbchinaApi;
import cn.com.talrevex.biz.credits.AddCreditsToDeveloper;
import cn.com.talrevex.biz.credits.JJYApi;
import cn.com.talrevex.biz.credits.JiuYangApi;
import cn.com.talrevex.biz.credits.ReconciliationBizService;
import cn.com.talrevex.biz.virtual.supplier.VirtualSupplier;
import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.constant.DelayNotifyConfig;
import cn.com.talrevex.constant.ErweihuoConfig;
import cn.com.talrevex.constant.NotRequestConfig;
import cn.com.talrevex.constant.SkipNotifyConfig;
import cn.com.talrevex.constant.kouweiwang.KwwConfig;
import cn.com.talrevex.domain.HttpMessageDO;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.mq.RocketMQMsgProducer;
import cn.com.talrevex.mq.RocketMQTopicConstant;
import cn.com.talrevex.notifycenter.dao.NotifyQueueDAO;
import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;
import cn.com.talrevex.notifycenter.service.NotifyService;
import cn.com.talrevex.order.center.api.dto.CreditsMessage;
import cn.com.talrevex.service.ConsumerCreditsLogService;
import cn.com.talrevex.service.CreditsService;
import cn.com.talrevex.service.CustomService;
import cn.com.talrevex.service.HttpAsyncClientPool;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.thirdparty.enums.CallbackChannelTypeEnum;
import cn.com.talrevex.thirdparty.enums.DelayMsgConfigNameEnum;
import cn.com.talrevex.thirdparty.enums.NotifyTypeEnum;
import cn.com.talrevex.thirdparty.mq.msg.NotifyDeveloperMsg;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.CatLogTool;
import cn.com.talrevex.tool.HttpRequestLog;
import cn.com.talrevex.tool.JsonTool;
import cn.com.talrevex.wolf.utils.BeanUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import javax.annotation.Resource;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CreditsServiceImpl implements CreditsService {

	private static final Logger LOG = LoggerFactory.getLogger(CreditsServiceImpl.class);

	@Autowired
	private ConsumerCreditsLogService consumerCreditsLogService;
	@Autowired
	private HttpAsyncClientPool httpAsyncClientPool;
	@Autowired
	private CustomService customService;
	@Autowired
	private RocketMQMsgProducer rocketMQMsgProducer;
	@Autowired
	private NotifyQueueDAO notifyQueueDAO;
	@Autowired
	private NotifyService notifyService;
	@Autowired
	private JJYApi jjyApi;
	@Autowired
	private ErweihuoConfig erweihuoConfig;
	@Autowired
	private AbchinaApi abchinaApi;
	/**
	 * Named executor used only by saveCreditsLog, so that writing the credits log does not block
	 * the HTTP callback thread.
	 */
	@Resource(name = "httpCallbackExecutorService")
	private ExecutorService httpCallbackExecutorService;
	@Autowired
	private AddCreditsToDeveloper addCreditsToDeveloper;
	@Autowired
	private VirtualSupplier virtualSupplier;
	@Autowired
	private JiuYangApi jiuYangApi;
	@Autowired
	private ReconciliationBizService reconciliationBizService;
	@Autowired
	private SkipNotifyConfig skipNotifyConfig;
	@Autowired
	private DelayNotifyConfig delayNotifyConfig;
	@Autowired
	private RocketMQTopicConstant rocketMQTopicConstant;
	@Autowired
    private NotRequestConfig notRequestConfig;
	/**
	 * Apps in this config's set get no fallback request and no callback when the custom service
	 * builds no request.
	 */
	@Resource
	private KwwConfig kwwConfig;

	/**
	 * Once the message is loaded and saved, a request is always either sent or answered with a
	 * synthetic failure, unless the app is in kwwConfig's set. A BizException from loading or
	 * saving ends the flow with only an info log; other exceptions propagate to the caller.
	 */
	@Override
	public void subCredits(SubCreditsMsgDto subCreditsMsg) {
		CatLogTool.printCat("sub-credits-submit-count-mq");
		if (subCreditsMsg == null) {
			return;
		}
		SubCreditsMsgWrapper subCreditsMsgWrapper = new SubCreditsMsgWrapper(subCreditsMsg);
		SubCreditsMsgWrapper request;
		try {
			// Loading the request and saving it to the reconciliation table sit in one try, so a
			// failed save also stops the request from being sent.
			request = customService.getRequestCredits(subCreditsMsgWrapper);
			reconciliationBizService.saveMqSubCreditsMsg(request);
		}catch (BizException e){
			LOG.info("扣积分流程中断 aid={}, cid={}, rid={}, rType={}",subCreditsMsg.getAppId(),
					subCreditsMsg.getConsumerId(),subCreditsMsg.getRelationId(),
					subCreditsMsg.getRelationType());
			return;
		}
		// A non-null request means the custom service fully built an app-specific request; null
		// means the generic GET/POST fallback below applies.
		HttpRequestBase http = customService.getMqSubCreditsHttpRequest(request);
		if (http == null) {
			Long appId = request.getSubCreditsMsg().getAppId();
			if (kwwConfig.getAppIdSet().contains(request.getSubCreditsMsg().getAppId())) {
				return;
			} else if (notRequestConfig.verifyAppId(appId)){
				LOG.warn("扣积分请求发起前异常，appId:{},params:{}",appId,JSON.toJSONString(subCreditsMsg));
				SubCreditsResultMsgDto resp = new SubCreditsResultMsgDto();
				resp.setResultType(HttpRequestResultType.FAILED);
				JSONObject result = new JSONObject();
				result.put("status", "fail");
				result.put("errorMessage", notRequestConfig.getErrorMessage());
				resp.setErrorMessage(notRequestConfig.getErrorMessage());
				resp.setResponse(JSON.toJSONString(result));
				finallyBlock(request, resp,request.getSubCreditsMsg().getCallbackTopic(), request.getSubCreditsMsg().getCallbackTag(), request.getSubCreditsMsg().getCallbackTag(), "", HttpRequestLog.subBody(JSON.toJSONString(resp)));
				return;
			}
			// httpType 2 selects a request built by AssembleTool from the auth params; any other
			// value sends a plain GET to httpUrl.
			if (2 == request.getSubCreditsMsg().getHttpType()) {
				Map<String, String> authParams = request.getSubCreditsMsg().getAuthParams();
				// appSecret is removed from the map returned by getAuthParams before the request
				// is built, so it is neither sent in the request nor written to the URL log below.
				if(MapUtils.isNotEmpty(authParams)){
					authParams.remove("appSecret");
				}
				http = AssembleTool.assembleRequest(request.getHttpUrl(), request.getSubCreditsMsg().getAuthParams());
				HttpRequestLog.logUrl("[action subCredits request][bizId "+request.getSubCreditsMsg().getRelationId()+"] [type "+request.getSubCreditsMsg().getRelationType()+"] [post url "+request.getHttpUrl()+"][authParams "+request.getSubCreditsMsg().getAuthParams()+"][consumerId "+request.getSubCreditsMsg().getConsumerId()+"]");
			} else {
				http = new HttpGet(request.getHttpUrl());
				HttpRequestLog.logUrl("[action subCredits request][bizId "+request.getSubCreditsMsg().getRelationId()+"] [type "+request.getSubCreditsMsg().getRelationType()+"] [get url "+request.getHttpUrl()+"][consumerId "+request.getSubCreditsMsg().getConsumerId()+"]");
			}
		} else {
			HttpRequestLog.logUrl("[action subCredits request][bizId "+request.getSubCreditsMsg().getRelationId()+"] [type "+request.getSubCreditsMsg().getRelationType()+"] [url "+request.getHttpUrl()+"][authParams "+request.getSubCreditsMsg().getAuthParams()+"][consumerId "+request.getSubCreditsMsg().getConsumerId()+"]");
		}
		// Headers are set on both built and fallback requests, and always before submission,
		// because the request cannot be changed once the pool has it.
		setHttpHeader(request.getSubCreditsMsg(), http,request);
		httpAsyncClient(request, http);
	}

	/**
	 * The params map must be non-null, because a callback-channel entry is written into it before
	 * it is copied. The result is a HttpMessageDO with attempt number 0; it holds the message as
	 * JSON, with a GET URL that carries the auth params.
	 */
	@Override
	public void addCredits(AddCreditsMsgDto addCreditsMsgDto) {
		if (null == addCreditsMsgDto) {
			return;
		}
		Map<String, String> paramsMap = addCreditsMsgDto.getAuthParams();
		addCreditsMsgDto.getParams().put("callbackMessageType", CallbackChannelTypeEnum.ROCKETMQ.getType());

		CreditsMessageDto creditsMessageDto = new CreditsMessageDto();
		creditsMessageDto.setAppId(String.valueOf(addCreditsMsgDto.getAppId()));
		creditsMessageDto.setRelationId(addCreditsMsgDto.getRelationId());
		// The timestamp is the time of forwarding, not a time taken from the incoming message.
		creditsMessageDto.setTimestamp(System.currentTimeMillis());
		creditsMessageDto.setConsumerId(String.valueOf(addCreditsMsgDto.getConsumerId()));
		creditsMessageDto.setRelationType(addCreditsMsgDto.getRelationType());
		creditsMessageDto.setParams(addCreditsMsgDto.getParams());
		creditsMessageDto.setHttpUrl(AssembleTool.assembleUrl(addCreditsMsgDto.getHttpUrl(), paramsMap));
		creditsMessageDto.setHttpType("get");
		creditsMessageDto.setAuthParams(paramsMap);
		creditsMessageDto.setCallbackTopic(addCreditsMsgDto.getCallbackTopic());
		creditsMessageDto.setCallbackTag(addCreditsMsgDto.getCallbackTag());
		creditsMessageDto.setCallbackKey(addCreditsMsgDto.getCallbackKey());
		creditsMessageDto.setBizId(addCreditsMsgDto.getRelationId());
		creditsMessageDto.setAddCreditsParams(addCreditsMsgDto.getAddCreditsParams());

		HttpMessageDO httpMessageDO = new HttpMessageDO();
		httpMessageDO.setAppId(addCreditsMsgDto.getAppId());
		httpMessageDO.setBizType("addCredits");
		httpMessageDO.setBizParams(JsonTool.objectToJson(creditsMessageDto));
		httpMessageDO.setNumber(0);
		addCreditsToDeveloper.submit(httpMessageDO);
	}

	/**
	 * The auth map comes from toRequestMap with the app secret, and that map is also used to build
	 * the URL. The order id fills both orderId and supplierOrderId, and the callback topic, tag
	 * and key go to asyncSubmit with the request.
	 */
	@Override
	public void virtualExchange(VirtualMsgDto virtualMsgDto) {
		if (virtualMsgDto == null) {
			return;
		}
		Map<String, String> paramsMap = virtualMsgDto.getVirtualParams().toRequestMap(virtualMsgDto.getAppSecret());
		SupplierRequest supplierRequest = new SupplierRequest();
		supplierRequest.setAppId(String.valueOf(virtualMsgDto.getAppId()));
		supplierRequest.setAuthParams(paramsMap);
		supplierRequest.setConsumerId(String.valueOf(virtualMsgDto.getConsumerId()));
		supplierRequest.setParams(virtualMsgDto.getParams());
		supplierRequest.setOrderId(virtualMsgDto.getOrderId());
		supplierRequest.setSupplierOrderId(virtualMsgDto.getOrderId());
		supplierRequest.setHttpUrl(AssembleTool.assembleUrl(virtualMsgDto.getHttpUrl(), paramsMap));
		supplierRequest.setSupplierName(virtualMsgDto.getSupplierName());
		virtualSupplier.asyncSubmit(supplierRequest, virtualMsgDto.getCallbackTopic(), virtualMsgDto.getCallbackTag(),
				virtualMsgDto.getCallbackKey());
	}

	/**
	 * The pool key is the app id as a string. Each of the three callbacks builds its own result
	 * and ends in finallyBlock, so the callback message is sent even when the response cannot be
	 * read or parsed.
	 */
	private void httpAsyncClient(SubCreditsMsgWrapper request, HttpRequestBase http) {
		httpAsyncClientPool.submit(String.valueOf(request.getSubCreditsMsg().getAppId()), http, new FutureCallback<HttpResponse>() {
			// Only completed assigns this field, so the failed and cancelled paths log an empty
			// body.
			String body = "";
			@Override
			public void completed(HttpResponse response) {
				CatLogTool.printCat("sub-credits-success-count-mq");
				SubCreditsResultMsgDto resp = new SubCreditsResultMsgDto();
				try {
					resp.setResultType(HttpRequestResultType.COMPLETED);
					Header header = response.getEntity().getContentEncoding();
					String result;
					// Responses are decompressed when their Content-Encoding header contains gzip;
					// one header branch asks for gzip through Accept-Encoding.
					if (header != null && header.toString().contains("gzip")) {
						result = EntityUtils.toString(new GzipDecompressingEntity(response.getEntity()));
					} else {
						result = EntityUtils.toString(response.getEntity());
					}
					String relationType = null;
					SubCreditsType subCreditsType = request.getSubCreditsMsg().getRelationType();
					if (subCreditsType != null) {
						relationType = subCreditsType.getMsg();
					}
					// The raw response first passes the app-specific parser, then updates the
					// reconciliation row, and only then is it parsed into code, credits and bizId.
					body = customService.getResponseCredits(request.getSubCreditsMsg().getAppId(), result, Boolean.FALSE, request.getSubCreditsMsg().getAuthParams());//自定义解析
					reconciliationBizService.updateCreditsRsp(request, body,Boolean.FALSE);//更新扣积分对账表
					parseResponseBody(resp, HttpRequestLog.subBody(body), request.getSubCreditsMsg().getAppId(), request.getSubCreditsMsg().getRelationId(), request.getSubCreditsMsg().getRelationType());
				} catch (Exception e) {
					LOG.error("toDeveloper completed", e);
				}finally {
					finallyBlock(request, resp,
							request.getSubCreditsMsg().getCallbackTopic(),
							request.getSubCreditsMsg().getCallbackTag(),
							request.getSubCreditsMsg().getCallbackTag(),
							Integer.toString(response.getStatusLine().getStatusCode()),
							HttpRequestLog.subBody(body));
				}
			}

			@Override
			public void failed(Exception ex) {
				CatLogTool.printCat("sub-credits-fail-count-mq");
				LOG.error("subCreditsToDeveloper failed bizId:" + request.getSubCreditsMsg().getRelationId() + " bizType:" + request.getSubCreditsMsg().getRelationType(), ex);
				SubCreditsResultMsgDto resp = new SubCreditsResultMsgDto();
				try {
					resp.setResultType(HttpRequestResultType.FAILED);
					// The exception message becomes the response text sent back to the callback
					// topic.
					resp.setResponse(ex.getMessage());
				} catch (Exception e) {
					LOG.error("toDeveloper failed", e);
				}finally {
					finallyBlock(request, resp,
							request.getSubCreditsMsg().getCallbackTopic(),
							request.getSubCreditsMsg().getCallbackTag(),
							request.getSubCreditsMsg().getCallbackTag(),
							"",HttpRequestLog.subBody(body));
				}
			}

			@Override
			public void cancelled() {
				LOG.error("subCreditsToDeveloper cancelled bizId:" + request.getSubCreditsMsg().getRelationId() + " bizType:" + request.getSubCreditsMsg().getRelationType());
				SubCreditsResultMsgDto resp = new SubCreditsResultMsgDto();
				try {
					resp.setResultType(HttpRequestResultType.CANCELLED);
					resp.setResponse("http cancelled");
				} catch (Exception e) {
					LOG.error("toDeveloper cancelled", e);
				}finally {
					finallyBlock(request, resp,
							request.getSubCreditsMsg().getCallbackTopic(),
							request.getSubCreditsMsg().getCallbackTag(),
							request.getSubCreditsMsg().getCallbackTag(),
							"",HttpRequestLog.subBody(body));
				}
			}
		});
	}

	/**
	 * The message is dropped when skipNotifyConfig says so for its app and result, or when its app
	 * is in erweihuoConfig. Any exception is only logged, so the message is never retried here.
	 */
	@Override
	public void notifyDeveloper(NotifyDeveloperMsg notifyDeveloperMsg) {
		try {
			if (skipNotifyConfig.hasNotNotify(notifyDeveloperMsg.getAppId(), notifyDeveloperMsg.getResult())) {
				LOG.info("the app skip notify, appId={}", notifyDeveloperMsg.getAppId());
				return;
			}
			if (erweihuoConfig.getAppIds().contains(notifyDeveloperMsg.getAppId())) {
				return;
			}

			// Missing times default to 0 and a missing notify type defaults to NOTIFY_RESULT; a
			// type code that NotifyTypeEnum does not know drops the message with a warning.
			NotifyQueueDO queue = (NotifyQueueDO) BeanUtils.copy(notifyDeveloperMsg, NotifyQueueDO.class);

			if (queue.getTimes() == null) {
				queue.setTimes(0);
			}
			if (queue.getNotifyType() == null) {
				queue.setNotifyType(NotifyTypeEnum.NOTIFY_RESULT.getCode());
			}
			if (NotifyTypeEnum.getByCode(queue.getNotifyType()) == null) {
				LOG.warn("通知类型不存在;queue:" + JSON.toJSONString(queue));
				return;
			}

			//limit error4developer
			String errorMsg = queue.getError4developer();
			// The developer error text is cut to 600 characters, so a 750-character message keeps
			// its first 600.
			if (StringUtils.isNotBlank(errorMsg) && errorMsg.length() > 600) {
				queue.setError4developer(errorMsg.substring(0, 600));
			}

			// Apps set for delay are not inserted here. The record is sent as JSON to the delay
			// topic with a delay level added, 0 when getDelayLevels returns null, and stored and
			// notified only when it comes back.
			if (delayNotifyConfig.ifNeedDelay(queue.getAppId())){
				LOG.info("[示例客户] creditsService mq延时发送");
				JSONObject json = (JSONObject) JSONObject.toJSON(queue);
				Integer delayLevel = Optional.ofNullable(DelayNotifyConfig.getDelayLevels(queue.getAppId())).orElse(0);
				json.put(DelayMsgConfigNameEnum.DELAY_LEVEL.getName(),delayLevel);
				rocketMQMsgProducer.sendMsg(rocketMQTopicConstant.getDelayMsg(), "mq", "", json.toJSONString(), false, null);
				return;
			}
			// The insert comes before notify, so the record is already in the queue table when the
			// notify call is made.
			notifyQueueDAO.insert(queue);
			notifyService.notify(queue, "remote call");
		} catch (Exception e) {
			LOG.error("notify error NotifyDeveloperMsg = " + JSON.toJSONString(notifyDeveloperMsg), e);
		}
	}

	@Override
	public void delayMsgNotify(NotifyQueueDO queue) {
		try {
			notifyQueueDAO.insert(queue);
			notifyService.notify(queue, "delay msg");
		} catch (Exception e) {
			LOG.warn("delay msg error NotifyDeveloperMsg = " + JSON.toJSONString(queue), e);
		}
	}

	/**
	 * Headers depend on which customService or API check matches the app id first, tested in this
	 * order; an app that matches none gets no extra headers. The first branch sets the time and
	 * accesstoken headers only when the time param is non-empty.
	 */
	private void setHttpHeader(SubCreditsMsgDto request, HttpRequestBase http, SubCreditsMsgWrapper subMsg) {
		Long appId = request.getAppId();
		if (customService.isMobike(appId)) {
			String time = request.getParams().get("time");
			if (StringUtils.isNotEmpty(time)) {
				http.setHeader(new BasicHeader("time", time));
				http.setHeader(new BasicHeader("accesstoken", request.getParams().get("accesstoken")));
			}
		} else if (customService.isCainiao(appId)) {
			http.setHeader("Accept", "text/xml,text/javascript");
			http.setHeader("User-Agent", "top-sdk-java");
			http.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
			http.setHeader("Accept-Encoding", "gzip");
		}else if (customService.isHaiDiLao(appId)){
			// This branch works from a CreditsMessage built from the request's actual method, URL
			// and auth params, so it must run after the request is chosen.
			CreditsMessage cmg = new CreditsMessage();
			cmg.setHttpType(http.getMethod());
			cmg.setHttpUrl(subMsg.getHttpUrl());
			cmg.setAuthParams(subMsg.getSubCreditsMsg().getAuthParams());
			customService.setHaidilaoSubAndAddHttpHeader(cmg,http);
		}else if(customService.isRenrenTv(appId)){
			customService.setRenrenTvSubOrAddHttpHeader(request.getAuthParams(),http);
		}else if(jjyApi.isJJY(appId)){
			jjyApi.setJJYHttpHead(request.getAuthParams(), http);
		}else if(jiuYangApi.isJiuYangAppid(appId)){
			jiuYangApi.setJiuYangHttpHead(http,String.valueOf(appId));
		}
	}

	/**
	 * Fills the result with the relation, app, consumer, params and URL fields from the request,
	 * then publishes it as JSON. Because the MQ send comes first, a send failure also skips the
	 * credits log and addAbchinaCredits. The response log line is written whether or not any step
	 * throws.
	 */
	private void finallyBlock(SubCreditsMsgWrapper req, SubCreditsResultMsgDto resp, String msgTopic,
			String msgTag, String msgKey, String code, String callbackBody) {
		String body = null;
		try {
			resp.setRelationId(req.getSubCreditsMsg().getRelationId());
			resp.setRelationType(req.getSubCreditsMsg().getRelationType());
			resp.setParams(req.getSubCreditsMsg().getParams());
			resp.setAppId(req.getSubCreditsMsg().getAppId());
			resp.setConsumerId(req.getSubCreditsMsg().getConsumerId());
			resp.setHttpUrl(req.getHttpUrl());
			body = JsonTool.objectToJson(resp);
			rocketMQMsgProducer.sendMsg(msgTopic, msgTag, msgKey, body, false, null);
			saveCreditsLog(req, resp);
			addAbchinaCredits(req, resp);
		} catch (Exception e) {
			LOG.error("credits callback: bizId:" + req.getSubCreditsMsg().getRelationId() + " bizType:" + req.getSubCreditsMsg().getRelationType(), e);
		}finally {
			HttpRequestLog.logUrl("[action subCredits] [tag response] [code "+code+"] [bizId "+req.getSubCreditsMsg().getRelationId()+"] [type "+req.getSubCreditsMsg().getRelationType()+"] [callback "+resp.getResultType()+"] [body "+callbackBody+"]");
		}
	}

	/**
	 * Errors from this hook are logged at info level and never affect the callback already sent.
	 */
	private void addAbchinaCredits(SubCreditsMsgWrapper request, SubCreditsResultMsgDto response) {
		try {
			abchinaApi.addCreditsNum(request, response);
		} catch (Exception e) {
			LOG.info("abchina addCreditsNum error", e);
		}
	}

	/**
	 * Sets code 1 when the flattened status is "ok" (any case), 2 when the body is not JSON or
	 * parses to null, and 3 for any other status. Code 3 also gets the errorMessage and the body.
	 */
	private void parseResponseBody(SubCreditsResultMsgDto subCreditsResultMsg, String body, Long appId, String relationId, SubCreditsType type) {
		JSONObject jsonObject = null;
		try {
			jsonObject = JSONObject.parseObject(body);
		} catch (Exception e) {
			// The body is cut to 100 characters before it is logged and stored as the response.
			// One app id is logged at info level instead of warn.
			if(body != null && body.length() >100){
				body = body.substring(0,100);
			}
			if("46112".equals(appId+"")) {
				LOG.info("parse subCredits json fail, appId={}, bizId={}, type={}, body={}", appId, relationId, type, body);
			}else{
				LOG.warn("parse subCredits json fail, appId={}, bizId={}, type={}, body={}", appId, relationId, type, body);
			}
			subCreditsResultMsg.setCode(2);
			subCreditsResultMsg.setResponse(body);
			return;
		}
		if (jsonObject == null) {
			subCreditsResultMsg.setResponse(body);
			subCreditsResultMsg.setCode(2);
			return;
		}
		// extraInfo is read before flattening, because flattening would merge its keys into the
		// top level.
		JSONObject extraInfo = jsonObject.getJSONObject("extraInfo");
		jsonObject = getOneDegreeJson(jsonObject);
		if ("ok".equalsIgnoreCase(jsonObject.getString("status"))) {
			subCreditsResultMsg.setCode(1);
			Long credits = jsonObject.getLong("credits");
			// Negative or missing credits leave the result's credits unset.
			if (credits != null && credits >= 0) {
				subCreditsResultMsg.setCredits(credits);
			}
			String bizId = jsonObject.getString("bizId");
			subCreditsResultMsg.setBizId(bizId);
			if (extraInfo != null && !extraInfo.isEmpty()) {
				for (Map.Entry<String, Object> entry : extraInfo.entrySet()) {
					// Only string values of extraInfo are copied; numbers, booleans and nested
					// objects are dropped.
					if (entry.getValue() instanceof String) {
						subCreditsResultMsg.getExtraInfo().put(entry.getKey(), (String) entry.getValue());
					}
				}
			}
		} else {
			subCreditsResultMsg.setCode(3);
			subCreditsResultMsg.setErrorMessage(jsonObject.getString("errorMessage"));
			subCreditsResultMsg.setResponse(body);
		}
	}

	/**
	 * Lifts each nested object's entries one level up, beside the plain top-level entries. For
	 * example, {"data":{"status":"ok","credits":5},"bizId":"a"} becomes
	 * {"status":"ok","credits":5,"bizId":"a"}. When keys collide, the entry visited later wins,
	 * and objects nested two levels deep stay as objects.
	 */
	private JSONObject getOneDegreeJson(JSONObject o) {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, Object> entry : o.entrySet()) {
			if (entry.getValue() instanceof JSONObject) {
				JSONObject json2 = (JSONObject) entry.getValue();
				for (Map.Entry<String, Object> entry2 : json2.entrySet()) {
					json.put(entry2.getKey(), entry2.getValue());
				}
			} else {
				json.put(entry.getKey(), entry.getValue());
			}
		}
		return json;
	}

	/**
	 * Runs on httpCallbackExecutorService, so the caller returns before the save and never sees
	 * its errors.
	 */
	private void saveCreditsLog(final SubCreditsMsgWrapper request, final SubCreditsResultMsgDto response) {
		httpCallbackExecutorService.execute(() -> {
			try {
				// Only completed calls that parsed as success (code 1) are written to the consumer
				// credits log; failed, cancelled, refused and error results are skipped.
				if (HttpRequestResultType.COMPLETED.equals(response.getResultType()) && 1 == response.getCode()) {
					consumerCreditsLogService.save(request, response);
				}
			} catch (Exception e) {
				String errMsg = getErrMsg(e);
				LOG.info("积分记录保存失败, bizId={}, bizType={}, errMsg={}", request.getSubCreditsMsg().getRelationId(), request.getSubCreditsMsg().getRelationType(), errMsg);
			}
		});
	}

	/**
	 * Returns "" for a blank message and the first 200 characters of a longer one, so a
	 * 350-character message is cut to 200.
	 */
	private String getErrMsg(Exception e) {
		String causeMsg = "";
		if (StringUtils.isNotBlank(e.getMessage())) {
			if (e.getMessage().length() > 200) {
				causeMsg = e.getMessage().substring(0, 200);
			} else {
				causeMsg = e.getMessage();
			}
		}
		return causeMsg;
	}

}
