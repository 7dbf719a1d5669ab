/*
 * Pairs a client id with a language string. Because the id is the document key, each client id
 * holds at most one stored language.
 */
package su.obvaza.telegram.infrastructure.database.entity;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.springframework.data.annotation.Id;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ClientLocale {

    @Id
    private Long id;
    private String language;

}
