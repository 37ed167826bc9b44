// Stand-in for the host API's EventPublisher: hands events to registered listeners.
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
