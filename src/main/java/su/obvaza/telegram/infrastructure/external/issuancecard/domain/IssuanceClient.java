/*
 * Immutable carrier of the client fields posted to the issuance service to create a client and
 * card.
 */
package su.obvaza.telegram.infrastructure.external.issuancecard.domain;

import java.util.Date;

public record IssuanceClient(String name, String lastname, String patronymic, Integer sex, Date birthday,
                             String email, String phonenumber, Integer subscriptionadj, Integer communications){

}
