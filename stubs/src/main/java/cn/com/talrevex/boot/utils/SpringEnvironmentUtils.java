/*
 * Stand-in for the company's boot library (not served by any registry): tells from the active
 * Spring profiles whether the service runs in the test or the pre-release environment.
 */
package cn.com.talrevex.boot.utils;

import java.util.Arrays;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 运行环境判断
 */
@Component
public class SpringEnvironmentUtils implements EnvironmentAware {

    private static volatile Environment environment;

    @Override
    public void setEnvironment(Environment env) {
        environment = env;
    }

    public static boolean isTestEnv() {
        return hasProfile("test");
    }

    public static boolean isPreEnv() {
        return hasProfile("pre");
    }

    private static boolean hasProfile(String profile) {
        return environment != null && Arrays.asList(environment.getActiveProfiles()).contains(profile);
    }
}
