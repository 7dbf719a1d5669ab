/*
 * Static bridge that lets code which is not a bean fetch Spring beans. At startup Spring calls
 * setApplicationContext on this component, which stores the context in a static field. getBean
 * delegates to it and passes any arguments on to bean creation. Before that call the field is null
 * and getBean fails.
 */
package su.obvaza.telegram.infrastructure;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class TelegramContext implements ApplicationContextAware {
    private static ApplicationContext context;

    public static <T> T getBean(Class<T> beanClass, Object... args) {
        return context.getBean(beanClass, args);
    }

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        setContext(context);
    }

    private static synchronized void setContext(ApplicationContext context) {
        TelegramContext.context = context;
    }
}
