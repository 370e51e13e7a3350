/*
 * Builds signed HTTP POST requests for a third-party points API and reads its replies. One builder
 * adds points for an order, one gives back the points of a cancelled order, and one deducts
 * points; a parser maps the reply to a status JSON. Each builder reads the user's superId from the
 * consumer extra JSON, nests the body, sets it as the entity and then calls
 * ZhiJiParamTool.buildHttpHeader. The shared timeout config is applied and the post returned only
 * when that call gives a non-null signature; any exception or null signature yields null, so
 * callers must handle null.
 */
package cn.com.talrevex.biz.credits.strategy.Impl;

import cn.com.talrevex.biz.credits.strategy.ApiStrategy;
import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.constant.zhiji.ZhiJiConfig;
import cn.com.talrevex.consumer.center.api.dto.ConsumerExtraDto;
import cn.com.talrevex.consumer.center.api.remoteservice.RemoteConsumerExtraService;
import cn.com.talrevex.credits.sdk.AddCreditsParams;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.domain.ZhijiAddCreditsDataReq;
import cn.com.talrevex.domain.ZhijiAddCreditsReqBody;
import cn.com.talrevex.domain.ZhijiAddCreditsReqData;
import cn.com.talrevex.domain.ZhijiAddCreditsReqPointList;
import cn.com.talrevex.domain.ZhijiAddCreditsRequest;
import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;
import cn.com.talrevex.order.center.api.dto.OrdersDto;
import cn.com.talrevex.order.center.api.remoteservice.RemoteConsumerOrderSimpleService;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.zhiji.ZhiJiParamTool;
import cn.com.talrevex.wolf.utils.BeanUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ZhiJiApiStrategy implements ApiStrategy {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZhiJiApiStrategy.class);

    /**
     * 调第三方接口的超时时间配置
     */
    private final RequestConfig requestConfig = RequestConfig.custom()
            .setConnectTimeout(FIVE_SECONDS)
            .setSocketTimeout(TEN_SECONDS)
            .setConnectionRequestTimeout(500)
            .build();

    /**
     * 连接超时时间设置
     */
    private static final int FIVE_SECONDS = 5000;

    /**
     * socket连接超时时间设置
     */
    private static final int TEN_SECONDS = 10000;

    /**
     * 回滚前缀
     */
    private static final String ROLLBACK = "rollback-";

    /**
     * Supplies the domain, the add and sub URL paths and the accepted app ids; only the path,
     * never domain plus path, is handed to the signing call.
     */
    @Autowired
    private ZhiJiConfig zhiJiConfig;

    /**
     * Signs each request by writing headers onto the given post, and supplies the random suffix
     * used for TraceId when deducting.
     */
    @Autowired
    private ZhiJiParamTool zhiJiParamTool;

    @Autowired
    private RemoteConsumerExtraService remoteConsumerExtraService;

    /**
     * Read only by getRequestNotify, to load the order whose credits are given back.
     */
    @Autowired
    private RemoteConsumerOrderSimpleService remoteConsumerOrderSimpleService;

    /**
     * Credits become AccrualPoints, the chosen order number serves as both TraceId and
     * TransactionNumber, and the message's transfer value is sent as TransactionTime.
     */
    @Override
    public HttpRequestBase getAddCreditsMessageRequest(CreditsMessageDto message) {
        try {
            // Domain and path are joined as they are, with no separator added, so the config
            // values must already fit together.
            HttpPost httpPost = new HttpPost(zhiJiConfig.getDomainName() + zhiJiConfig.getAddCreditsUrl());
            AddCreditsParams addCreditsParams = message.getAddCreditsParams();

            //请求body
            ZhijiAddCreditsReqPointList pointList = new ZhijiAddCreditsReqPointList();
            // The Long credits value is narrowed with intValue before it is sent.
            pointList.setAccrualPoints(addCreditsParams.getCredits().intValue());
            ZhijiAddCreditsDataReq dataReq = new ZhijiAddCreditsDataReq();
            dataReq.setPointList(pointList);
            ZhijiAddCreditsReqData reqData = new ZhijiAddCreditsReqData();
            reqData.setListOfIMAccruePointsInput(dataReq);
            ZhijiAddCreditsReqBody body = new ZhijiAddCreditsReqBody();
            //获取superId
            ConsumerExtraDto consumerExtraDto = remoteConsumerExtraService.findByConsumerId(Long.valueOf(message.getConsumerId()))
                    .getResult();
            // A missing record or blank JSON throws BizException, which the catch below turns into
            // a null return.
            if (Objects.isNull(consumerExtraDto) || StringUtils.isBlank(consumerExtraDto.getJson())) {
                LOGGER.info("【智几汽车】获取用户扩展字段 出错");
                throw new BizException("获取用户扩展字段 出错");
            }
            // superId is the "sid" key of the consumer's extra JSON.
            body.setSuperId(JSON.parseObject(consumerExtraDto.getJson()).getString("sid"));
            body.setData(reqData);
            String orderNum = addCreditsParams.getOrderNum();
            //售后订单重冲
            if (Objects.equals(addCreditsParams.getType(), "postsale")) {
                // For type "postsale" the sub-order number wins when it is not blank: orderNum
                // "A1" with subOrderNum "A1-2" sends "A1-2", and a blank subOrderNum falls back to
                // "A1". Every other type sends orderNum.
                orderNum = StringUtils.isBlank(addCreditsParams.getSubOrderNum()) ? addCreditsParams.getOrderNum() : addCreditsParams.getSubOrderNum();
            }
            body.setTraceId(orderNum);
            body.setTransactionNumber(orderNum);
            String transactionType = StringUtils.isBlank(addCreditsParams.getDescription()) ? "兑换商品" : addCreditsParams.getDescription();
            // A blank description defaults to "兑换商品", and anything longer than 30 characters keeps
            // only its first 30.
            body.setTransactionType(transactionType.length() > 30 ? transactionType.substring(0, 30) : transactionType); //参数类型不超过30个字符
            // The transfer string goes out unchanged as TransactionTime; this path does no date
            // formatting, unlike the rollback path.
            String transfer = message.getAddCreditsParams().getTransfer();
            body.setTransactionTime(transfer);
            ZhijiAddCreditsRequest request = new ZhijiAddCreditsRequest();
            request.setBody(body);
            // The map is only logged; the entity below is serialized from the request object
            // itself.
            Map<String, Object> map = BeanUtils.transBeanToMap(request);
            LOGGER.info("【智几汽车】加积分请求，url:{},params:{}", zhiJiConfig.getAddCreditsUrl(), JSON.toJSONString(map));

            // The entity is set before buildHttpHeader receives httpPost. A null signature drops
            // the request, and the timeout config is applied only to signed requests.
            httpPost.setEntity(new StringEntity(JSON.toJSONString(request), "UTF-8"));
            //加密生成具体参数
            String signature = zhiJiParamTool.buildHttpHeader(body, zhiJiConfig.getAddCreditsUrl(), httpPost);
            if (signature == null) {
                LOGGER.warn("智己-扣积分参数加密异常，body:{},message:{}", body, JSON.toJSONString(message));
                return null;
            }
            httpPost.setConfig(requestConfig);
            return httpPost;
        } catch (Exception e) {
            // Any failure, such as a non-numeric consumerId in Long.valueOf or a null value met
            // while building, is logged and gives null, the same result as a missing signature.
            LOGGER.warn("【智几汽车】组装加积分接口参数失败", e);
            return null;
        }
    }

    /**
     * 通知回滚签名规则
     *
     * @param notifyUrl 通知回滚地址
     * @param record    通知表信息
     * @return HttpRequestBase
     */
    @Override
    public HttpRequestBase getRequestNotify(String notifyUrl, NotifyQueueDO record) {
        try {
            LOGGER.info("智己 getRequestNotify = {}", JSON.toJSONString(record));
            // Rollback posts to the add-points URL, so the order's credits are given back through
            // an accrual marked with PointSubType "Adjust".
            HttpPost httpPost = new HttpPost(zhiJiConfig.getDomainName() + zhiJiConfig.getAddCreditsUrl());

            String talrevexOrderNum = record.getTalrevexOrderNum();
            // If the lookup yields no order, ordersDto is null and the getCredits call below
            // throws, which ends in the null return of the catch.
            OrdersDto ordersDto = (OrdersDto) remoteConsumerOrderSimpleService.findByOrderNum(talrevexOrderNum).getResult();
            //请求body
            ZhijiAddCreditsReqPointList pointList = new ZhijiAddCreditsReqPointList();
            pointList.setAccrualPoints(ordersDto.getCredits().intValue());
            // Only the rollback path sets a point subtype; the add-credits request leaves it
            // unset.
            pointList.setPointSubType("Adjust");
            ZhijiAddCreditsDataReq dataReq = new ZhijiAddCreditsDataReq();
            dataReq.setPointList(pointList);
            ZhijiAddCreditsReqData reqData = new ZhijiAddCreditsReqData();
            reqData.setListOfIMAccruePointsInput(dataReq);
            ZhijiAddCreditsReqBody body = new ZhijiAddCreditsReqBody();
            //获取superId
            ConsumerExtraDto consumerExtraDto = remoteConsumerExtraService.findByConsumerId(record.getConsumerId())
                    .getResult();
            // Unlike the add path, the consumer id is taken from the record as it is, with no
            // parsing.
            if (Objects.isNull(consumerExtraDto) || StringUtils.isBlank(consumerExtraDto.getJson())) {
                throw new BizException("通知回滚 获取用户扩展字段 出错");
            }
            body.setSuperId(JSON.parseObject(consumerExtraDto.getJson()).getString("sid"));
            body.setData(reqData);

            // The "rollback-" prefix keeps the trace and transaction numbers apart from the
            // original order's, e.g. order 123 becomes "rollback-123".
            body.setTraceId(ROLLBACK + talrevexOrderNum);
            body.setTransactionNumber(ROLLBACK + talrevexOrderNum);
            String transactionType = ordersDto.getBrief() + "取消返还";
            // Here an overlong type keeps only its first 28 characters, while the other builders
            // keep 30: a 30-character brief plus the 4-character suffix gives 34 characters, which
            // are cut to 28.
            body.setTransactionType(transactionType.length() > 30 ? transactionType.substring(0, 28) : transactionType); //参数类型不超过30个字符
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            // The rollback time is the current time in month/day/year order, not the order's time.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            body.setTransactionTime(simpleDateFormat.format(new Date()));

            ZhijiAddCreditsRequest request = new ZhijiAddCreditsRequest();
            request.setBody(body);
            // As in the add path, this map is only logged.
            Map<String, Object> map = BeanUtils.transBeanToMap(request);
            LOGGER.info("【智几汽车】通知回滚 加积分请求，url:{},params:{}", zhiJiConfig.getAddCreditsUrl(), JSON.toJSONString(map));

            httpPost.setEntity(new StringEntity(JSON.toJSONString(request), "UTF-8"));
            //加密生成具体参数
            String signature = zhiJiParamTool.buildHttpHeader(body, zhiJiConfig.getAddCreditsUrl(), httpPost);
            if (signature == null) {
                LOGGER.warn("智己-通知回滚参数加密异常，body:{},message:{}", body, JSON.toJSONString(record));
                return null;
            }
            httpPost.setConfig(requestConfig);
            return httpPost;
        } catch (Exception e) {
            LOGGER.warn("【智几汽车】通知回滚 组装加积分接口参数失败", e);
            return null;
        }
    }

    /**
     * 智几汽车——发起扣减积分请求接口
     *
     * @param message 一个请求实例，封装了用户的信息，活动的信息，乃至于系统的信息
     * @return HttpRequestBase
     */
    @Override
    public HttpRequestBase getMqSubCreditsHttpRequest(SubCreditsMsgWrapper message) {
        try {
            // Deduction uses the sub-credits path, and the body is built from plain maps rather
            // than request beans.
            HttpPost httpPost = new HttpPost(zhiJiConfig.getDomainName() + zhiJiConfig.getSubCreditsUrl());
            // description, orderNum and credits come from the query string of the message's
            // httpUrl. superId and TransactionTime come from the sub-credits message params.
            Map<String, String> originData = AssembleTool.getUrlParams(getParamUrl(message.getHttpUrl()));
            LOGGER.info("智己-扣积分参数，params：{}", JSON.toJSONString(originData));
            Map<String, Object> requestParams = Maps.newHashMap();
            // Same default and 30-character cut as in the add path, but applied to the description
            // from the query string.
            String transactionType = StringUtils.isBlank(originData.get("description")) ? "兑换商品" : originData.get("description");
            requestParams.put("TransactionType", transactionType.length() > 30 ? transactionType.substring(0, 30) : transactionType); //参数类型不超过30个字符
            requestParams.put("RedeemNumber", originData.get("orderNum"));
            // TraceId is orderNum plus a random suffix, so it differs each time the request is
            // built, while RedeemNumber stays the plain order number.
            requestParams.put("TraceId", originData.get("orderNum") + zhiJiParamTool.generateRandom());
            // superId and RedeemTime come from the message's own parameter map, under the keys
            // "superId" and "TransactionTime".
            Map<String, String> customParams = message.getSubCreditsMsg().getParams();
            requestParams.put("superId", customParams.get("superId"));
            requestParams.put("RedeemTime", customParams.get("TransactionTime"));
            // SourceCode is the fixed value "TALREVEX" for every deduction.
            requestParams.put("SourceCode", "TALREVEX");
            // The nesting is body → Data → ListOfPointList → PointList, and each map is sized for
            // the entries it holds.
            Map<String, Object> data = new HashMap<>(1);
            Map<String, Object> listOfPointList = new HashMap<>(1);
            Map<String, String> pointList = new HashMap<>(2);
            pointList.put("Type", "Point");
            pointList.put("RedeemPoints", originData.get("credits"));
            listOfPointList.put("PointList", pointList);
            data.put("ListOfPointList", listOfPointList);
            requestParams.put("Data", data);
            // The outer map wraps everything under the key "body", so the entity JSON is
            // {"body":{...}}.
            Map<String, Object> body = new HashMap<>(1);
            body.put("body", requestParams);
            LOGGER.info("智己-扣积分参数，url：{}，body：{}，message：{}", zhiJiConfig.getSubCreditsUrl(), body, JSON.toJSONString(message));
            httpPost.setEntity(new StringEntity(JSON.toJSONString(body), "UTF-8"));
            //加密生成具体参数
            String signature = zhiJiParamTool.buildHttpHeader(body, zhiJiConfig.getSubCreditsUrl(), httpPost);
            if (signature == null) {
                LOGGER.warn("智己-扣积分参数加密异常，body:{},message:{}", body, JSON.toJSONString(message));
                return null;
            }
            httpPost.setConfig(requestConfig);
            return httpPost;
        } catch (Exception e) {
            // Every failure ends in the null return below, the same as a missing signature.
            LOGGER.warn("智己-扣积分参数加密异常，message:{}", JSON.toJSONString(message), e);
        }
        return null;
    }

    /**
     * 出参
     *
     * @param body       结果
     * @param authParams 参数
     * @return 包含了兑吧的一些字段，比如errorMessage的JSON字符串
     */
    @Override
    public String parseCreditsRsp(String body, Boolean addCredits, Map<String, String> authParams) {
        // Neither addCredits nor authParams is read, so add and deduct replies are mapped the same
        // way.
        LOGGER.info("智己-积分返回参数，params：{}", body);
        JSONObject response = JSON.parseObject(body);
        JSONObject result = new JSONObject();
        // TxnId from the reply is passed through as bizId.
        result.put("bizId", response.get("TxnId"));
        // Success needs ErrorCode to equal the string "0": a JSON number 0 is parsed as an
        // Integer, does not equal "0", and so gives "fail".
        if (Objects.equals("0", response.get("ErrorCode"))) {
            result.put("status", "ok");  // 写死成功标志
        } else {
            result.put("status", "fail");
        }
        // ErrorMessage is copied for both outcomes, so a successful result may carry a message as
        // well.
        result.put("errorMessage", response.get("ErrorMessage"));
        return result.toJSONString();
    }

    /**
     * 获取http链接里的参数部分
     *
     * @param url http链接
     * @return 链接的参数部分
     */
    public static String getParamUrl(String url) {
        // Without a '?', indexOf gives -1, so the whole url is returned; "a?b=1" gives "b=1".
        return url.substring(url.indexOf('?') + 1);
    }

    /**
     * Prints the current time in the same MM/dd/yyyy HH:mm:ss pattern that getRequestNotify uses
     * for TransactionTime, with no trailing newline; the formatted string itself is used as the
     * printf format.
     */
    public static void main(String[] args) {
        Date now = new Date();  //创建一个时间对象，获取到当前的时间
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");  //设置时间显示格式
        String str = sdf.format(now);      //将当前时间格式化为指定的格式
        System.out.printf(str);    //输出转换后的时间
    }

    /**
     * The passed id is checked against the configured collection with contains, so an id that is
     * not listed gives false.
     */
    @Override
    public Boolean appIdCheck(Long appId) {
        // Only app ids listed in the ZhiJi config are handled by this strategy.
        return zhiJiConfig.getAppIds().contains(appId);
    }
}
