package cn.com.talrevex.biz.credits.strategy;

import cn.com.talrevex.domain.AppDO;
import cn.com.talrevex.domain.HttpMessageDO;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.thirdparty.dto.HttpRequestMessageDto;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * 定制开发者的接口策略：各请求按开发者的协议组装，响应按其协议解析
 */
public interface ApiStrategy {

    /**
     * 扣积分请求（MQ消息）
     */
    HttpRequestBase getMqSubCreditsHttpRequest(SubCreditsMsgWrapper message);

    /**
     * 加积分请求
     */
    HttpRequestBase getAddCreditsMessageRequest(CreditsMessageDto message);

    /**
     * 兑换结果通知请求
     */
    HttpRequestBase getRequestNotify(String notifyUrl, NotifyQueueDO record);

    /**
     * 订单状态推送请求
     */
    HttpRequestBase getOrderStatusPushHttp(HttpMessageDO db, HttpRequestMessageDto msg, AppDO app);

    /**
     * 虚拟商品兑换请求
     */
    HttpRequestBase getVirtualRequest(SupplierRequest request);

    /**
     * 虚拟商品兑换响应解析
     */
    String getVirtualResponse(SupplierRequest request, String body);
}
