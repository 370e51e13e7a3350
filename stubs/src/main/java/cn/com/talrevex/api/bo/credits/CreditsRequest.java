/*
 * Stand-in for the company's credits API library (not served by any registry): the base type of a
 * request sent to the developer's credits interface. Only what this service uses is here.
 */
package cn.com.talrevex.api.bo.credits;

import java.io.Serializable;

/**
 * 积分请求的基类
 */
public abstract class CreditsRequest implements Serializable {

    private static final long serialVersionUID = 1L;
}
