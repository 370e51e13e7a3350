/*
 * Exposes the mall exchange notification as a remote endpoint: it logs the incoming record,
 * ignores it when its app id is not one of the configured bank apps, and otherwise saves it at
 * once through QingdaoRcbBankApi.
 */
package cn.com.talrevex.remoteimpl.rcb;

import cn.com.talrevex.biz.credits.QingdaoRcbBankApi;
import cn.com.talrevex.thirdparty.api.rcb.RemoteRcbBankService;
import cn.com.talrevex.thirdparty.dto.reconciliation.ReconciliationRecordDto;

import com.alibaba.fastjson.JSON;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

/**
 * 普兑通知
 *
 */
@RestController
public class RemoteRcbBankServiceImpl implements RemoteRcbBankService {
    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteRcbBankServiceImpl.class);
    @Autowired
    private QingdaoRcbBankApi qingdaoRcbBankApi;

    @Override
    public void mallExchangeNotify(ReconciliationRecordDto reconciliationRecordDto) {
        LOGGER.info("示例银行普兑通知，reconciliationRecordDto:{}",JSON.toJSON(reconciliationRecordDto));
        // A null app id also returns here, since the check treats null as not a bank app.
        if (!qingdaoRcbBankApi.isQingdaoRcbBank(reconciliationRecordDto.getAppId())){
            return;
        }
        qingdaoRcbBankApi.mallExchangeNotify(reconciliationRecordDto);
    }
}
