/*
 * Turns a service call into a timeout event posted on the Spring-injected Guava EventBus, where
 * its subscribers receive it.
 */
package su.obvaza.telegram.infrastructure.event.service;

import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.infrastructure.event.TimeoutOnMessageLimitEvent;

@Service
public class EventManagerServiceImpl implements EventManagerService {

    @Autowired
    private EventBus eventBus;

    @Override
    public void timeoutOnMessageLimit() {
        // A new event object is posted on each call, so subscribers never share state between
        // posts.
        eventBus.post(new TimeoutOnMessageLimitEvent());
    }
}
