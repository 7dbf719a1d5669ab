/*
 * Spring service that renders a purchase's cash document as HTML by delegating to the document
 * input port.
 */
package su.obvaza.telegram.usecase.interactor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.telegram.domain.Purchase;
import su.obvaza.telegram.port.input.DocumentInputPort;
import su.obvaza.telegram.usecase.FetchHtmlCashDocumentUseCase;

@Service
public class FetchHtmlCashDocumentImpl implements FetchHtmlCashDocumentUseCase {

    @Autowired
    private final DocumentInputPort documentPort;

    public FetchHtmlCashDocumentImpl(DocumentInputPort documentPort) {
        this.documentPort = documentPort;
    }

    @Override
    public String execute(Purchase purchase) {
        // The purchase is passed as is, and the port's string comes back unchanged.
        return documentPort.getCashDocumentAsHtml(purchase);
    }
}
