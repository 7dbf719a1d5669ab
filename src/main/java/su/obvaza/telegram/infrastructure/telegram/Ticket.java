package su.obvaza.telegram.infrastructure.telegram;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Send permit of the Counter; the group names the pool it returns to.
 */
@Getter
@RequiredArgsConstructor
public class Ticket {
    private final String group;
}
