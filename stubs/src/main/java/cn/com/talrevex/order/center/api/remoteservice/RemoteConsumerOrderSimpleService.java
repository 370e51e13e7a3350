/*
 * Stand-in for the order-center API (another server's, not served by any registry): the remote
 * service that finds a consumer's order. StubConsumerOrderSimpleService answers for it here.
 */
package cn.com.talrevex.order.center.api.remoteservice;

import cn.com.talrevex.order.center.api.dto.OrdersDto;
import cn.com.talrevex.wolf.dubbo.DubboResult;

/**
 * 用户订单远程服务
 */
public interface RemoteConsumerOrderSimpleService {

    DubboResult<OrdersDto> findById(Long orderId, Long consumerId);
}
