/*
 * Exposes the remote payment request interface as a REST controller. Each of its two methods
 * passes its arguments unchanged to the injected WxPayService, returns that service's string
 * result and lets any BizException propagate.
 */
package cn.com.talrevex.remoteimpl;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.service.WxPayService;
import cn.com.talrevex.thirdparty.api.RemoteWxPayService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RemoteWxPayServiceImpl implements RemoteWxPayService {
    @Autowired
    private WxPayService wxPayService;

    @Override
    public String sendPostRequest(String url, String requestStr, boolean useKey, String apiCert, String mchId) throws BizException {
        return wxPayService.sendPostRequest(url, requestStr, useKey, apiCert, mchId);
    }

    @Override
    public String sendGetRequest(String url) throws BizException {
        return wxPayService.sendGetRequest(url);
    }
}
