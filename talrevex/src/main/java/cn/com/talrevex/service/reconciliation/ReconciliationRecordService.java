package cn.com.talrevex.service.reconciliation;

import cn.com.talrevex.thirdparty.dto.reconciliation.ReconciliationRecordDto;

/**
 * 对账记录，以 应用id+订单号+记录类型+操作类型 定位一条记录
 */
public interface ReconciliationRecordService {

    /**
     * 有则更新，无则新增
     * @param dto 对账记录
     */
    void saveOrUpdate(ReconciliationRecordDto dto);

    /**
     * 更新记录中非空的字段
     * @param dto 对账记录
     * @return 更新的条数
     */
    int update(ReconciliationRecordDto dto);
}
