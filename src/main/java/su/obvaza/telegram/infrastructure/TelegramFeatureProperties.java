/*
 * Binds the su.obvaza.telegram.features.commands map of command name to flag, and exposes it keyed
 * by TelegramFeature. getCommands rebuilds this map on each call: for each enum constant it looks
 * up the lowercased command, so configuration keys must be lowercase to match. Keys with no
 * matching feature are ignored.
 */
package su.obvaza.telegram.infrastructure;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

import su.obvaza.telegram.infrastructure.command.visibility.TelegramFeature;

@ConfigurationProperties(prefix = "su.obvaza.telegram.features")
@Setter
public class TelegramFeatureProperties {
    private Map<String, Boolean> commands = new HashMap<>();
    public Map<TelegramFeature, Boolean> getCommands() {
        // Example: a feature whose command is "Bonus" takes the value of key "bonus". A feature
        // with no key is left out of the result rather than mapped to false.
        return EnumSet.allOf(TelegramFeature.class).stream()
                .filter(f -> commands.containsKey(f.getCommand().toLowerCase()))
                .collect(Collectors.toMap(
                        f -> f,
                        f -> commands.get(f.getCommand().toLowerCase())
                ));
    }
}
