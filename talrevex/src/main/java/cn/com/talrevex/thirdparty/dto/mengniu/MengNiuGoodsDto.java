package cn.com.talrevex.thirdparty.dto.mengniu;

import java.io.Serializable;

/**
 * 蒙牛商品同步请求体，原样序列化后发给蒙牛
 */
public class MengNiuGoodsDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 商品编码 */
    private String goodsCode;

    /** 商品名称 */
    private String goodsName;

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }
}
