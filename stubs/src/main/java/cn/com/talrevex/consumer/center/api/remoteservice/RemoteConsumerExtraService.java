/*
 * Stand-in for the consumer-center API (another server's, not served by any registry): the remote
 * service that looks up a consumer's extra data. StubConsumerExtraService answers for it here.
 */
package cn.com.talrevex.consumer.center.api.remoteservice;

import cn.com.talrevex.consumer.center.api.dto.ConsumerExtraDto;
import cn.com.talrevex.wolf.dubbo.DubboResult;

/**
 * 用户扩展信息远程服务
 */
public interface RemoteConsumerExtraService {

    DubboResult<ConsumerExtraDto> findByConsumerId(Long consumerId);
}
