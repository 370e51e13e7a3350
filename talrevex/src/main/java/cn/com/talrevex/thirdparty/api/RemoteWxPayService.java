package cn.com.talrevex.thirdparty.api;

import cn.com.talrevex.boot.exception.BizException;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 微信支付请求转发
 */
@RequestMapping("/remoteWxPayService")
public interface RemoteWxPayService {

    /**
     * POST方式请求微信支付接口
     *
     * @param url        请求地址
     * @param requestStr 请求参数
     * @param useKey     是否需要使用证书
     * @param apiCert    PKCS12证书文件内容（base64）
     * @param mchId      商户id，同时作为证书密码
     * @return 微信返回数据
     * @throws BizException 参数缺失或请求失败
     */
    @PostMapping("/sendPostRequest")
    String sendPostRequest(@RequestParam(value = "url", required = false) String url,
                           @RequestParam(value = "requestStr", required = false) String requestStr,
                           @RequestParam(value = "useKey", defaultValue = "false") boolean useKey,
                           @RequestParam(value = "apiCert", required = false) String apiCert,
                           @RequestParam(value = "mchId", required = false) String mchId) throws BizException;

    /**
     * GET方式进行请求
     *
     * @param url 请求地址
     * @return 微信返回数据
     * @throws BizException url为空或请求失败
     */
    @PostMapping("/sendGetRequest")
    String sendGetRequest(@RequestParam(value = "url", required = false) String url) throws BizException;
}
