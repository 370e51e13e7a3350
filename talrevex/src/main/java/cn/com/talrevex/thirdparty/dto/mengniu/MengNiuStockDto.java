package cn.com.talrevex.thirdparty.dto.mengniu;

import java.io.Serializable;

/**
 * 蒙牛库存同步请求体，原样序列化后发给蒙牛
 */
public class MengNiuStockDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 商品编码 */
    private String goodsCode;

    /** 库存 */
    private Long stock;

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public Long getStock() {
        return stock;
    }

    public void setStock(Long stock) {
        this.stock = stock;
    }
}
