/*
 * Domain event carrying a ClientPersonalData value, fixed at construction and readable only
 * through its getter.
 */
package su.obvaza.telegram.usecase.interactor.event;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import su.obvaza.telegram.domain.ClientPersonalData;
import su.obvaza.telegram.share.DomainEvent;

@RequiredArgsConstructor
public class SuccessUpdateClientPersonalDataEvent extends DomainEvent{
    @Getter
    private final ClientPersonalData clientPersonalData;
}
