package com.veldevel.ocp.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Holds the application context for code that is not a bean; set when the context starts.
 */
@Component
public class BeanUtils implements ApplicationContextAware {
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static void publishEvent(Object event) {
        context.publishEvent(event);
    }

    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }
}
