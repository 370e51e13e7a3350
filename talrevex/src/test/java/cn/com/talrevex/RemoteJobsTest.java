/*
 * Drives each remote endpoint through TestRestTemplate against the running application, with
 * PlayedPartner standing in for the outside services. The partner starts when the class loads, so
 * its port is known when Spring resolves the dynamic properties that point the kww and mengniu
 * URLs at it. Each test registers replies, posts to an endpoint, and checks both the result and
 * what the partner received, plus rows in the database or keys in Redis. Expected failures come
 * back as HTTP 500 with a JSON body, and message() extracts its message field.
 */
package cn.com.talrevex;

import cn.com.talrevex.tool.kouweiwang.KwwTool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 每个对外接口一个用例：经真实的http接口与bean，伙伴由本地的PlayedPartner扮演
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RemoteJobsTest {

    /**
     * Static so that partnerUrls, which runs before the context is built, can already read the
     * partner's port.
     */
    static final PlayedPartner PARTNER = PlayedPartner.start();

    @Autowired
    TestRestTemplate rest;
    @Autowired
    KwwTool kwwTool;
    @Autowired
    JdbcTemplate jdbcTemplate;
    @Autowired
    StringRedisTemplate redis;

    @DynamicPropertySource
    static void partnerUrls(DynamicPropertyRegistry registry) {
        // Only app 20001 gets both partner URLs. 20002 gets an order-sync URL on a port nothing
        // listens on and no notify URL, and any other appId gets none.
        registry.add("kww.push-url-map.20001.order-sync-url", () -> PARTNER.url("/kww/orderSync"));
        registry.add("kww.push-url-map.20001.notify-order-result-url", () -> PARTNER.url("/kww/notifyResult"));
        // 20002 指向一个无人监听的端口
        registry.add("kww.push-url-map.20002.order-sync-url", () -> "http://127.0.0.1:1/kww/orderSync");
        registry.add("mengniu.access-token-url", () -> PARTNER.url("/mengniu/accessToken"));
        registry.add("mengniu.sync-goods-url", () -> PARTNER.url("/mengniu/syncGoods"));
        registry.add("mengniu.sync-stock-url", () -> PARTNER.url("/mengniu/syncStock"));
        // Only these app ids count as configured for bank notices; the bank-notice test relies on
        // 555 being outside this set.
        registry.add("qingdao-rcb.app-id-set", () -> "10001,10002");
    }

    @BeforeEach
    void forgetRequests() {
        // The partner is shared by all tests, so received is emptied before each one. Registered
        // replies are kept and are overwritten per path.
        PARTNER.received.clear();
    }

    @AfterAll
    static void stopPartner() {
        PARTNER.close();
    }

    static String message(ResponseEntity<String> response) {
        // TestRestTemplate returns error responses instead of throwing, so the status is asserted
        // here, with the body shown if the assertion fails.
        assertEquals(500, response.getStatusCodeValue(), response.getBody());
        return JSON.parseObject(response.getBody()).getString("message");
    }

    @Test
    void wxPayRelaysPostAndGetAndRejectsMissingArguments() {
        PARTNER.reply("/pay/unifiedorder", r -> "<xml><return_code>SUCCESS</return_code></xml>");
        // The XML travels as a query parameter and must reach the partner verbatim as the POST
        // body.
        ResponseEntity<String> post = rest.postForEntity("/remoteWxPayService/sendPostRequest?url={url}&requestStr={req}",
                null, String.class, PARTNER.url("/pay/unifiedorder"), "<xml><appid>wx1</appid></xml>");
        assertEquals("<xml><return_code>SUCCESS</return_code></xml>", post.getBody());
        PlayedPartner.Received received = PARTNER.receivedAt("/pay/unifiedorder").get(0);
        assertEquals("<xml><appid>wx1</appid></xml>", received.body);
        assertEquals("text/xml", received.header("Content-Type"));

        PARTNER.reply("/pay/query", r -> "GET " + r.query);
        // The target URL keeps its own query, id=7, which the partner echoes back to show that a
        // GET was relayed with it.
        assertEquals("GET id=7", rest.postForObject("/remoteWxPayService/sendGetRequest?url={url}", null, String.class,
                PARTNER.url("/pay/query?id=7")));

        // A blank requestStr counts as missing.
        assertEquals("缺少url或者POST参数", message(rest.postForEntity(
                "/remoteWxPayService/sendPostRequest?url={url}&requestStr= ", null, String.class, PARTNER.url("/pay/unifiedorder"))));
        // useKey=true with an apiCert but no mchId is rejected with its own message.
        assertEquals("缺少证书或者商户id", message(rest.postForEntity(
                "/remoteWxPayService/sendPostRequest?url={url}&requestStr=x&useKey=true&apiCert=abc", null, String.class,
                PARTNER.url("/pay/unifiedorder"))));
        assertEquals("url must not be null", message(rest.postForEntity("/remoteWxPayService/sendGetRequest", null, String.class)));
        // Nothing listens on port 1, so the relay fails and the endpoint reports its own message.
        assertEquals("微信请求失败", message(rest.postForEntity("/remoteWxPayService/sendGetRequest?url=http://127.0.0.1:1/x",
                null, String.class)));
    }

    @Test
    void expireLogIsStoredOnlyForExpireWithGmtCreate() {
        // The JSON map is posted as the request body, and the new row id comes back in the
        // response.
        Long id = rest.postForObject("/remoteConsumerCreditsLogService/saveExpireLog",
                JSON.parseObject("{\"consumerId\":11,\"appId\":22,\"bizType\":\"EXPIRE\",\"gmtCreate\":1765000000000}"), Long.class);
        Map<String, Object> row = jdbcTemplate.queryForMap("SELECT * FROM consumer_credits_log WHERE id = ?", id);
        assertEquals("EXPIRE", row.get("biz_type"));
        assertEquals(11L, ((Number) row.get("consumer_id")).longValue());
        // The stored gmt_create equals the gmtCreate sent in the request, not the time of the
        // insert.
        assertEquals(1765000000000L, ((Timestamp) row.get("gmt_create")).getTime());

        // A non-EXPIRE bizType and a missing gmtCreate are both rejected with the same error code.
        assertEquals("0001001", message(rest.postForEntity("/remoteConsumerCreditsLogService/saveExpireLog",
                JSON.parseObject("{\"bizType\":\"ADD\",\"gmtCreate\":1765000000000}"), String.class)));
        assertEquals("0001001", message(rest.postForEntity("/remoteConsumerCreditsLogService/saveExpireLog",
                JSON.parseObject("{\"bizType\":\"EXPIRE\"}"), String.class)));
    }

    @Test
    void kwwOrderSyncAndNoticeAreEncryptedBothWays() {
        // Partner replies are encrypted with the same bean, so the service can read them only when
        // both sides use the configured key.
        PARTNER.reply("/kww/orderSync", r -> kwwTool.aesEncrypt("{\"result\":\"T\"}"));
        PARTNER.reply("/kww/notifyResult", r -> kwwTool.aesEncrypt("{\"result\":\"F\"}"));
        JSONObject order = JSON.parseObject("{\"orderNum\":\"K1\",\"userId\":\"u1\",\"status\":\"success\"}");

        JSONObject synced = rest.postForObject("/remoteKwwOrderSyncService/sendOrderInfo2Developer?appId=20001", order, JSONObject.class);
        assertEquals("T", synced.getString("result"));
        PlayedPartner.Received received = PARTNER.receivedAt("/kww/orderSync").get(0);
        // Decrypting what the partner received must give back the order, which shows the request
        // body was the order's JSON, encrypted.
        assertEquals(order, JSON.parseObject(kwwTool.aesDecrypt(received.body)));
        // The appId header carries a configured value that differs from the appId query parameter,
        // 20001.
        assertEquals("kww-app", received.header("appId"));

        JSONObject notified = rest.postForObject("/remoteKwwOrderSyncService/notifyResult2Developer?appId=20001", order, JSONObject.class);
        assertEquals("F", notified.getString("result"));
        assertEquals(order, JSON.parseObject(kwwTool.aesDecrypt(PARTNER.receivedAt("/kww/notifyResult").get(0).body)));
    }

    @Test
    void kwwPlainJsonReplyUnknownAppAndUnreachableUrlFail() {
        // An unencrypted JSON reply, here one reporting an error, makes the notify call fail.
        PARTNER.reply("/kww/notifyResult", r -> "{\"result\":\"F\",\"message\":\"签名错误\"}");
        JSONObject order = JSON.parseObject("{\"orderNum\":\"K2\"}");
        assertEquals("kww兑换结果通知出错", message(rest.postForEntity(
                "/remoteKwwOrderSyncService/notifyResult2Developer?appId=20001", order, String.class)));
        // 30003 has no configured URLs at all.
        assertEquals("kww订单同步出错", message(rest.postForEntity(
                "/remoteKwwOrderSyncService/sendOrderInfo2Developer?appId=30003", order, String.class)));
        // 20002 has no notify URL and an order-sync URL that cannot be reached; both calls end in
        // the endpoint's own error message.
        assertEquals("kww兑换结果通知出错", message(rest.postForEntity(
                "/remoteKwwOrderSyncService/notifyResult2Developer?appId=20002", order, String.class)));
        assertEquals("kww订单同步出错", message(rest.postForEntity(
                "/remoteKwwOrderSyncService/sendOrderInfo2Developer?appId=20002", order, String.class)));
    }

    @Test
    void bankNoticeIsRecordedOnceForConfiguredAppsOnly() {
        String orderNum = UUID.randomUUID().toString();
        // Both notices share one orderNum. The first carries the user and credits, and the second
        // carries the response fields.
        String first = "{\"appId\":10001,\"orderNum\":\"" + orderNum + "\",\"logType\":1,\"optType\":\"mall\",\"partnerUserId\":\"u1\",\"credits\":100}";
        String second = "{\"appId\":10001,\"orderNum\":\"" + orderNum + "\",\"logType\":1,\"optType\":\"mall\",\"responseStatus\":1,\"responseBody\":\"ok\"}";
        rest.postForEntity("/remoteRcbBankService/mallExchangeNotify", JSON.parseObject(first), Void.class);
        rest.postForEntity("/remoteRcbBankService/mallExchangeNotify", JSON.parseObject(second), Void.class);
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("SELECT * FROM reconciliation_record WHERE order_num = ?", orderNum);
        // The two notices end up merged into one row that holds fields from both.
        assertEquals(1, rows.size());
        assertEquals("u1", rows.get(0).get("partner_user_id"));
        assertEquals(100L, ((Number) rows.get(0).get("credits")).longValue());
        assertEquals("ok", rows.get(0).get("response_body"));

        String other = UUID.randomUUID().toString();
        // An appId outside the configured set is still answered with 200, but nothing is written.
        assertEquals(200, rest.postForEntity("/remoteRcbBankService/mallExchangeNotify",
                JSON.parseObject("{\"appId\":555,\"orderNum\":\"" + other + "\"}"), Void.class).getStatusCodeValue());
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM reconciliation_record WHERE order_num = ?", Integer.class, other));
    }

    @Test
    void mengNiuFetchesTokenOnceAndSyncsWithIt() {
        // Removing any cached token makes this test's first call fetch one.
        redis.delete("mengniu-accesstoken-key");
        PARTNER.reply("/mengniu/accessToken", r -> "{\"ec\":200,\"em\":\"success\",\"data\":{\"accessToken\":\"tok-1\",\"expiresIn\":7200}}");
        PARTNER.reply("/mengniu/syncGoods", r -> "{\"ec\":200,\"em\":\"success\",\"data\":{\"success\":true}}");
        PARTNER.reply("/mengniu/syncStock", r -> "{\"ec\":200,\"em\":\"success\",\"data\":{}}");

        assertEquals(200, rest.postForEntity("/remoteMengNiuService/syncGoods",
                JSON.parseObject("{\"goodsCode\":\"G1\",\"goodsName\":\"纯牛奶\"}"), Void.class).getStatusCodeValue());
        assertEquals(200, rest.postForEntity("/remoteMengNiuService/syncGoods",
                JSON.parseObject("{\"goodsCode\":\"G2\"}"), Void.class).getStatusCodeValue());
        // The syncStock reply has an empty data object, and the endpoint reports it as a failure,
        // whereas syncGoods replied with data.success true.
        assertEquals("蒙牛同步库存失败", message(rest.postForEntity("/remoteMengNiuService/syncStock",
                JSON.parseObject("{\"goodsCode\":\"G1\",\"stock\":5}"), String.class)));

        List<PlayedPartner.Received> tokenCalls = PARTNER.receivedAt("/mengniu/accessToken");
        // Three calls that needed a token made only one token request; the later calls reused the
        // token cached in Redis.
        assertEquals(1, tokenCalls.size());
        assertEquals("appid=mengniu-app&secret=mengniu-secret", tokenCalls.get(0).query);
        PlayedPartner.Received goods = PARTNER.receivedAt("/mengniu/syncGoods").get(0);
        assertEquals("accessToken=tok-1", goods.query);
        // The goods body is compared as parsed JSON, so key order does not matter, but the stock
        // body must match exactly.
        assertEquals(JSON.parseObject("{\"goodsCode\":\"G1\",\"goodsName\":\"纯牛奶\"}"), JSON.parseObject(goods.body));
        assertEquals("{\"goodsCode\":\"G1\",\"stock\":5}", PARTNER.receivedAt("/mengniu/syncStock").get(0).body);
        long ttl = redis.getExpire("mengniu-accesstoken-key", TimeUnit.SECONDS);
        // With expiresIn 7200, a remaining TTL in (7000, 7100] means the token is cached for at
        // least 100 seconds less than its stated lifetime.
        assertTrue(ttl > 7000 && ttl <= 7100, "ttl " + ttl);
        // The key is removed again so the token does not carry over into other tests.
        redis.delete("mengniu-accesstoken-key");
    }

    @Test
    void mengNiuFailedTokenReplyIsNotCached() {
        redis.delete("mengniu-accesstoken-key");
        // A reply with neither ec nor data counts as a failed fetch.
        PARTNER.reply("/mengniu/accessToken", r -> "{\"em\":\"error\"}");
        assertEquals("蒙牛获取accessToken失败", message(rest.postForEntity("/remoteMengNiuService/syncStock",
                JSON.parseObject("{\"goodsCode\":\"G1\",\"stock\":1}"), String.class)));
        // The failed reply must leave nothing cached under the token key.
        assertNull(redis.opsForValue().get("mengniu-accesstoken-key"));
    }
}
