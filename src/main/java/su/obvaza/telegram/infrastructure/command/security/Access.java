/*
 * Marks a command class with the access level that AccessService checks at runtime. ALL or no
 * annotation means anyone; REGISTERED requires a registered client.
 */
package su.obvaza.telegram.infrastructure.command.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Access {

    AccessLevel value() default AccessLevel.ALL;

    enum AccessLevel {
        ALL, REGISTERED;
    }

}
