package cn.com.talrevex.thirdparty.dto.kouweiwang;

import java.io.Serializable;

/**
 * kww开发者响应体（解密后）
 */
public class KwwRespBodyDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 处理结果，T为成功 */
    private String result;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
