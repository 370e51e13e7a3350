/*
 * Exposes the bank integration's remote service over REST. The user info, task list and task
 * status calls check their inputs and delegate to hsbcApiStrategy, while getHsbcConfig copies the
 * injected HsbcConfig into a DTO. The three delegating methods handle bad input differently: null,
 * an empty list and an exception.
 */
package cn.com.talrevex.remoteimpl.hsbc;

import cn.com.talrevex.biz.credits.strategy.Impl.HsbcApiStrategy;
import cn.com.talrevex.constant.hsbc.HsbcConfig;
import cn.com.talrevex.thirdparty.api.hsbc.RemoteHsbcBankServcie;
import cn.com.talrevex.thirdparty.dto.hsbc.HsbcConfigDTO;
import cn.com.talrevex.thirdparty.dto.hsbc.HsbcPointTask;
import cn.com.talrevex.thirdparty.dto.hsbc.TaskStatusQuery;
import cn.com.talrevex.thirdparty.dto.hsbc.TaskStatusRespData;
import cn.com.talrevex.thirdparty.dto.hsbc.UserInfoDto;
import cn.hutool.core.bean.BeanUtil;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RemoteHsbcBankServcieImpl implements RemoteHsbcBankServcie {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteHsbcBankServcieImpl.class);

    @Autowired
    private HsbcApiStrategy hsbcApiStrategy;

    @Autowired
    private HsbcConfig hsbcConfig;

    /**
     * 获取汇丰用户信息
     *
     * @param hsbcOpenId
     * @param hsbcAppId
     * @param talrevexAppId
     * @return
     */
    @Override
    public UserInfoDto getUserInfo(String hsbcOpenId, String hsbcAppId,Long talrevexAppId) {
        // A blank open id or app id is logged and answered with null rather than an exception;
        // talrevexAppId is passed through unchecked.
        if(StringUtils.isBlank(hsbcOpenId) || StringUtils.isBlank(hsbcAppId)){
            LOGGER.warn("获取汇丰用户信息，参数有误，hsbcOpenId={} hsbcAppId={}",hsbcOpenId,hsbcAppId);
            return null;
        }

        return hsbcApiStrategy.getUserInfo(hsbcOpenId,hsbcAppId,talrevexAppId);
    }

    /**
     * 查询任务列表
     *
     * @param talrevexAppId
     * @return
     */
    @Override
    public List<HsbcPointTask> queryTaskList(Long talrevexAppId) {
        if(Objects.isNull(talrevexAppId)){
            // A null app id yields an empty, immutable list without calling the strategy.
            return Collections.emptyList();
        }
        return hsbcApiStrategy.queryPointTaskList(talrevexAppId);
    }

    /**
     * 任务状态查询
     *
     * @param queryParams
     * @return
     */
    @Override
    public TaskStatusRespData doTaskStatusQuery(TaskStatusQuery queryParams) {
        // A blank partner user id or a missing app id throws IllegalArgumentException whose
        // message includes the whole query as JSON.
        if(StringUtils.isBlank(queryParams.getPartnerUserId()) || Objects.isNull(queryParams.getTalrevexAppId())){
            throw new IllegalArgumentException(String.format("[hsbc]参数异常 queryParams = %s",
                    JSON.toJSONString(queryParams)));
        }
        return hsbcApiStrategy.doTaskStatusQuery(queryParams);
    }

    @Override
    public HsbcConfigDTO getHsbcConfig() {
        // BeanUtil.copyProperties copies the same-named properties into a new DTO. Each per-app
        // map and the app id list are then set explicitly from hsbcConfig's getters, so the DTO
        // carries them whatever the property copy did.
        HsbcConfigDTO hsbcConfigDTO = BeanUtil.copyProperties(hsbcConfig, HsbcConfigDTO.class);
        hsbcConfigDTO.setAppId2HsbcKeyConfMap(hsbcConfig.getAppId2HsbcKeyConfMap());
        hsbcConfigDTO.setAppId2JwtKeyConfMap(hsbcConfig.getAppId2JwtKeyConfMap());
        hsbcConfigDTO.setAppId2PointTaskListUrlMap(hsbcConfig.getAppId2PointTaskListUrlMap());
        hsbcConfigDTO.setAppId2PointTaskStatusUrlMap(hsbcConfig.getAppId2PointTaskStatusUrlMap());
        hsbcConfigDTO.setAppId2RsaTalrevexPrivateKeyConfMap(hsbcConfig.getAppId2RsaTalrevexPrivateKeyConfMap());
        hsbcConfigDTO.setAppId2RsaTalrevexPrivateKeyMap(hsbcConfig.getAppId2RsaTalrevexPrivateKeyMap());
        hsbcConfigDTO.setAppId2UserInfoUrlMap(hsbcConfig.getAppId2UserInfoUrlMap());
        hsbcConfigDTO.setAppId2HsbcPublicKeyMap(hsbcConfig.getAppId2HsbcPublicKeyMap());
        hsbcConfigDTO.setAppIds(hsbcConfig.getAppIds());
        return hsbcConfigDTO;
    }
}
