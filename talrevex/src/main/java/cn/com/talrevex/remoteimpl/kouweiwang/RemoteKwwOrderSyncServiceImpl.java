/*
 * Exposes the order-sync calls of the remote service interface as a Spring REST controller and
 * forwards each one unchanged to the injected KwwOrderSyncService, returning its response body and
 * letting its BizException pass through. It adds no mapping, validation or error handling of its
 * own; it exposes only the DTO-based send and the result notification, not the String overload.
 */
package cn.com.talrevex.remoteimpl.kouweiwang;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.service.KwwOrderSyncService;
import cn.com.talrevex.thirdparty.api.kouweiwang.RemoteKwwOrderSyncService;
import cn.com.talrevex.thirdparty.dto.kouweiwang.KwwOrderSyncDto;
import cn.com.talrevex.thirdparty.dto.kouweiwang.KwwRespBodyDto;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.RestController;

@RestController
public class RemoteKwwOrderSyncServiceImpl implements RemoteKwwOrderSyncService {

    @Resource
    private KwwOrderSyncService kwwOrderSyncService;

    @Override
    public KwwRespBodyDto sendOrderInfo2Developer(Long appId, KwwOrderSyncDto kwwOrderSyncDto) throws BizException {
        return kwwOrderSyncService.sendOrderInfo2Developer(appId, kwwOrderSyncDto);
    }

    @Override
    public KwwRespBodyDto notifyResult2Developer(Long appId, KwwOrderSyncDto kwwOrderSyncDto) throws BizException {
        return kwwOrderSyncService.notifyResult2Developer(appId, kwwOrderSyncDto);
    }
}
