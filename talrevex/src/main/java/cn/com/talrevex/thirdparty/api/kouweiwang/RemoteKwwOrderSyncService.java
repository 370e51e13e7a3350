package cn.com.talrevex.thirdparty.api.kouweiwang;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.thirdparty.dto.kouweiwang.KwwOrderSyncDto;
import cn.com.talrevex.thirdparty.dto.kouweiwang.KwwRespBodyDto;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * kww订单同步
 */
@RequestMapping("/remoteKwwOrderSyncService")
public interface RemoteKwwOrderSyncService {

    /**
     * 同步订单信息至开发者
     * @param appId 应用Id
     * @param kwwOrderSyncDto 同步订单信息
     * @throws BizException
     */
    @PostMapping("/sendOrderInfo2Developer")
    KwwRespBodyDto sendOrderInfo2Developer(@RequestParam(value = "appId", required = false) Long appId,
                                           @RequestBody KwwOrderSyncDto kwwOrderSyncDto) throws BizException;

    /**
     * 通知开发商兑换结果
     * @param appId 应用Id
     * @param kwwOrderSyncDto 订单同步结果请求体响应信息
     * @throws BizException
     */
    @PostMapping("/notifyResult2Developer")
    KwwRespBodyDto notifyResult2Developer(@RequestParam(value = "appId", required = false) Long appId,
                                          @RequestBody KwwOrderSyncDto kwwOrderSyncDto) throws BizException;
}
