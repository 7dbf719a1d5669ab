/*
 * Base for objects bound into SpEL. The name, by default the class's simple name, becomes the
 * variable, as in #BonusModule.
 */
package su.obvaza.telegram.infrastructure.spel;

import lombok.Getter;

public abstract class SpelModule {

    @Getter
    private final String name;

    protected SpelModule() {
        this.name = this.getClass().getSimpleName();
    }

    protected SpelModule(String name) {
        this.name = name;
    }
}
