/*
 * Exercises the HSBC endpoints of the running application over real HTTP on a random port, with
 * one shared PlayedHsbc server standing in for the bank. hsbcSettings points app 30001 at the
 * played server's four URLs and gives the service the key halves that pair with the played side's,
 * so each side encrypts for and verifies the other. Each test scripts the bank's reply in
 * HSBC.answer, posts to the service, then checks both the service's result and the decrypted
 * requests collected in HSBC.received. resetHsbc must run before any request, because the played
 * side decrypts with the Spring HsbcTool bean; everyRequestPassedHsbcChecks fails the test if any
 * request broke the played side's checks.
 */
package cn.com.talrevex.remoteimpl.hsbc;

import static cn.com.talrevex.remoteimpl.hsbc.PlayedHsbc.HSBC_KEYS;
import static cn.com.talrevex.remoteimpl.hsbc.PlayedHsbc.JWT_KEYS;
import static cn.com.talrevex.remoteimpl.hsbc.PlayedHsbc.TALREVEX_KEYS;
import static cn.com.talrevex.remoteimpl.hsbc.PlayedHsbc.pem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.talrevex.tool.hsbc.HsbcTool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.Key;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * 汇丰四个接口，经真实http入口调用，汇丰由PlayedHsbc扮演
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class HsbcJobsTest {

    /**
     * Static because the static hsbcSettings needs its URLs; resetHsbc clears whatever one test
     * leaves behind for the next.
     */
    private static final PlayedHsbc HSBC = new PlayedHsbc();
    private static final String BASE = "/remoteHsbcBankServcie/";

    @DynamicPropertySource
    static void hsbcSettings(DynamicPropertyRegistry registry) {
        // Template for per-app settings: with %s set to "user-info-url" the key becomes
        // hsbc.app-id2-user-info-url-map.30001, an entry for app 30001.
        String map = "hsbc.app-id2-%s-map.30001";
        registry.add("hsbc.app-ids", () -> "30001");
        // The service gets Talrevex's private key, HSBC's public key and the JWT private key;
        // PlayedHsbc keeps the matching other halves.
        registry.add(String.format(map, "rsa-talrevex-private-key-conf"), () -> pem(TALREVEX_KEYS.getPrivate()));
        registry.add(String.format(map, "hsbc-key-conf"), () -> pem(HSBC_KEYS.getPublic()));
        registry.add(String.format(map, "jwt-key-conf"), () -> pem(JWT_KEYS.getPrivate()));
        // All four URLs point at the played server, which sends every path to the same checking
        // handler.
        registry.add(String.format(map, "user-info-url"), () -> HSBC.url("/hsbc/userInfo"));
        registry.add(String.format(map, "point-task-list-url"), () -> HSBC.url("/hsbc/pointTaskList"));
        registry.add(String.format(map, "point-task-status-url"), () -> HSBC.url("/hsbc/pointTaskStatus"));
        registry.add(String.format(map, "handle-award-order-url"), () -> HSBC.url("/hsbc/handleAwardOrder"));
    }

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private HsbcTool hsbcTool;

    @BeforeEach
    void resetHsbc() {
        // The tool exists only once Spring injects it, and PlayedHsbc needs it both to decrypt
        // requests and to build replies.
        HSBC.tool = hsbcTool;
        HSBC.answer = null;
        // HSBC is shared by every test, so records of earlier requests are dropped here.
        HSBC.received.clear();
        HSBC.problems.clear();
    }

    @AfterEach
    void everyRequestPassedHsbcChecks() {
        // Failures on the played side, including assertions inside an answer lambda, are caught
        // there and answered with an empty reply; this is where they surface.
        assertEquals(List.of(), HSBC.problems);
    }

    @Test
    void getUserInfoReturnsTheDecryptedUser() {
        // These assertions run inside the played server's handler, so a failure reaches the test
        // only through HSBC.problems.
        HSBC.answer = (path, biz) -> {
            assertEquals("/hsbc/userInfo", path);
            assertEquals(Map.of("openId", "open-1", "appId", "hsbc-app"), biz);
            return HSBC.reply("10000", Map.of("uid", "u-1", "credits", 520, "accountStatus", "ACTIVE"));
        };
        JSONObject user = JSON.parseObject(post(userInfo("open-1", "hsbc-app")).getBody());
        assertEquals(JSON.parseObject("{\"uid\":\"u-1\",\"credits\":520,\"accountStatus\":\"ACTIVE\"}"), user);
    }

    @Test
    void getUserInfoGivesNullForBlankIdsOrAFailureCode() {
        // A blank open id or an empty HSBC app id gives an empty body, and the size check below
        // shows the service never called the bank.
        assertNull(post(userInfo(" ", "hsbc-app")).getBody());
        assertNull(post(userInfo("open-1", "")).getBody());
        assertEquals(0, HSBC.received.size());

        // A code other than 10000 still gives HTTP 200 with no body, after one request has reached
        // the played side.
        HSBC.answer = (path, biz) -> HSBC.reply("20001", "{}");
        ResponseEntity<String> failed = post(userInfo("open-1", "hsbc-app"));
        assertEquals(HttpStatus.OK, failed.getStatusCode());
        assertNull(failed.getBody());
        assertEquals(1, HSBC.received.size());
    }

    @Test
    void getUserInfoRefusesAMalformedOrForgedReply() {
        Map<String, Object> user = Map.of("uid", "u-1", "credits", 1);
        HSBC.answer = (path, biz) -> {
            JSONObject reply = JSON.parseObject(HSBC.reply("10000", user));
            // Without its signature hsbcRespData is incomplete, and the service must answer with a
            // 500 error.
            reply.getJSONObject("hsbcRespData").remove("signature");
            return reply.toJSONString();
        };
        assertErrorMessage(post(userInfo("open-1", "hsbc-app")), "hsbcRespData参数异常");

        // Signing with Talrevex's own private key instead of HSBC's gives a well-formed reply
        // whose signature fails against the configured HSBC public key.
        HSBC.answer = (path, biz) -> HSBC.reply("10000", user, TALREVEX_KEYS.getPrivate());
        assertErrorMessage(post(userInfo("open-1", "hsbc-app")), "签名校验失败");
    }

    @Test
    void queryTaskListFetchesEachPageOnce() {
        // A first reply reporting pageIndex 1 ends the listing after a single request.
        HSBC.answer = (path, biz) -> HSBC.reply("10000", page(1, "t1"));
        assertEquals(JSON.parseArray("[{\"taskId\":\"t1\",\"taskName\":\"任务t1\",\"points\":10}]"),
                JSON.parseArray(post(BASE + "queryTaskList?talrevexAppId=30001").getBody()));
        assertEquals(1, HSBC.received.size());

        HSBC.received.clear();
        HSBC.answer = (path, biz) -> {
            assertEquals("/hsbc/pointTaskList", path);
            assertEquals(100, biz.getIntValue("pageSize"));
            // Every reply reports 3 through page(), and each task id follows the requested index,
            // so pages 1, 2 and 3 yield t1, t2 and t3 in that order.
            return HSBC.reply("10000", page(3, "t" + biz.getLong("pageIndex")));
        };
        JSONArray tasks = JSON.parseArray(post(BASE + "queryTaskList?talrevexAppId=30001").getBody());
        assertEquals(List.of("t1", "t2", "t3"), tasks.stream().map(t -> ((JSONObject) t).getString("taskId")).toList());
        // Each page is requested exactly once, in ascending order.
        assertEquals(List.of(1L, 2L, 3L), HSBC.received.stream().map(b -> b.getLong("pageIndex")).toList());
    }

    @Test
    void queryTaskListGivesEmptyWithoutAppOrOnAFailureCode() {
        // Without talrevexAppId the service answers an empty array and calls nothing.
        assertEquals("[]", post(BASE + "queryTaskList").getBody());
        assertEquals(0, HSBC.received.size());

        HSBC.answer = (path, biz) -> HSBC.reply("20001", "{}");
        assertEquals("[]", post(BASE + "queryTaskList?talrevexAppId=30001").getBody());
        assertEquals(1, HSBC.received.size());
    }

    @Test
    void doTaskStatusQueryReturnsTheDecryptedStatusesOrNothingOnFailure() {
        String statuses = "[{\"taskId\":\"t1\",\"status\":\"done\"},{\"taskId\":\"t2\",\"status\":\"todo\"}]";
        HSBC.answer = (path, biz) -> {
            assertEquals("/hsbc/pointTaskStatus", path);
            // The service forwards partnerUserId as uid, together with the task id list.
            assertEquals(JSON.parseObject("{\"uid\":\"u-1\",\"taskIdList\":[\"t1\",\"t2\"]}"), biz);
            return HSBC.reply("10000", statuses);
        };
        JSONObject result = JSON.parseObject(postJson(BASE + "doTaskStatusQuery", query("u-1", 30001L)).getBody());
        assertEquals(JSON.parseArray(statuses), result.getJSONArray("taskStatusList"));

        HSBC.answer = (path, biz) -> HSBC.reply("20001", "[]");
        result = JSON.parseObject(postJson(BASE + "doTaskStatusQuery", query("u-1", 30001L)).getBody());
        // On a failure code the result carries no taskStatusList.
        assertNull(result.get("taskStatusList"));
    }

    @Test
    void doTaskStatusQueryRefusesBlankUserOrMissingApp() {
        // A blank user or a null app id is refused with a 500 error before any request goes out.
        assertErrorMessage(postJson(BASE + "doTaskStatusQuery", query(" ", 30001L)), "[hsbc]参数异常");
        assertErrorMessage(postJson(BASE + "doTaskStatusQuery", query("u-1", null)), "[hsbc]参数异常");
        assertEquals(0, HSBC.received.size());
    }

    @Test
    void getHsbcConfigShowsTheSettings() {
        JSONObject config = JSON.parseObject(post(BASE + "getHsbcConfig").getBody());
        assertEquals(List.of(30001), config.getJSONArray("appIds"));
        assertEquals(HSBC.url("/hsbc/userInfo"), config.getJSONObject("appId2UserInfoUrlMap").get("30001"));
        assertEquals(HSBC.url("/hsbc/pointTaskList"), config.getJSONObject("appId2PointTaskListUrlMap").get("30001"));
        assertEquals(HSBC.url("/hsbc/pointTaskStatus"), config.getJSONObject("appId2PointTaskStatusUrlMap").get("30001"));
        assertEquals(HSBC.url("/hsbc/handleAwardOrder"), config.getJSONObject("appId2HandleAwardOrderUrlMap").get("30001"));
        // The raw PEM settings are echoed back exactly as configured.
        assertEquals(pem(HSBC_KEYS.getPublic()), config.getJSONObject("appId2HsbcKeyConfMap").get("30001"));
        assertEquals(pem(JWT_KEYS.getPrivate()), config.getJSONObject("appId2JwtKeyConfMap").get("30001"));
        assertEquals(pem(TALREVEX_KEYS.getPrivate()), config.getJSONObject("appId2RsaTalrevexPrivateKeyConfMap").get("30001"));
        // These maps hold keys parsed from the PEM text, compared as single-line Base64 of their
        // encoded form.
        assertEquals(encoded(HSBC_KEYS.getPublic()), config.getJSONObject("appId2HsbcPublicKeyMap").get("30001"));
        assertEquals(encoded(TALREVEX_KEYS.getPrivate()), config.getJSONObject("appId2RsaTalrevexPrivateKeyMap").get("30001"));
    }

    /**
     * Single-line Base64 of the key's encoded bytes, unlike the 64-character lines inside pem().
     */
    private static String encoded(Key key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    /**
     * Builds the getUserInfo URL for app 30001, putting both ids into the query string as given.
     */
    private static String userInfo(String openId, String hsbcAppId) {
        return BASE + "getUserInfo?hsbcOpenId=" + openId + "&hsbcAppId=" + hsbcAppId + "&talrevexAppId=30001";
    }

    /**
     * One reply page holding a single 10-point task; lastPage goes into pageIndex, which the
     * paging test shows the service treats as the last page to fetch.
     */
    private static JSONObject page(long lastPage, String taskId) {
        JSONObject task = new JSONObject();
        task.put("taskId", taskId);
        task.put("taskName", "任务" + taskId);
        task.put("points", 10);
        JSONObject page = new JSONObject();
        page.put("pageIndex", lastPage);
        page.put("pointTaskData", List.of(task));
        return page;
    }

    /**
     * Status query body with the fixed task list t1, t2, which the played side expects to see
     * forwarded.
     */
    private static JSONObject query(String partnerUserId, Long talrevexAppId) {
        JSONObject query = new JSONObject();
        query.put("partnerUserId", partnerUserId);
        query.put("talrevexAppId", talrevexAppId);
        query.put("taskIdList", List.of("t1", "t2"));
        return query;
    }

    /**
     * Posts with no body; every parameter travels in the URL.
     */
    private ResponseEntity<String> post(String url) {
        return rest.postForEntity(url, null, String.class);
    }

    private ResponseEntity<String> postJson(String url, JSONObject body) {
        return rest.postForEntity(url, body, String.class);
    }

    /**
     * Service errors must come back as 500 with a JSON message containing the expected text; the
     * full message is shown on failure.
     */
    private static void assertErrorMessage(ResponseEntity<String> reply, String expected) {
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, reply.getStatusCode());
        String message = JSON.parseObject(reply.getBody()).getString("message");
        assertTrue(message.contains(expected), message);
    }
}
