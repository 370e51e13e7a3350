package cn.com.talrevex.thirdparty.api;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.thirdparty.dto.ConsumerCreditsLogSaveDto;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 用户积分详单
 */
@RequestMapping("/remoteConsumerCreditsLogService")
public interface RemoteConsumerCreditsLogService {

    /**
     * 保存积分过期记录
     *
     * @param consumerCreditsLogSaveDto bizType须为EXPIRE且带gmtCreate
     * @return 新记录的id
     * @throws BizException 参数错误
     */
    @PostMapping("/saveExpireLog")
    Long saveExpireLog(@RequestBody(required = false) ConsumerCreditsLogSaveDto consumerCreditsLogSaveDto) throws BizException;
}
