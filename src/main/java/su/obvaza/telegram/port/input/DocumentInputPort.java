/*
 * Declares one call that renders a Purchase's cash document as HTML text.
 */
package su.obvaza.telegram.port.input;

import su.obvaza.telegram.domain.Purchase;

public interface DocumentInputPort {
    String getCashDocumentAsHtml(Purchase lastPurchase);
}
