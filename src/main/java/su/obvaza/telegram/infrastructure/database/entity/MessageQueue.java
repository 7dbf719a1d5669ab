/*
 * MongoDB document that queues a client's personal data under that client's id.
 */
package su.obvaza.telegram.infrastructure.database.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import su.obvaza.telegram.domain.ClientPersonalData;

@AllArgsConstructor
@Document
public class MessageQueue {

    /**
     * Being the id, a client has at most one queued entry, and saving again replaces it.
     */
    @Id
    private Long idClient;
    @Getter
    private ClientPersonalData clientPersonalData;
}
