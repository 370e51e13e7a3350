/*
 * Holds a set of application ids bound from its prefix. The empty default means a lookup finds no
 * id until the setting is given, and duplicate ids in the setting collapse into one.
 */
package cn.com.talrevex.constant;

import java.util.HashSet;
import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 示例银行（青岛农商行）配置
 */
@Configuration
@ConfigurationProperties(prefix = "qingdao-rcb")
public class QingdaoRcbConfig {

    /** 示例银行的应用id */
    private Set<Long> appIdSet = new HashSet<>();

    public Set<Long> getAppIdSet() {
        return appIdSet;
    }

    public void setAppIdSet(Set<Long> appIdSet) {
        this.appIdSet = appIdSet;
    }
}
