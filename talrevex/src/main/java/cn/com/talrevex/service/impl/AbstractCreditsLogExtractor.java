/*
 * Defines a template for turning a credits request and its response into a credits-log record.
 * supports rejects a null request or response before it asks the subclass check. extract passes
 * straight to extractInternal, so supports should be called first.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.api.bo.credits.CreditsRequest;
import cn.com.talrevex.api.bo.credits.CreditsResponse;
import cn.com.talrevex.thirdparty.dto.ConsumerCreditsLogSaveDto;

import java.util.Map;

/**
 * 从积分请求及其结果里提取积分详单；每个子类只处理自己支持的请求类型
 *
 */
abstract class AbstractCreditsLogExtractor {

    /**
     * 请求和结果都不为空，且子类支持时才能提取
     */
    public boolean supports(CreditsRequest request, CreditsResponse response) {
        return request != null && response != null && supportsInternal(request, response);
    }

    /**
     * 提取积分详单
     *
     * @param request  积分请求
     * @param response 积分请求的返回值
     * @return 积分详单
     */
    public ConsumerCreditsLogSaveDto extract(CreditsRequest request, CreditsResponse response) {
        // Does no null check of its own, so extractInternal can receive nulls if supports was
        // skipped.
        return extractInternal(request, response);
    }

    protected abstract boolean supportsInternal(CreditsRequest request, CreditsResponse response);

    /**
     * 请求的认证参数
     */
    protected abstract Map<String, String> extractRequestParams(CreditsRequest request);

    protected abstract ConsumerCreditsLogSaveDto extractInternal(CreditsRequest request, CreditsResponse response);
}
