package cn.com.talrevex.thirdparty.api.mengniu;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.thirdparty.dto.mengniu.MengNiuGoodsDto;
import cn.com.talrevex.thirdparty.dto.mengniu.MengNiuStockDto;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 蒙牛商品、库存同步
 */
@RequestMapping("/remoteMengNiuService")
public interface RemoteMengNiuService {

    /**
     * 同步商品
     * @throws BizException 同步失败
     */
    @PostMapping("/syncGoods")
    void syncGoods(@RequestBody MengNiuGoodsDto mengNiuGoodsDto) throws BizException;

    /**
     * 同步库存
     * @throws BizException 同步失败
     */
    @PostMapping("/syncStock")
    void syncStock(@RequestBody MengNiuStockDto mengNiuStockDto) throws BizException;
}
