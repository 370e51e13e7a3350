/*
 * Carries the outer response envelope: a code and message next to the encrypted payload object.
 * The @NotBlank and @NotNull constraints only take effect when a Bean Validation validator is run
 * on an instance.
 */
package cn.com.talrevex.dto.hsbc.common;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * 汇丰接口响应报文，业务数据在hsbcRespData中加密传输
 */
public class HsbcRespBody {

    /** 响应码，10000为成功 */
    @NotBlank
    private String code;

    /** 响应信息 */
    private String message;

    /** 加密的业务数据 */
    @NotNull
    private HsbcRespData hsbcRespData;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns the payload exactly as received; its business fields are readable only after
     * decryption.
     */
    public HsbcRespData getHsbcRespData() {
        return hsbcRespData;
    }

    public void setHsbcRespData(HsbcRespData hsbcRespData) {
        this.hsbcRespData = hsbcRespData;
    }
}
