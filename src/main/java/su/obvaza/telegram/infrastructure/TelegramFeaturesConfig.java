/*
 * Registers TelegramFeatureProperties as a configuration-bound bean so it can be injected.
 */
package su.obvaza.telegram.infrastructure;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(TelegramFeatureProperties.class)
public class TelegramFeaturesConfig {
}
