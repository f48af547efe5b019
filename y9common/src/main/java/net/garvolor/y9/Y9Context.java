/*
 * Gives static code access to Spring beans: Spring calls setApplicationContext once this class is
 * registered as a bean, and getBean and getContextPath read that stored context, so calling them
 * earlier throws a NullPointerException.
 */
package net.garvolor.y9;

import javax.servlet.ServletContext;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class Y9Context implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    public static Object getBean(String name) {
        return applicationContext.getBean(name);
    }

    public static <T> T getBean(Class<T> type) {
        return applicationContext.getBean(type);
    }

    public static String getContextPath() {
        return getBean(ServletContext.class).getContextPath();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        Y9Context.applicationContext = applicationContext;
    }
}
