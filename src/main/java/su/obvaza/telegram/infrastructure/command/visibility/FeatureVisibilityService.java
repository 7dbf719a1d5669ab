/*
 * Answers whether a feature is switched on. START always is; every other feature takes its
 * configured value, falling back to the enum default when none is set.
 */
package su.obvaza.telegram.infrastructure.command.visibility;

import java.util.EnumSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import su.obvaza.telegram.infrastructure.TelegramFeatureProperties;

@Component
@RequiredArgsConstructor
public class FeatureVisibilityService {

    private final TelegramFeatureProperties props;

    private static final Set<TelegramFeature> FORCE_ENABLED = EnumSet.of(TelegramFeature.START);

    public boolean isEnabled(TelegramFeature feature) {
        if (FORCE_ENABLED.contains(feature)) {
            return true;
        }
        // Every enum default is true, so a feature missing from configuration is enabled.
        return props.getCommands().getOrDefault(feature, feature.isEnabled());
    }
}
