/*
 * Stand-in for the company's boot library (not served by any registry): the checked business
 * exception whose message is the reason a call failed.
 */
package cn.com.talrevex.boot.exception;

/**
 * 业务异常
 */
public class BizException extends Exception {

    private static final long serialVersionUID = 1L;

    public BizException(String message) {
        super(message);
    }
}
