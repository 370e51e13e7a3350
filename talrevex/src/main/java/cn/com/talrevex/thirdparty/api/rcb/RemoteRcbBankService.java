package cn.com.talrevex.thirdparty.api.rcb;

import cn.com.talrevex.thirdparty.dto.reconciliation.ReconciliationRecordDto;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 银行普兑通知
 */
@RequestMapping("/remoteRcbBankService")
public interface RemoteRcbBankService {

    /**
     * 普兑通知，记录对账记录
     * @param reconciliationRecordDto 对账记录
     */
    @PostMapping("/mallExchangeNotify")
    void mallExchangeNotify(@RequestBody ReconciliationRecordDto reconciliationRecordDto);
}
