/*
 * Stores the ApplicationContext in a static field when Spring creates this bean, so static code
 * can read the gateway.key setting. getKey works only after such a context exists.
 */
package cn.solrino.common.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 持有 Spring 上下文，供静态方法读取配置
 */
@Component
public class SpringContextUtil implements ApplicationContextAware {

    /**
     * 加密密钥的配置项
     */
    public static final String KEY_PROPERTY = "gateway.key";

    /**
     * Static and overwritten by each context that creates this bean, so the last context created
     * wins.
     */
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    /**
     * 配置的加密密钥（gateway.key），未配置时报错
     */
    public static String getKey() {
        if (context == null) {
            throw new IllegalStateException("ApplicationContext not set yet");
        }
        return context.getEnvironment().getRequiredProperty(KEY_PROPERTY);
    }
}
