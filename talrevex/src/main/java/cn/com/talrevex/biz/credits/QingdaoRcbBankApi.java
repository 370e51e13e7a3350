/*
 * Builds reconciliation records for credit deductions and additions sent to the configured bank
 * apps, then later fills in each call's outcome. The request-side methods turn the outgoing
 * message into a ReconciliationRecordDto: uid and credits come from the URL query or the consume
 * params, and opId comes from the business params. They hand the save to the shared executor and
 * return their input unchanged, so callers can pass it straight on. parseCreditsRsp later sends a
 * second write for the same order number, app, log type and operation type, carrying a success or
 * fail status and a shortened body. Exceptions inside the background tasks are only logged and
 * never reach the caller.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.api.bo.subcredits.SubCreditsMsgDto;
import cn.com.talrevex.constant.QingdaoRcbConfig;
import cn.com.talrevex.credits.sdk.CreditConsumeParams;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.order.center.api.dto.CreditsMessage;
import cn.com.talrevex.service.reconciliation.ReconciliationRecordService;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.thirdparty.dto.reconciliation.ReconciliationRecordDto;
import cn.com.talrevex.thirdparty.enums.reconciliation.ReconciliationLogTypeEnum;
import cn.com.talrevex.thirdparty.enums.reconciliation.ReconciliationRespStatusEnum;
import cn.com.talrevex.tool.AssembleTool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class QingdaoRcbBankApi {
    private static final Logger logger = LoggerFactory.getLogger(QingdaoRcbBankApi.class);
    @Autowired
    private QingdaoRcbConfig qingdaoRcbConfig;
    @Autowired
    private ExecutorService executorService;
    @Autowired
    private ReconciliationRecordService reconciliationRecordService;

    /**
     * A null app id, or a null or empty configured set, gives false, so with no configuration no
     * app counts as a bank app.
     */
    public boolean isQingdaoRcbBank(Long appId){
        if (appId == null || CollectionUtils.isEmpty(qingdaoRcbConfig.getAppIdSet())){
            return false;
        }

        return qingdaoRcbConfig.getAppIdSet().contains(appId);
    }

    /**
     * 调用开发者系统扣除积分
     * 对账记录
     */
    public CreditsMessage getSubCreditsMessage(CreditsMessage request) {
        // Everything after the first '?' is read as the auth query, so 'a?uid=7&credits=10' gives
        // 'uid=7&credits=10'; with no '?', indexOf returns -1 and the whole URL is parsed.
        String url = request.getHttpUrl();
        //认证参数
        String authParams = url.substring(url.indexOf('?') + 1);
        //业务参数
        ReconciliationRecordDto dto = wrapReconciliationLog(Long.valueOf(request.getAppId()), request.getRelationId(),
                request.getRelationType(), authParams, request.getParams(), ReconciliationLogTypeEnum.SUB_CREDITS);
        // The save runs on the executor so the deduction call is not held up; the caller gets the
        // same request back whether or not the save later succeeds.
        executorService.execute(() -> {
            try{
                reconciliationRecordService.saveOrUpdate(dto);
            }catch (Exception e) {
                logger.error("save示例银行对账记录出错, appId:{}, relationId:{}, optId:{}, relationType:{}, ", dto.getAppId(), dto.getOrderNum(),
                        dto.getOptId(), dto.getOptType(), e);
            }
        });
        //返回旧参数
        return request;
    }

    /**
     * 扣积分对帐（以实际调用积分消耗接口的信息为准）
     * 对账记录
     */
    public SubCreditsMsgWrapper getSubCreditsMessage(SubCreditsMsgWrapper subCreditsMsgWrapper) {

        // Unlike the URL-based overload, uid and credits are taken from the CreditConsumeParams
        // actually sent, and the relation type's message text becomes the operation type.
        ReconciliationRecordDto dto = wrapReconciliationLog(subCreditsMsgWrapper);
        executorService.execute(() -> {
            try{
                reconciliationRecordService.saveOrUpdate(dto);
            }catch (Exception e) {
                logger.error("save示例银行对账记录出错, appId:{}, relationId:{}, optId:{}, relationType:{}, ", dto.getAppId(), dto.getOrderNum(),
                        dto.getOptId(), dto.getOptType(), e);
            }
        });
        //返回旧参数
        return subCreditsMsgWrapper;
    }

    private ReconciliationRecordDto wrapReconciliationLog(SubCreditsMsgWrapper subCreditsMsgWrapper){
        SubCreditsMsgDto subCreditsMsgDto = subCreditsMsgWrapper.getSubCreditsMsg();
        CreditConsumeParams creditConsumeParams = subCreditsMsgDto.getCreditConsumeParams();
        //业务参数
        Map<String, String> paramMap = subCreditsMsgDto.getParams();
        ReconciliationRecordDto reconciliationRecordDto = new ReconciliationRecordDto();
        reconciliationRecordDto.setOrderNum(subCreditsMsgDto.getRelationId());
        reconciliationRecordDto.setPartnerUserId(creditConsumeParams.getUid());
        reconciliationRecordDto.setLogType(ReconciliationLogTypeEnum.SUB_CREDITS.getCode());
        reconciliationRecordDto.setSendTime(new Date());
        // The opId is read only from non-empty params; otherwise optId stays unset on the record.
        if (MapUtils.isNotEmpty(paramMap)){
            reconciliationRecordDto.setOptId(paramMap.get("opId"));
        }
        if (subCreditsMsgDto.getRelationType() != null){
            reconciliationRecordDto.setOptType(subCreditsMsgDto.getRelationType().getMsg());
        }
        reconciliationRecordDto.setCredits(creditConsumeParams.getCredits());
        reconciliationRecordDto.setAppId(subCreditsMsgDto.getAppId());

        return reconciliationRecordDto;
    }

    /**
     * A blank credits value leaves credits unset, but a non-numeric one makes Long.valueOf throw
     * here, before any save task is submitted, so the exception reaches the public caller.
     */
    private ReconciliationRecordDto wrapReconciliationLog(Long appId, String relationId, String relationType, String authParams,
                                                          Map<String, String> paramMap, ReconciliationLogTypeEnum logTypeEnum) {
        Map<String,String> authParamMap = AssembleTool.getUrlParams(authParams);
        ReconciliationRecordDto reconciliationRecordDto = new ReconciliationRecordDto();
        reconciliationRecordDto.setOrderNum(relationId);
        reconciliationRecordDto.setPartnerUserId(authParamMap.get("uid"));
        reconciliationRecordDto.setLogType(logTypeEnum.getCode());
        reconciliationRecordDto.setSendTime(new Date());
        if (MapUtils.isNotEmpty(paramMap)){
            reconciliationRecordDto.setOptId(paramMap.get("opId"));
        }
        if (StringUtils.isNotBlank(relationType)){
            reconciliationRecordDto.setOptType(relationType);
        }
        String credits = authParamMap.get("credits");
        if (StringUtils.isNotBlank(credits)){
            reconciliationRecordDto.setCredits(Long.valueOf(credits));
        }
        reconciliationRecordDto.setAppId(appId);

        return reconciliationRecordDto;
    }

    /**
     * Same flow as the URL-based deduction path, except the record is tagged ADD_CREDITS.
     */
    public CreditsMessageDto getAddCreditsMessage(CreditsMessageDto request) {
        String url = request.getHttpUrl();
        //认证参数
        String authParams = url.substring(url.indexOf('?') + 1);
        //业务参数
        ReconciliationRecordDto dto = wrapReconciliationLog(Long.valueOf(request.getAppId()), request.getRelationId(),
                request.getRelationType(), authParams, request.getParams(), ReconciliationLogTypeEnum.ADD_CREDITS);
        executorService.execute(() -> {
            try{
                reconciliationRecordService.saveOrUpdate(dto);
            }catch (Exception e) {
                logger.error("save示例银行对账记录出错, appId:{}, relationId:{}, optId:{}, relationType:{}, ", dto.getAppId(), dto.getOrderNum(),
                        dto.getOptId(), dto.getOptType(), e);
            }
        });
        //返回旧参数
        return request;

    }
    //普兑通知积分记录
    public void mallExchangeNotify(ReconciliationRecordDto dto){
        // Runs on the caller's thread, unlike the other writers, so a failed save propagates to
        // the caller.
        reconciliationRecordService.saveOrUpdate(dto);
    }

    /**
     * 更新扣、返积分响应数据
     */
    public String parseCreditsRsp(Long appId, String body, Boolean addCredits, String relationId, String relationType){
        // The log type starts as SUB_CREDITS and switches to ADD_CREDITS when addCredits is true;
        // the Boolean is unboxed inside the task, so a null value ends in the catch block and is
        // only logged.
        executorService.execute(() -> {
            try{
                ReconciliationRecordDto reconciliationRecordDto = new ReconciliationRecordDto();
                reconciliationRecordDto.setOrderNum(relationId);
                reconciliationRecordDto.setLogType(ReconciliationLogTypeEnum.SUB_CREDITS.getCode());
                reconciliationRecordDto.setAppId(appId);
                reconciliationRecordDto.setOptType(relationType);
                if (addCredits){
                    reconciliationRecordDto.setLogType(ReconciliationLogTypeEnum.ADD_CREDITS.getCode());
                }

                parseRespBody(body, reconciliationRecordDto);
                // This uses update rather than saveOrUpdate, so it relies on the record written
                // earlier by one of the request-side methods.
                reconciliationRecordService.update(reconciliationRecordDto);
            }catch (Exception e) {
                logger.error("update示例银行响应结果出错, appId:{}, relationId:{}, relationType:{}, body:{}, ", appId, relationId,
                        relationType, body, e);
            }
        });

        // The body is returned at once; the record update happens later on the executor.
        return body;
    }

    /**
     * A blank body leaves status and body unset; otherwise the status defaults to FAIL and becomes
     * SUCCESS only when the 'status' key equals success or ok, ignoring case, so {"status":"OK"}
     * passes while {"status":"done"} or no key fails.
     */
    private void parseRespBody(String body, ReconciliationRecordDto dto) {
        String respBody = body;
        if (StringUtils.isNotBlank(body)){
            dto.setResponseStatus(ReconciliationRespStatusEnum.FAIL.getCode());
            // Text that is not a JSON object makes parseObject throw, which ends the task in the
            // caller's catch block with no update.
            JSONObject json = JSON.parseObject(body);
            if (json != null && ("success".equalsIgnoreCase(json.getString("status")) || "ok".equalsIgnoreCase(json.getString("status")))){
                dto.setResponseStatus(ReconciliationRespStatusEnum.SUCCESS.getCode());
            }

            //responseBody字段限制255长度
            if (respBody.length() > 255){
                // Only the stored copy is cut, and the status was already judged from the full
                // body; a 300-character body keeps its first 255 characters.
                respBody = respBody.substring(0, 255);
            }

            dto.setResponseBody(respBody);
        }
    }
}
