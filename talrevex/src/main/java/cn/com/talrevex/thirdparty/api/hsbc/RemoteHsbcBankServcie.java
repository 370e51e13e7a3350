package cn.com.talrevex.thirdparty.api.hsbc;

import cn.com.talrevex.thirdparty.dto.hsbc.HsbcConfigDTO;
import cn.com.talrevex.thirdparty.dto.hsbc.HsbcPointTask;
import cn.com.talrevex.thirdparty.dto.hsbc.TaskStatusQuery;
import cn.com.talrevex.thirdparty.dto.hsbc.TaskStatusRespData;
import cn.com.talrevex.thirdparty.dto.hsbc.UserInfoDto;

import java.util.List;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 汇丰银行接口
 */
@RequestMapping("/remoteHsbcBankServcie")
public interface RemoteHsbcBankServcie {

    /**
     * 获取汇丰用户信息
     * @param hsbcOpenId 汇丰用户openId
     * @param hsbcAppId 汇丰应用id
     * @param talrevexAppId 兑吧应用id
     * @return 用户信息，参数有误或汇丰返回失败时为null
     */
    @PostMapping("/getUserInfo")
    UserInfoDto getUserInfo(@RequestParam(value = "hsbcOpenId", required = false) String hsbcOpenId,
                            @RequestParam(value = "hsbcAppId", required = false) String hsbcAppId,
                            @RequestParam(value = "talrevexAppId", required = false) Long talrevexAppId);

    /**
     * 查询积分任务列表
     * @param talrevexAppId 兑吧应用id
     * @return 全部积分任务，查询失败时为空集合
     */
    @PostMapping("/queryTaskList")
    List<HsbcPointTask> queryTaskList(@RequestParam(value = "talrevexAppId", required = false) Long talrevexAppId);

    /**
     * 查询积分任务状态
     * @param queryParams 查询参数，partnerUserId与talrevexAppId必填
     * @return 任务状态，查询失败时taskStatusList为空
     */
    @PostMapping("/doTaskStatusQuery")
    TaskStatusRespData doTaskStatusQuery(@RequestBody TaskStatusQuery queryParams);

    /**
     * 查询汇丰接口配置
     * @return 配置
     */
    @PostMapping("/getHsbcConfig")
    HsbcConfigDTO getHsbcConfig();
}
