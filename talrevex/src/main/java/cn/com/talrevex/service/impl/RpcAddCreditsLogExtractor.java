/*
 * Builds a credits log record from an RPC credits-add call whose request is a CreditsMessageDto
 * and whose response is a CreditsCallbackMessage. supportsInternal checks both types, and
 * extractInternal relies on that check for its casts; extractInternal also reuses
 * extractRequestParams to read the request type.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.api.bo.credits.CreditsRequest;
import cn.com.talrevex.api.bo.credits.CreditsResponse;
import cn.com.talrevex.order.center.api.dto.CreditsCallbackMessage;
import cn.com.talrevex.thirdparty.dto.ConsumerCreditsLogSaveDto;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.thirdparty.enums.CreditsLogChangeTypeEnum;
import cn.com.talrevex.thirdparty.enums.CreditsLogStatusEnum;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.springframework.stereotype.Component;

/**
 * 尝试从RPC添加积分接口的请求参数里提取积分详单
 *
 */
@Component
class RpcAddCreditsLogExtractor extends AbstractCreditsLogExtractor {
    @Override
    public boolean supportsInternal(CreditsRequest request, CreditsResponse response) {
        // Both checks must pass, because extractInternal casts without checking again.
        return request instanceof CreditsMessageDto && response instanceof CreditsCallbackMessage;
    }

    @Override
    protected Map<String, String> extractRequestParams(CreditsRequest request) {
        CreditsMessageDto req = (CreditsMessageDto) request;
        // Returns the auth params as they are, so the map may be null or empty.
        return req.getAuthParams();
    }

    /**
     * 从添加积分接口里提取
     *
     * @param request  rpc添加积分的请求
     * @param response 添加积分请求的返回值
     * @return 积分详单
     */
    @Override
    protected ConsumerCreditsLogSaveDto extractInternal(CreditsRequest request, CreditsResponse response) {
        CreditsMessageDto req = (CreditsMessageDto) request;
        CreditsCallbackMessage resp = (CreditsCallbackMessage) response;

        ConsumerCreditsLogSaveDto creditsLog = new ConsumerCreditsLogSaveDto();
        creditsLog.setConsumerId(Long.valueOf(req.getConsumerId()));
        creditsLog.setAppId(Long.valueOf(req.getAppId()));
        // Change type and status are fixed for every record and do not depend on the response.
        creditsLog.setChangeType(CreditsLogChangeTypeEnum.ADD);
        creditsLog.setLogStatus(CreditsLogStatusEnum.SUCCESS);
        // The timestamp is read as epoch milliseconds.
        creditsLog.setOrderTime(new Date(req.getTimestamp()));
        String bizId = null;
        // 优先取bizId，没有时对mall类型取supplierBizId
        if (JSON.parseObject(resp.getMessage()).containsKey("bizId")) {
            bizId = JSON.parseObject(resp.getMessage()).getString("bizId");
        } else if (JSON.parseObject(resp.getMessage()).containsKey("supplierBizId")) {
            Map<String, String> params = extractRequestParams(request);
            // This checks that the map is not empty before the type lookup.
            if (MapUtils.isNotEmpty(params) && "mall".equals(params.get("type"))) {
                bizId = JSON.parseObject(resp.getMessage()).getString("supplierBizId");
            }
        }
        // The developer id comes from the response, while bizId below comes from the request.
        creditsLog.setDeveloperBizId(bizId);
        creditsLog.setBizId(req.getBizId());
        creditsLog.setRelationType(req.getRelationType());
        creditsLog.setRelationId(req.getRelationId());
        return creditsLog;
    }

}
