/*
 * Stand-in bean for the consumer-center server, which is not run here. It answers from the
 * setting stubs.consumer-extra.json-by-consumer-id (consumer id -> extra JSON); an unknown
 * consumer gets a failed result.
 */
package cn.com.talrevex.consumer.center.api.remoteservice;

import cn.com.talrevex.consumer.center.api.dto.ConsumerExtraDto;
import cn.com.talrevex.wolf.dubbo.DubboResult;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 用户中心替身：按配置的用户扩展信息应答
 */
@Component
@ConfigurationProperties(prefix = "stubs.consumer-extra")
public class StubConsumerExtraService implements RemoteConsumerExtraService {

    private Map<Long, String> jsonByConsumerId = new HashMap<>();

    @Override
    public DubboResult<ConsumerExtraDto> findByConsumerId(Long consumerId) {
        String json = jsonByConsumerId.get(consumerId);
        if (json == null) {
            return DubboResult.failResult();
        }
        ConsumerExtraDto dto = new ConsumerExtraDto();
        dto.setJson(json);
        return DubboResult.successResult(dto);
    }

    public Map<Long, String> getJsonByConsumerId() {
        return jsonByConsumerId;
    }

    public void setJsonByConsumerId(Map<Long, String> jsonByConsumerId) {
        this.jsonByConsumerId = jsonByConsumerId;
    }
}
