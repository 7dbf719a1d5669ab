/*
 * Use case answering a yes-or-no question about a card number.
 */
package su.obvaza.telegram.usecase;

public interface CheckAddWelcomeBonusUseCase extends UseCase {
    boolean execute(String cardNumber);
}
