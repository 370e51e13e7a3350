/*
 * Stand-in for the company's RPC library (not served by any registry): the result wrapper of a
 * remote call, telling success and carrying its value.
 */
package cn.com.talrevex.wolf.dubbo;

import java.io.Serializable;

/**
 * 远程调用结果
 */
public class DubboResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean success;
    private final T result;

    private DubboResult(boolean success, T result) {
        this.success = success;
        this.result = result;
    }

    public static <T> DubboResult<T> successResult(T result) {
        return new DubboResult<>(true, result);
    }

    public static <T> DubboResult<T> failResult() {
        return new DubboResult<>(false, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getResult() {
        return result;
    }
}
