package cn.com.talrevex.biz.Exception;

/**
 * 自定义异常
 *
 */
public class KwwException extends RuntimeException {


	/**
	 * Unchecked, so callers need not declare it; every constructor passes its arguments straight
	 * to RuntimeException.
	 */
	private static final long serialVersionUID = -8661231496869249633L;

	/**
	 * 构造函数
	 */
	public KwwException() {
		super();
	}

	/**
	 * 构造函数
	 * @param message 异常消息
	 */
	public KwwException(String message) {
		super(message);
	}

	/**
	 * 构造函数
	 * @param message 异常消息
	 * @param cause   异常
	 */
	public KwwException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * 构造函数
	 * @param cause 异常
	 */
	public KwwException(Throwable cause) {
		super(cause);
	}

}
