/*
 * Decides whether a chat may run a command class from its Access annotation. The client is loaded
 * only for REGISTERED commands.
 */
package su.obvaza.telegram.infrastructure.command.security;

import org.springframework.stereotype.Component;

import su.obvaza.telegram.domain.Client;
import su.obvaza.telegram.infrastructure.command.TCommand;
import su.obvaza.telegram.infrastructure.telegram.session.UseCaseFactory;
import su.obvaza.telegram.usecase.JoinClientUseCase;

@Component
public class AccessService {

    public boolean checkCommandAccess(Class<? extends TCommand> clazz, Long chatId) {
        Access access = clazz.getAnnotation(Access.class);

        if (access != null) {
            Access.AccessLevel accessLevel = access.value();
            if (accessLevel == Access.AccessLevel.ALL) {
                return true;
            }

            return validateClient(chatId);
        }

        return true;    // Если отсутствует аннотация - считаем что клиенту разрешено вызвать команду
    }

    private static boolean validateClient(Long chatId) {
        JoinClientUseCase joinClientUseCase = UseCaseFactory.joinClientUseCase();
        Client client = joinClientUseCase.execute(chatId);
        // Registered means both a phone number and a card are set. For example, a client with a
        // card but no phone is refused.
        return client.getPhoneNumber() != null && client.getCard() != null;
    }
}
