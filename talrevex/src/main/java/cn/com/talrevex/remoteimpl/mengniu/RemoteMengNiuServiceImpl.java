/*
 * Pushes goods and stock data to a third-party HTTP API as JSON, appending an access token to each
 * URL. The token comes from Redis when present; otherwise it is fetched with the configured app id
 * and secret and cached for slightly less than its reported lifetime. Both sync methods share one
 * check: the reply must carry ec 200, em "success" and data.success true, or a BizException is
 * thrown.
 */
package cn.com.talrevex.remoteimpl.mengniu;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.config.MengNiuConfig;
import cn.com.talrevex.thirdparty.api.mengniu.RemoteMengNiuService;
import cn.com.talrevex.thirdparty.dto.mengniu.MengNiuGoodsDto;
import cn.com.talrevex.thirdparty.dto.mengniu.MengNiuStockDto;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RemoteMengNiuServiceImpl implements RemoteMengNiuService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteMengNiuServiceImpl.class);

    @Resource(name = "stringRedisTemplate")
    private StringRedisTemplate redisTemplate;

    /**
     * A single fixed Redis key, so one cached token serves every call made through this bean until
     * it expires.
     */
    private String mengniuAccessTokenKey="mengniu-accesstoken-key";

    @Autowired
    private MengNiuConfig mengNiuConfig;

    @Override
    public void syncGoods(MengNiuGoodsDto mengNiuGoodsDto) throws BizException {
        // getAccessToken runs before the POST, so a failed token fetch throws BizException and no
        // goods request is sent; the log lines below print the base URL only, without the token
        // query.
        String syncGoodsUrl = mengNiuConfig.getSyncGoodsUrl() + "?accessToken=" + getAccessToken();
        String param = JSONObject.toJSONString(mengNiuGoodsDto);
        LOGGER.info("蒙牛syncGoods，url:{}，param:{}", mengNiuConfig.getSyncGoodsUrl(), param);
        String body = HttpUtil.post(syncGoodsUrl, param);
        LOGGER.info("蒙牛syncGoods，url:{}，param:{},body:{}", mengNiuConfig.getSyncGoodsUrl(), param, body);
        if (check(body)) {
            return;
        }
        throw new BizException("蒙牛同步商品失败");
    }

    @Override
    public void syncStock(MengNiuStockDto mengNiuStockDto) throws BizException {
        String syncStockUrl = mengNiuConfig.getSyncStockUrl() + "?accessToken=" + getAccessToken();
        String param = JSONObject.toJSONString(mengNiuStockDto);
        LOGGER.info("蒙牛syncStock，url:{}，param:{}", mengNiuConfig.getSyncStockUrl(), param);
        String body = HttpUtil.post(syncStockUrl, param);
        LOGGER.info("蒙牛syncStock，url:{}，param:{},body:{}", mengNiuConfig.getSyncStockUrl(), param, body);
        if (check(body)) {
            return;
        }
        throw new BizException("蒙牛同步库存失败");
    }

    /**
     * True only when the outer envelope passes isSucc and data is a non-null object whose success
     * field is Boolean true; a missing data object or a missing or false success field yields
     * false, and the caller then throws.
     */
    private boolean check(String body) {
        JSONObject jsonObject = JSONObject.parseObject(body);
        if (isSucc(jsonObject)) {
            JSONObject data = jsonObject.getJSONObject("data");
            if (Objects.nonNull(data)) {
                if (Boolean.TRUE.equals(data.getBoolean("success"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private String getAccessToken() throws BizException {
        String accessToken = redisTemplate.opsForValue().get(mengniuAccessTokenKey);
        // isNotEmpty treats both null (key absent or expired) and an empty string as a miss, so
        // either case falls through to a fresh fetch.
        if (StringUtils.isNotEmpty(accessToken)){
            return accessToken;
        }
        String accessTokenUrl = mengNiuConfig.getAccessTokenUrl();
        LOGGER.info("蒙牛getAccessToken，url:{}", accessTokenUrl);
        accessTokenUrl = accessTokenUrl + "?appid=" + mengNiuConfig.getMengniuAppId() + "&secret=" + mengNiuConfig.getMengniuSecret();
        String body = HttpUtil.get(accessTokenUrl);
        LOGGER.info("蒙牛getAccessToken-result，body:{}", body);
        JSONObject jsonObject = JSONObject.parseObject(body);
        if (isSucc(jsonObject)) {
            JSONObject data = jsonObject.getJSONObject("data");
            accessToken = data.getString("accessToken");
            Integer expiresIn = data.getInteger("expiresIn");//秒
            if (StringUtils.isNotEmpty(accessToken)&&Objects.nonNull(expiresIn)) {
                // Expiry is shortened by 100 seconds so the cached token lapses before the remote
                // one; for expiresIn 7200 the key lives 7100 seconds.
                redisTemplate.opsForValue().set(mengniuAccessTokenKey,accessToken,expiresIn-100, TimeUnit.SECONDS);
                return accessToken;
            }
        }
        // Reached when the envelope fails isSucc or when accessToken or expiresIn is missing;
        // nothing is cached in that case.
        throw new BizException("蒙牛获取accessToken失败");
    }

    private boolean isSucc(JSONObject jsonObject) {
        return Objects.equals(jsonObject.getInteger("ec"), 200) && Objects.equals(jsonObject.getString("em"), "success");
    }
}
