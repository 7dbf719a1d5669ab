/*
 * Gets a screen by class, preferring the bean from the application context and otherwise
 * constructing it reflectively with the given parameters.
 */
package su.obvaza.telegram.infrastructure.telegram.session;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.springframework.beans.BeansException;

import su.obvaza.telegram.infrastructure.TelegramContext;
import su.obvaza.telegram.infrastructure.exception.UnexpectedException;
import su.obvaza.telegram.infrastructure.telegram.view.IScreen;

public interface ViewFactory {

    static <T extends IScreen> T resolve(Class<T> classView, Object... params) {
        try {
            return TelegramContext.getBean(classView);
        } catch (BeansException e) {
            try {
                // Fallback when the context has no such bean: the first public constructor is
                // called with params, which must match its parameter list; errors thrown inside
                // the constructor come back wrapped in RuntimeException.
                Constructor[] constructors = classView.getConstructors();
                return (T) constructors[0].newInstance(params);
            } catch (InstantiationException | IllegalAccessException e1) {
                throw new UnexpectedException(e1);
            } catch (InvocationTargetException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

}
