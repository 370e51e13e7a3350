/*
 * Stand-in for the consumer-center API (another server's, not served by any registry): a
 * consumer's extra data, kept as a JSON text.
 */
package cn.com.talrevex.consumer.center.api.dto;

import java.io.Serializable;

/**
 * 用户扩展信息
 */
public class ConsumerExtraDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String json;

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
