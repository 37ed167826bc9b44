// Stand-in for the host's event publisher: calls the @EventListener methods of registered listeners.
package org.example.host.services;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delivers each event on the publishing thread to every public {@link EventListener} method
 * whose single parameter accepts it. A listener's failure is logged and the others still run.
 */
public class HostEvents implements EventPublisher {
    private static final Logger LOG = LoggerFactory.getLogger(HostEvents.class);

    private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

    public void register(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    /** True when the object has at least one listener method. */
    public static boolean isListener(Object object) {
        for (Method method : object.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1) {
                return true;
            }
        }
        return false;
    }

    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        LOG.warn("listener " + listener.getClass().getName() + "." + method.getName() + " failed", e.getCause());
                    } catch (IllegalAccessException e) {
                        LOG.warn("listener " + listener.getClass().getName() + "." + method.getName() + " is not accessible", e);
                    }
                }
            }
        }
    }
}
