/*
 * Checks, against the real Spring context and database, how ConsumerCreditsLogService picks
 * developer_biz_id when it saves an add-credits log. It also checks how qingdaoRcbBankApi writes a
 * reconciliation_record row from a request and then updates that same row from each parsed
 * response. Rows are read back through JdbcTemplate, by id or by order_num. Reconciliation rows
 * are written asynchronously, so their reads go through awaitRow, which polls until the wanted
 * column is filled.
 */
package cn.com.talrevex;

import cn.com.talrevex.biz.credits.QingdaoRcbBankApi;
import cn.com.talrevex.order.center.api.dto.CreditsCallbackMessage;
import cn.com.talrevex.order.center.api.dto.CreditsMessage;
import cn.com.talrevex.service.ConsumerCreditsLogService;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * 积分详单与对账记录的规则：提取器选bizId的规则，对账记录先记请求、再按响应更新
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CreditsRecordRulesTest {

    @Autowired
    ConsumerCreditsLogService consumerCreditsLogService;
    @Autowired
    QingdaoRcbBankApi qingdaoRcbBankApi;
    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * Each request gets a fresh random bizId so every saved row is distinct. type becomes the only
     * authParams entry, and authParams stays null when type is null.
     */
    static CreditsMessageDto addCredits(String type) {
        CreditsMessageDto request = new CreditsMessageDto();
        request.setConsumerId("31");
        request.setAppId("32");
        request.setTimestamp(1765000000000L);
        request.setBizId(UUID.randomUUID().toString());
        request.setRelationType("mall");
        request.setRelationId("rel-1");
        request.setAuthParams(type == null ? null : Collections.singletonMap("type", type));
        return request;
    }

    static CreditsCallbackMessage reply(String message) {
        CreditsCallbackMessage response = new CreditsCallbackMessage();
        response.setMessage(message);
        return response;
    }

    Map<String, Object> logRow(Long id) {
        return jdbcTemplate.queryForMap("SELECT * FROM consumer_credits_log WHERE id = ?", id);
    }

    @Test
    void addCreditsLogTakesBizIdFirstAndSupplierBizIdOnlyForMall() {
        // The reply's bizId wins over its supplierBizId, while the row's own biz_id keeps the
        // request's bizId.
        CreditsMessageDto request = addCredits("mall");
        Map<String, Object> row = logRow(consumerCreditsLogService.save(request, reply("{\"bizId\":\"B1\",\"supplierBizId\":\"S1\"}")));
        assertEquals("B1", row.get("developer_biz_id"));
        assertEquals(request.getBizId(), row.get("biz_id"));
        assertEquals("ADD", row.get("change_type"));
        assertEquals("SUCCESS", row.get("log_status"));
        assertEquals(31L, ((Number) row.get("consumer_id")).longValue());

        // When the reply has no bizId, supplierBizId is used only for authParams type mall; a game
        // type or a null authParams leaves developer_biz_id null.
        assertEquals("S1", logRow(consumerCreditsLogService.save(addCredits("mall"), reply("{\"supplierBizId\":\"S1\"}")))
                .get("developer_biz_id"));
        assertNull(logRow(consumerCreditsLogService.save(addCredits("game"), reply("{\"supplierBizId\":\"S1\"}")))
                .get("developer_biz_id"));
        assertNull(logRow(consumerCreditsLogService.save(addCredits(null), reply("{\"supplierBizId\":\"S1\"}")))
                .get("developer_biz_id"));
    }

    @Test
    void unsupportedRequestsLeaveNoLog() {
        // A missing response or a missing request makes save return null instead of a row id.
        assertNull(consumerCreditsLogService.save(addCredits("mall"), null));
        assertNull(consumerCreditsLogService.save(null, reply("{\"bizId\":\"B1\"}")));
    }

    @Test
    void reconciliationRecordTakesRequestThenResponse() throws InterruptedException {
        // A random relation id keeps this test's row apart from rows left by earlier runs, which
        // matters because awaitRow reads only the first match.
        String relationId = UUID.randomUUID().toString();
        CreditsMessage request = new CreditsMessage();
        request.setAppId("10001");
        request.setRelationId(relationId);
        request.setRelationType("mall");
        request.setHttpUrl("http://127.0.0.1/credits/consume?uid=u9&credits=80&sign=x");
        request.setParams(Collections.singletonMap("opId", "op-1"));
        // uid and credits are taken from the httpUrl query, and opt_id from params.opId. The row
        // is awaited on opt_id because the insert happens on a pool thread.
        qingdaoRcbBankApi.getSubCreditsMessage(request);
        Map<String, Object> row = awaitRow(relationId, "opt_id");
        assertEquals("u9", row.get("partner_user_id"));
        assertEquals(80L, ((Number) row.get("credits")).longValue());
        assertEquals(1, ((Number) row.get("log_type")).intValue());

        // The 300-character errorMessage pushes the body past 255 characters, so the stored
        // response_body is expected to be its first 255 characters.
        String longFailure = "{\"status\":\"fail\",\"errorMessage\":\"" + "x".repeat(300) + "\"}";
        qingdaoRcbBankApi.parseCreditsRsp(10001L, longFailure, false, relationId, "mall");
        row = awaitRow(relationId, "response_status");
        assertEquals(2, ((Number) row.get("response_status")).intValue());
        assertEquals(longFailure.substring(0, 255), row.get("response_body"));
        // The opt_id written from the request survives the response update.
        assertEquals("op-1", row.get("opt_id"));

        qingdaoRcbBankApi.parseCreditsRsp(10001L, "{\"status\":\"OK\"}", false, relationId, "mall");
        // awaitRow returns as soon as response_status is non-null, which may still be the earlier
        // 2. This loop polls up to 50 more times, 100 ms apart, for the update to 1.
        for (int i = 0; i < 50 && ((Number) row.get("response_status")).intValue() != 1; i++) {
            Thread.sleep(100);
            row = awaitRow(relationId, "response_status");
        }
        assertEquals(1, ((Number) row.get("response_status")).intValue());
        // Both responses updated the same row, and no second record was inserted for the order.
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM reconciliation_record WHERE order_num = ?",
                Integer.class, relationId));
    }

    /** 记录由线程池异步写入，等到给定的列有值 */
    Map<String, Object> awaitRow(String orderNum, String column) throws InterruptedException {
        // Polls up to 50 times at 100 ms intervals, about five seconds in all, then fails with a
        // message naming the column and the order.
        for (int i = 0; i < 50; i++) {
            List<Map<String, Object>> rows = jdbcTemplate.queryForList(
                    "SELECT * FROM reconciliation_record WHERE order_num = ?", orderNum);
            if (!rows.isEmpty() && rows.get(0).get(column) != null) {
                return rows.get(0);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + column + " for " + orderNum);
    }
}
