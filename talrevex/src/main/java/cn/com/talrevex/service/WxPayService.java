package cn.com.talrevex.service;

import cn.com.talrevex.boot.exception.BizException;

public interface WxPayService {
    /**
     * POST方式请求微信支付接口
     *
     * @param url        请求地址
     * @param requestStr 请求参数
     * @param useKey     是否需要使用证书
     * @param apiCert    证书文件
     * @param mchId      商户id
     * @return 微信返回数据
     * @throws BizException 参数缺失或请求失败
     */
    public String sendPostRequest(String url, String requestStr, boolean useKey, String apiCert, String mchId) throws BizException;

    /**
     * GET方式进行请求
     *
     * @param url 请求地址
     * @return 微信返回数据
     * @throws BizException url为空或请求失败
     */
    public String sendGetRequest(String url) throws BizException;
}
