package cn.com.talrevex.service;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.thirdparty.dto.kouweiwang.KwwOrderSyncDto;
import cn.com.talrevex.thirdparty.dto.kouweiwang.KwwRespBodyDto;

/**
 * Pushes orders and exchange results to the developer. The String overload sends an already
 * serialized payload and is not called from RemoteKwwOrderSyncServiceImpl.
 */
public interface KwwOrderSyncService {
    /**
     * 同步订单信息至开发者
     * @param appId 应用Id
     * @param kwwOrderSyncDto 同步订单信息
     * @throws BizException
     */
    KwwRespBodyDto sendOrderInfo2Developer(Long appId, KwwOrderSyncDto kwwOrderSyncDto) throws BizException;

    /**
     * 同步订单信息至开发者
     * @throws BizException
     */
    KwwRespBodyDto sendOrderInfo2Developer(Long appId, String syncOrder) throws BizException;

    /**
     * 通知开发商兑换结果
     * @param appId 应用Id
     * @param kwwOrderSyncDto 订单同步结果请求体响应信息
     * @throws BizException
     */
    KwwRespBodyDto notifyResult2Developer(Long appId, KwwOrderSyncDto kwwOrderSyncDto) throws BizException;
}
