package su.obvaza.telegram.infrastructure.event;

import lombok.NoArgsConstructor;

/**
 * Событие для <code>event bus</code>, означающее переход в режим таймаута из-за лимита сообщений
 */
@NoArgsConstructor
public class TimeoutOnMessageLimitEvent {
}
