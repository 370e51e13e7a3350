/*
 * Exposes RemoteConsumerCreditsLogService over REST for expiry credit logs: it checks the request
 * and hands valid ones to ConsumerCreditsLogService.
 */
package cn.com.talrevex.remoteimpl;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.service.ConsumerCreditsLogService;
import cn.com.talrevex.thirdparty.api.RemoteConsumerCreditsLogService;
import cn.com.talrevex.thirdparty.dto.ConsumerCreditsLogSaveDto;
import cn.com.talrevex.tool.ErrorCode;

import java.util.Objects;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.RestController;

@RestController
public class RemoteConsumerCreditsLogServiceImpl implements RemoteConsumerCreditsLogService {

    @Resource
    private ConsumerCreditsLogService consumerCreditsLogService;


    private static final String EXPIRE_BIZ_TYPE = "EXPIRE";

    @Override
    public Long saveExpireLog(ConsumerCreditsLogSaveDto consumerCreditsLogSaveDto) throws BizException {
        // A request is rejected with error code E0001001 when it is null, its bizType is not
        // exactly "EXPIRE" (case-sensitive) or its gmtCreate is missing.
        if (Objects.isNull(consumerCreditsLogSaveDto) || !EXPIRE_BIZ_TYPE.equals(consumerCreditsLogSaveDto.getBizType())
        || Objects.isNull(consumerCreditsLogSaveDto.getGmtCreate())) {
            throw new BizException(ErrorCode.E0001001.getErrorCode());
        }
        // Returns the Long produced by saveExpireRecords for the saved expiry records.
        return consumerCreditsLogService.saveExpireRecords(consumerCreditsLogSaveDto);
    }


}
