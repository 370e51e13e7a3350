/*
 * Declares three ways to persist credit-operation log records, each returning a Long: from a
 * prepared save DTO, from a credits request paired with its response, and as expiry records.
 */
package cn.com.talrevex.service;

import cn.com.talrevex.api.bo.credits.CreditsRequest;
import cn.com.talrevex.api.bo.credits.CreditsResponse;
import cn.com.talrevex.thirdparty.dto.ConsumerCreditsLogSaveDto;

public interface ConsumerCreditsLogService {

	/**
	 * 保存详细的积分操作记录
	 */
    Long save(ConsumerCreditsLogSaveDto consumerCreditsLogSaveDto);

	/**
	 * 根据积分请求及返回的结果保存记录
	 */
	Long save(CreditsRequest request, CreditsResponse response);

	/**
	 * 保存到期记录
	 */
	Long saveExpireRecords(ConsumerCreditsLogSaveDto consumerCreditsLogSaveDto);

}
