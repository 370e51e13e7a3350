/*
 * Declares per-app customization hooks for outgoing HTTP exchanges: boolean tests keyed on appId,
 * methods that take and return a message of the same type, builders that return a ready
 * HttpRequestBase for subtracting credits, adding credits, notifications and credit records, and
 * methods that turn raw response bodies into strings. Several hooks come in pairs for the plain
 * CreditsMessage path and the SubCreditsMsgWrapper path used for MQ. Several request hooks also
 * have a matching response hook.
 */
package cn.com.talrevex.service;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.credits.sdk.CreditNotifyParams;
import cn.com.talrevex.domain.AppDO;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;
import cn.com.talrevex.order.center.api.dto.CreditsMessage;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.thirdparty.dto.HttpRequestMessageDto;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * 定制化相关请求。
 */
public interface CustomService {
	boolean isMogujie(Long appId);

	boolean isRenrenTv(Long appId);
	
	boolean isPajk(Long appId);
	
	boolean isTaojinbi(Long appId);
	
	boolean isMobike(Long appId);

	boolean isFengJin(Long appId);

	boolean isSns(Long appId);
	
	boolean isIqiyi(Long appId);
	
	boolean isAlisports(Long appId);

	boolean isYouku(Long appId);

	boolean isTaopiaopiao(Long appId);

	boolean isWatsons(Long appId);
	
	boolean isYunJi(Long appId);
	
	boolean isBeingmate(Long appId);

	boolean isSuning(Long appId);

	boolean isHeBeiMobile(Long appId);

	/**
	 *获取请求信息
	 */
	CreditsMessage getRequestCredits(CreditsMessage creditsMessage) throws BizException;


	/**
	 * This overload serves the MQ wrapper.
	 */
	SubCreditsMsgWrapper getRequestCredits(SubCreditsMsgWrapper subCreditsMsgWrapper) throws BizException;

	/**
	  *获取应答信息
	  */
	String getResponseCredits(Long appId,String body, Boolean success, Map<String, String> responseHeaders);

	/**通知发送前参数转换**/
	HttpRequestBase getRequestNotify(String url,NotifyQueueDO message,String body,
									 AppDO app, CreditNotifyParams notifyParams);
	/**通知响应体转换(包括通知返回status,reason)**/
	String getResponseNotify(NotifyQueueDO message, String body);
	
	//转入是否需要  转入规则
	boolean isNotifyWithTransfer(Long appId);
	
	//虚拟转入使用
	public Map<String, String> toRequestMapWithTransfer(String url, CreditNotifyParams notifyParams, String orderNum, String body);

	/**获取转发信息**/
	SupplierRequest getVirturalRequest(SupplierRequest supplierRequest);
	/**获取响应数据**/
	String getVirturalResponse(SupplierRequest supplierRequest, String body, String url,String type,String param,HttpResponse resp);
	public boolean isCainiao(Long appId);

	public boolean isZHBApp(Long appId);

	HttpRequestBase getCrecordHttpRequest(HttpRequestMessageDto request,AppDO appDO);

    boolean isAliTrip(Long appId);

    public boolean isHaiDiLao(Long appId);

    boolean isWeibo(Long appId);
    
    public boolean isPayqb(Long appId);


	/**
	 * 请求加积分
	 * @param creditsMessageDto
	 * @throws BizException
	 */
	CreditsMessageDto  getRequestAddCredits(CreditsMessageDto creditsMessageDto) throws BizException;

	/**
	 * Returns nothing, so its effect reaches the caller only through the passed message and
	 * httpRequest objects; the header setters below follow the same in-place pattern.
	 */
	void setHaidilaoSubAndAddHttpHeader(CreditsMessage subCreditsMessage, HttpRequestBase httpRequest);

	void setRenrenTvSubOrAddHttpHeader(Map<String, String> requestHeaders, HttpRequestBase httpRequest);

    void setSnsAddHttpHeader(Map<String, String> requestHeaders, HttpRequestBase httpRequest);

    void setJiuJiuHttpHeader(Map<String, String> requestHeaders, HttpRequestBase httpRequest);

    void setBeingmateHttpHeader(HttpRequestBase httpRequest);

    /**
     * Unlike the void header setters, this takes a request and also returns one, so callers should
     * continue with the returned object, which need not be the instance passed in.
     */
    HttpRequestBase setHaidilaoVirtualHttpHeader(SupplierRequest supplierRequest, HttpRequestBase httpRequest);

    HttpRequestBase setRenrenVirtualHttpHeader(SupplierRequest supplierRequest);

    boolean isPostApp(Long appId);

    boolean isFunHeadlines(Long appId);

    boolean isCiticApp(Long appId);

    HttpRequestBase resetFunHeadlinesVirtualHttpType(SupplierRequest supplierRequest, HttpRequestBase httpRequest);

    boolean isJJY(Long appId);

    /**
     * Builds the same kind of request from a plain CreditsMessage, while the next method takes the
     * SubCreditsMsgWrapper, mirroring the two getRequestCredits overloads.
     */
    HttpRequestBase getSubCreditsHttpRequest(CreditsMessage creditsMessage);

    HttpRequestBase getMqSubCreditsHttpRequest(SubCreditsMsgWrapper subCreditsMsgWrapper);

    boolean isAbchinaApp(Long appId);

    boolean isBaidu(Long appId);

    boolean isHello(Long appId);

    /**
     * Builds the add-credits request from the same CreditsMessageDto type that
     * getRequestAddCredits takes and returns.
     */
    HttpRequestBase getAddCreditsHttpRequest(CreditsMessageDto creditsMessageDto);

    boolean isReceipt360(Long appId);

    boolean isJiuYangAppid(Long appId);

    void setJiuYangHttpHeader(Map<String, String> orderParam, HttpRequestBase httpRequest, Long requestAppId);

    /**
     * Response-side partner of getCrecordHttpRequest, turning the raw body for the given appId
     * into a string.
     */
    String getCrecordResponse(String body, Long appId);
}
