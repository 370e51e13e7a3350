/*
 * Persists credits-log records into consumer_credits_log through JDBC and returns the generated
 * id. A record arrives either ready-made or as a credits request and response. The pair is run
 * through the injected extractors until one supports it. Both paths end in the shared insert
 * helper. Ordinary saves stamp gmt_create with the current time, while expire records keep their
 * own gmtCreate.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.api.bo.credits.CreditsRequest;
import cn.com.talrevex.api.bo.credits.CreditsResponse;
import cn.com.talrevex.service.ConsumerCreditsLogService;
import cn.com.talrevex.thirdparty.dto.ConsumerCreditsLogSaveDto;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Service;

@Service
public class ConsumerCreditsLogServiceImpl implements ConsumerCreditsLogService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConsumerCreditsLogServiceImpl.class);

    /**
     * Eleven placeholders bound by position in insert, so the column order here must match the
     * parameter indexes there.
     */
    private static final String INSERT_SQL = "INSERT INTO consumer_credits_log"
            + " (consumer_id, app_id, biz_type, change_type, log_status, biz_id, developer_biz_id, relation_type,"
            + " relation_id, order_time, gmt_create) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    @Resource
    private JdbcTemplate jdbcTemplate;

    /**
     * Spring injects every AbstractCreditsLogExtractor bean. The order of this list decides which
     * extractor is used when several support the same request.
     */
    @Autowired
    private List<AbstractCreditsLogExtractor> creditsLogExtractors;

    @Override
    public Long save(ConsumerCreditsLogSaveDto consumerCreditsLogSaveDto) {
        return insert(consumerCreditsLogSaveDto, new Date());
    }

    /**
     * 由第一个支持该请求的提取器生成详单；没有支持的提取器时不保存，返回null
     */
    @Override
    public Long save(CreditsRequest request, CreditsResponse response) {
        for (AbstractCreditsLogExtractor extractor : creditsLogExtractors) {
            if (extractor.supports(request, response)) {
                return save(extractor.extract(request, response));
            }
        }
        // Logs only the request's simple class name, or null, so a null request does not throw
        // here.
        LOGGER.info("无可提取积分详单的提取器，request:{}", request == null ? null : request.getClass().getSimpleName());
        return null;
    }

    /**
     * 到期记录的创建时间取记录自带的gmtCreate
     */
    @Override
    public Long saveExpireRecords(ConsumerCreditsLogSaveDto consumerCreditsLogSaveDto) {
        // A null gmtCreate makes insert throw a NullPointerException when it builds the timestamp.
        return insert(consumerCreditsLogSaveDto, consumerCreditsLogSaveDto.getGmtCreate());
    }

    private Long insert(ConsumerCreditsLogSaveDto dto, Date gmtCreate) {
        KeyHolder keyHolder = new GeneratedKeyHolder();
        jdbcTemplate.update(connection -> {
            PreparedStatement ps = connection.prepareStatement(INSERT_SQL, Statement.RETURN_GENERATED_KEYS);
            ps.setObject(1, dto.getConsumerId());
            ps.setObject(2, dto.getAppId());
            ps.setString(3, dto.getBizType());
            ps.setString(4, Objects.toString(dto.getChangeType(), null));
            ps.setString(5, Objects.toString(dto.getLogStatus(), null));
            ps.setString(6, dto.getBizId());
            ps.setString(7, dto.getDeveloperBizId());
            ps.setString(8, dto.getRelationType());
            ps.setString(9, dto.getRelationId());
            // orderTime is optional. Converting through getTime keeps millisecond precision.
            ps.setTimestamp(10, dto.getOrderTime() == null ? null : new Timestamp(dto.getOrderTime().getTime()));
            ps.setTimestamp(11, new Timestamp(gmtCreate.getTime()));
            return ps;
        }, keyHolder);
        // requireNonNull throws when the driver returned no key, instead of unboxing null.
        return Objects.requireNonNull(keyHolder.getKey()).longValue();
    }
}
