package cn.com.talrevex.tool;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * url参数拼装、解析
 */
public final class AssembleTool {

    private AssembleTool() {
    }

    /**
     * 解析url参数串 a=1&amp;b=2，值做url解码
     * @param params 问号后的参数串
     * @return 参数map，参数串为空时为空map
     */
    public static Map<String, String> getUrlParams(String params) {
        Map<String, String> map = new HashMap<>();
        if (StringUtils.isBlank(params)) {
            return map;
        }
        for (String pair : params.split("&")) {
            if (StringUtils.isEmpty(pair)) {
                continue;
            }
            int index = pair.indexOf('=');
            String key = index < 0 ? pair : pair.substring(0, index);
            String value = index < 0 ? "" : pair.substring(index + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /**
     * 把参数url编码后拼到地址后面
     * @param url 不带参数的地址
     * @param params 参数
     * @return 带参数的地址
     */
    public static String assembleUrl(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? '&' : '?');
        params.forEach((key, value) -> sb.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=')
                .append(value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8)).append('&'));
        return sb.substring(0, sb.length() - 1);
    }
}
