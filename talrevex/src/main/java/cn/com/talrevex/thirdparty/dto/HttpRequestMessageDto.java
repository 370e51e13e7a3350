/*
 * Wraps one string-to-string map of HTTP parameters in a Serializable message. The setter stores
 * the given map itself, so later changes to it show through.
 */
package cn.com.talrevex.thirdparty.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * http请求消息
 */
public class HttpRequestMessageDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> httpParams;

    public Map<String, String> getHttpParams() {
        return httpParams;
    }

    public void setHttpParams(Map<String, String> httpParams) {
        this.httpParams = httpParams;
    }
}
