/*
 * Stand-in bean for the order-center server, which is not run here. It answers from the setting
 * stubs.consumer-order.orders (order id -> consumerId, brief, chargeMode); an order that is not
 * there, or that belongs to another consumer, gets a failed result.
 */
package cn.com.talrevex.order.center.api.remoteservice;

import cn.com.talrevex.order.center.api.dto.OrdersDto;
import cn.com.talrevex.wolf.dubbo.DubboResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 订单中心替身：按配置的订单应答
 */
@Component
@ConfigurationProperties(prefix = "stubs.consumer-order")
public class StubConsumerOrderSimpleService implements RemoteConsumerOrderSimpleService {

    private Map<Long, OrdersDto> orders = new HashMap<>();

    @Override
    public DubboResult<OrdersDto> findById(Long orderId, Long consumerId) {
        OrdersDto order = orders.get(orderId);
        if (order == null || !Objects.equals(order.getConsumerId(), consumerId)) {
            return DubboResult.failResult();
        }
        return DubboResult.successResult(order);
    }

    public Map<Long, OrdersDto> getOrders() {
        return orders;
    }

    public void setOrders(Map<Long, OrdersDto> orders) {
        this.orders = orders;
    }
}
