/*
 * Unchecked exception that carries only a message, so callers need not declare or catch it.
 */
package cn.com.talrevex.biz.Exception;

/**
 * 第三方接口调用异常
 */
public class ThirdpatyException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * 构造函数
	 * @param message 异常消息
	 */
	public ThirdpatyException(String message) {
		super(message);
	}
}
