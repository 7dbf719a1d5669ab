/*
 * Enables Spring's scheduled-task processing, without which the queue's timed job would never run.
 */
package su.obvaza.telegram.infrastructure.queue;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
public class QueueConf {
}
