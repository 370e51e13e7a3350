/*
 * Pushes order status messages to a merchant endpoint and tracks each push in a stored message
 * record that drives retries. The string entry point parses the message, looks up the app and
 * inserts an HttpMessageDO before calling the three-argument asyncSubmit. That method builds the
 * request from the app's ApiStrategy when one supplies it, or else as a signed JSON POST to the
 * app's configured push URL. submitReq sends it through notifyHttpClientPool, and every callback
 * path ends in httpRequestComleted, which deletes the record or sets its next retry time on a
 * worker thread.
 */
package cn.com.talrevex.orderstatus;

import cn.com.talrevex.biz.credits.strategy.ApiStrategy;
import cn.com.talrevex.biz.credits.strategy.ApiStrategyRouter;
import cn.com.talrevex.config.OrderStatusPushConfig;
import cn.com.talrevex.credits.sdk.SignTool;
import cn.com.talrevex.dao.AppDAO;
import cn.com.talrevex.dao.HttpMessageDAO;
import cn.com.talrevex.domain.AppDO;
import cn.com.talrevex.domain.HttpMessageDO;
import cn.com.talrevex.notifycenter.service.NotifyHttpClientPool;
import cn.com.talrevex.service.HttpRetryRulesService;
import cn.com.talrevex.service.ThreadPoolService;
import cn.com.talrevex.thirdparty.dto.HttpRequestMessageDto;
import cn.com.talrevex.thirdparty.dto.HttpResponseMessageDto;
import cn.com.talrevex.tool.HttpRequestLog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderStatusPushHttp {

    private static Logger logger = LoggerFactory.getLogger(OrderStatusPushHttp.class);

    @Autowired
    private HttpRetryRulesService httpRetryRulesService;

    @Autowired
    private AppDAO appDAO;

    @Autowired
    private HttpMessageDAO httpMessageDAO;

    @Autowired
    private ThreadPoolService threadPoolService;

    @Autowired
    private NotifyHttpClientPool notifyHttpClientPool;

    @Autowired
    private OrderStatusPushConfig orderStatusPushConfig;

    /**
     * 异步推送订单状态接口
     */
    public void asyncSubmit(String message) {

        // The message is JSON whose fields map onto HttpRequestMessageDto, including appId,
        // bizType and the httpParams map that becomes the request body.
        HttpRequestMessageDto dto = JSONObject.parseObject(message, HttpRequestMessageDto.class);

        logger.info("订单推送数据:{}", JSON.toJSONString(dto));

        // When no app is found, the push is logged and dropped before any record is stored, so no
        // retry will ever happen for it.
        AppDO app = appDAO.findAppSimple(dto.getAppId());
        if (app == null) {
            logger.warn("appId:{} is empty", dto.getAppId());
            return;
        }

        HttpMessageDO hmd = new HttpMessageDO();
        hmd.setAppId(dto.getAppId());
        hmd.setBizType(dto.getBizType());
        hmd.setBizParams(JSONObject.toJSONString(dto.getHttpParams()));
        // The number starts at 0 and is compared with getRetryNumber in httpRequestComleted to
        // decide when to stop rescheduling.
        hmd.setNumber(0);
        // The first next-attempt offset is computed from the fresh record, so the retry rules see
        // number 0.
        hmd.setOffset(httpRetryRulesService.getNextSecond(hmd));

        // The callbacks later delete or reschedule by db.getId(), so the record is inserted before
        // the request is sent.
        httpMessageDAO.insert(hmd);
        asyncSubmit(hmd, dto, app);
    }

    /**
     * 异步提交调用商户接口
     * @param db
     * @param msg
     * @param app
     */
    public void asyncSubmit(HttpMessageDO db, HttpRequestMessageDto msg, AppDO app) {
        // A null app sends nothing and leaves any stored record unchanged.
        if (app == null) {
            return;
        }

        //从策略当中取出
        ApiStrategy apiStrategy = ApiStrategyRouter.route(app.getId());
        // An app-specific strategy takes priority; only when it is absent or returns no request
        // does the code fall back to the push config.
        if(apiStrategy!=null){
            //从策略当中取出
            HttpRequestBase httpRequestBase=apiStrategy.getOrderStatusPushHttp(db,msg,app);
            if (Objects.nonNull(httpRequestBase)) {

                Map<String, String> httpParams = msg.getHttpParams();
                String url = httpRequestBase.getURI().toString();
                // Only the orderNum entry of httpParams is read here, for the log line.
                HttpRequestLog.logUrl("[action orderStatusPush] [tag get request] [url " + url + "] [bizId " + httpParams.get("orderNum") + "]" + "[body " + httpRequestBase.getParams() + "]");
                submitReq(msg, httpRequestBase, db, url);
                return;
            }
        }

        // The config map is keyed by app id; an app with no entry gets no push and its stored
        // record is not touched.
        OrderStatusPushConfig.OrderStatusPushBean orderStatusPushBean = orderStatusPushConfig.getConfigMap().get(app.getId());
        if (orderStatusPushBean == null) {
            logger.info("appId:{} orderStatusPushBean is empty", app.getId());
            return;
        }
        String url = orderStatusPushBean.getPushUrl();
        Map<String, String> map = msg.getHttpParams();
        // A null or empty parameter map also ends the push without sending.
        if (MapUtils.isEmpty(map)) {
            return;
        }
        // The sign covers the params plus appKey and appSecret. The secret is removed after
        // signing, so the body carries appKey and sign but not the secret.
        map.put("appKey",app.getAppKey());
        String appSecret = appDAO.getAppSecret(app);
        map.put("appSecret", appSecret);
        String sign = SignTool.sign(map);
        map.put("sign",sign);
        map.remove("appSecret");

        // The URL is trimmed for the request but logged untrimmed above.
        HttpPost httpPost = new HttpPost(url.trim());
        String paramsJsonStr = JSONObject.toJSONString(map);
        logger.info("订单推送 请求url :{} 请求入参:{}", url, paramsJsonStr);
        StringEntity body = new StringEntity(paramsJsonStr,"UTF-8");
        httpPost.setEntity(body);
        httpPost.setHeader("Content-Type","application/json; charset=UTF-8");
        HttpRequestLog.logUrl("[action orderStatusPush] [tag get request] [url " + url + "] [bizId " + map.get("orderNum") + "]" + "[body " + paramsJsonStr + "]");
        submitReq(msg, httpPost, db, url);
    }

    /**
     * Each of the three callbacks reports its outcome to httpRequestComleted exactly once, so
     * every send leads to one delete or reschedule attempt.
     */
    private void submitReq(HttpRequestMessageDto msg, HttpRequestBase http, HttpMessageDO db, String url) {
        // 真正提交任务
        notifyHttpClientPool.submit(msg.getAppId(), http, new FutureCallback<HttpResponse>() {

            @Override
            public void completed(HttpResponse response) {
                HttpResponseMessageDto resp = new HttpResponseMessageDto();
                try {
                    resp.setCallbackType("completed");
                    resp.setHttpUrl(url);
                    String body = EntityUtils.toString(response.getEntity());

                    if (StringUtils.isNotEmpty(body)) {
                        String cont = body.toLowerCase();
                        // Success needs the whole body to be "ok" after lower-casing and trimming:
                        // " OK\n" counts, "okay" or "{\"ok\":1}" does not.
                        if ("ok".equals(cont.trim())) {
                            resp.setSuccess(true);
                        }
                    }
                    resp.setBody(HttpRequestLog.subBody(body));
                    resp.setBizId(msg.getBizId());
                    resp.setBizType(msg.getBizType());
                } catch (Exception e) {
                    resp.setSuccess(false);
                    resp.setErrorMessage("请求失败:completed:" + e.getMessage());
                    logger.error("completed param: {}", getCrecordParam(msg), e);
                } finally {
                    httpRequestComleted(db, msg, resp);
                }
            }

            @Override
            public void failed(Exception ex) {
                // The error text comes from getErrorMsg, which prefers the cause's message.
                logger.warn("orderStatusPush "
                        + "failed param: {}, errMsg: {}", getCrecordParam(msg), getErrorMsg(ex), ex);
                HttpResponseMessageDto resp = new HttpResponseMessageDto();
                resp.setCallbackType("failed");
                resp.setHttpUrl(url);
                resp.setBizId(msg.getBizId());
                resp.setBizType(msg.getBizType());
                resp.setSuccess(false);
                resp.setErrorMessage("请求失败:failed:" + ex.getMessage());

                httpRequestComleted(db, msg, resp);
            }

            @Override
            public void cancelled() {
                logger.warn("orderStatusPush failed param:" + getCrecordParam(msg));
                HttpResponseMessageDto resp = new HttpResponseMessageDto();
                resp.setCallbackType("cancelled");
                resp.setHttpUrl(url);
                resp.setBizId(msg.getBizId());
                resp.setBizType(msg.getBizType());
                resp.setSuccess(false);
                resp.setErrorMessage("请求失败:cancelled");

                httpRequestComleted(db, msg, resp);
            }
        });
    }

    /**
     * Returns the cause's message when there is a cause, otherwise the exception's own message.
     */
    private String getErrorMsg(Exception ex) {
        String errMsg = ex.getMessage();
        if (ex.getCause() != null) {
            errMsg = ex.getCause().getMessage();
        }
        return errMsg;
    }

    /**
     * Renders the params as JSON for logs, or the text "null" when there are none.
     */
    private String getCrecordParam(HttpRequestMessageDto msg) {
        return (msg.getHttpParams() != null) ? JSONObject.toJSONString(msg.getHttpParams()) : "null";
    }

    /**
     * 更新http消息表
     * @param db
     * @param resp
     */
    private void httpRequestComleted(final HttpMessageDO db, final HttpRequestMessageDto requestMessageDto,
                                     final HttpResponseMessageDto resp) {

        HttpRequestLog.logUrl("[action orderStatusPush Response][callback " + resp.getCallbackType() + "] [bizId " + requestMessageDto.getHttpParams().get("orderNum") + "] [body " + resp.getBody() + "]");
        logger.info("订单推送响应:{}", resp.getBody());
        // The database update runs on threadPoolService rather than on the HTTP client's callback
        // thread.
        threadPoolService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The outcome is decided again from the callback type and stored body rather
                    // than from resp's success flag: only a completed call whose trimmed body
                    // equals "ok", ignoring case, deletes the record as delivered.
                    if ("completed".equals(resp.getCallbackType()) && "ok".equalsIgnoreCase(StringUtils.trim(resp.getBody()))) {
                        httpMessageDAO.delete(db.getId());
                    } else {
                        // For a failure, once number has reached the retry limit the record is
                        // deleted and the push is given up. For example, with a limit of 3 and
                        // number 3 it is deleted, while with number 2 it gets a new next time from
                        // getNextSecond.
                        if (db.getNumber() >= httpRetryRulesService.getRetryNumber(db)) {
                            httpMessageDAO.delete(db.getId());
                        } else {
                            httpMessageDAO.updateNextTime(db.getId(), httpRetryRulesService.getNextSecond(db));
                        }
                    }
                } catch (Exception e) {
                    // Errors here are only logged, so the record keeps whatever state it had
                    // before.
                    logger.error("httpRequestComleted", e);
                }
            }
        });
    }
}
