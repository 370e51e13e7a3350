package cn.com.talrevex.tool;

/**
 * 错误码
 */
public enum ErrorCode {

    /** 参数错误 */
    E0001001("0001001");

    private final String errorCode;

    ErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
