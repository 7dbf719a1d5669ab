/*
 * Use case producing an HTML string for a given purchase.
 */
package su.obvaza.telegram.usecase;

import su.obvaza.telegram.domain.Purchase;

public interface FetchHtmlCashDocumentUseCase extends UseCase {
    String execute(Purchase purchase);
}
