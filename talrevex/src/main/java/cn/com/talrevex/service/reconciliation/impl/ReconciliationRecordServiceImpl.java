/*
 * Stores reconciliation records in reconciliation_record, finding a row by app id, order number,
 * log type and operation type. saveOrUpdate tries update first and inserts only when no row
 * matched, and both steps run in one transaction that rolls back on any exception.
 */
package cn.com.talrevex.service.reconciliation.impl;

import cn.com.talrevex.service.reconciliation.ReconciliationRecordService;
import cn.com.talrevex.thirdparty.dto.reconciliation.ReconciliationRecordDto;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ReconciliationRecordServiceImpl implements ReconciliationRecordService {

    /**
     * COALESCE keeps the stored value whenever the bound parameter is null, so only non-null
     * fields overwrite. <=> is MySQL's null-safe equality, so a null key field matches rows whose
     * column is also null.
     */
    private static final String UPDATE_SQL = "UPDATE reconciliation_record SET"
            + " opt_id = COALESCE(?, opt_id), partner_user_id = COALESCE(?, partner_user_id),"
            + " credits = COALESCE(?, credits), send_time = COALESCE(?, send_time),"
            + " response_status = COALESCE(?, response_status), response_body = COALESCE(?, response_body)"
            + " WHERE app_id <=> ? AND order_num <=> ? AND log_type <=> ? AND opt_type <=> ?";

    private static final String INSERT_SQL = "INSERT INTO reconciliation_record"
            + " (app_id, order_num, log_type, opt_type, opt_id, partner_user_id, credits, send_time, response_status, response_body)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    @Resource
    private JdbcTemplate jdbcTemplate;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveOrUpdate(ReconciliationRecordDto dto) {
        if (update(dto) > 0) {
            return;
        }
        // Writes all ten fields, nulls included, since no existing row matched.
        jdbcTemplate.update(INSERT_SQL, dto.getAppId(), dto.getOrderNum(), dto.getLogType(), dto.getOptType(),
                dto.getOptId(), dto.getPartnerUserId(), dto.getCredits(), dto.getSendTime(),
                dto.getResponseStatus(), dto.getResponseBody());
    }

    @Override
    public int update(ReconciliationRecordDto dto) {
        // Parameters follow UPDATE_SQL: the six SET values first, then the four WHERE keys in the
        // same order.
        return jdbcTemplate.update(UPDATE_SQL, dto.getOptId(), dto.getPartnerUserId(), dto.getCredits(),
                dto.getSendTime(), dto.getResponseStatus(), dto.getResponseBody(),
                dto.getAppId(), dto.getOrderNum(), dto.getLogType(), dto.getOptType());
    }
}
