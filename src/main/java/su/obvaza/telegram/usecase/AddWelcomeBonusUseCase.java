/*
 * Use case taking a card number and chat id, returning nothing.
 */
package su.obvaza.telegram.usecase;

public interface AddWelcomeBonusUseCase extends UseCase{
    void execute(String cardNumber, Long chatId);
}
