package cn.com.talrevex.tool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对外http请求日志，单独的logger便于归集
 */
public final class HttpRequestLog {

    private static final Logger LOGGER = LoggerFactory.getLogger("HttpRequestLog");

    private HttpRequestLog() {
    }

    public static void logUrl(String message) {
        LOGGER.info(message);
    }
}
