/*
 * Stand-in for the company's credits API library (not served by any registry): the base type of
 * the result of a request sent to the developer's credits interface.
 */
package cn.com.talrevex.api.bo.credits;

import java.io.Serializable;

/**
 * 积分请求结果的基类
 */
public abstract class CreditsResponse implements Serializable {

    private static final long serialVersionUID = 1L;
}
