/*
 * Configures the Spring Data MongoDB client for the "telegram_bot" database. It also registers
 * converters that store the two push-state hierarchies as plain strings. On write, a state object
 * becomes its getStateMessage() text. On read, a known string becomes a fresh instance of the
 * matching state class. A stored value survives a round trip only if getStateMessage returns one
 * of the strings listed in the matching reading converter.
 */
package su.obvaza.telegram.infrastructure.database.config;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.mongodb.config.AbstractMongoClientConfiguration;
import org.springframework.data.mongodb.core.convert.MongoCustomConversions;

import su.obvaza.telegram.infrastructure.queue.push.pushtonumberstates.PushToNumberFailedState;
import su.obvaza.telegram.infrastructure.queue.push.pushtonumberstates.PushToNumberInProgressState;
import su.obvaza.telegram.infrastructure.queue.push.pushtonumberstates.PushToNumberNotFoundState;
import su.obvaza.telegram.infrastructure.queue.push.pushtonumberstates.PushToNumberState;
import su.obvaza.telegram.infrastructure.queue.push.pushtonumberstates.PushToNumberSuccessState;
import su.obvaza.telegram.infrastructure.queue.push.pushtonumberstates.PushToNumberWaitingState;
import su.obvaza.telegram.infrastructure.queue.push.pushtotaskstates.PushTaskCompletedState;
import su.obvaza.telegram.infrastructure.queue.push.pushtotaskstates.PushTaskCreatedState;
import su.obvaza.telegram.infrastructure.queue.push.pushtotaskstates.PushTaskFailedState;
import su.obvaza.telegram.infrastructure.queue.push.pushtotaskstates.PushTaskInProgressState;
import su.obvaza.telegram.infrastructure.queue.push.pushtotaskstates.PushTaskState;
import su.obvaza.telegram.infrastructure.queue.push.pushtotaskstates.PushTaskUnknownState;

@Configuration
public class CustomConversionsConfig extends AbstractMongoClientConfiguration {

    @NotNull
    @Override
    protected String getDatabaseName() {
        // The database name is fixed in code and not taken from application properties.
        return "telegram_bot";
    }

    @Bean
    @NotNull
    public MongoCustomConversions customConversions() {

        // The list holds one writer and one reader for each hierarchy. Both are needed for a field
        // to be saved as text and loaded back as a state object.
        List<Converter<?, ?>> converterList = new ArrayList<>();
        converterList.add(new PushToNumberStateStringConverter());
        converterList.add(new StringPushToNumberStateConverter());
        converterList.add(new PushToTaskStateStringConverter());
        converterList.add(new StringPushToTaskStateConverter());
        return new MongoCustomConversions(converterList);
    }

    /**
     * Writing converter: any PushToNumberState subtype is stored as the string its
     * getStateMessage() returns.
     */
    private static final class PushToNumberStateStringConverter implements Converter<PushToNumberState, String> {
        @Override
        public String convert(@NonNull PushToNumberState source) {
            return source.getStateMessage();
        }
    }

    /**
     * Reading converter for number states. Each call returns a new object, so states loaded from
     * the database are never shared instances. "IN_PROGRESS" and "FAILED" also appear in the
     * task-state reader; the field's declared type decides which reader applies.
     */
    private static final class StringPushToNumberStateConverter implements Converter<String, PushToNumberState> {
        @Override
        public PushToNumberState convert(@NonNull String source) {
            return switch (source) {
                case "FAILED" -> new PushToNumberFailedState();
                case "IN_PROGRESS" -> new PushToNumberInProgressState();
                case "NOT_FOUND" -> new PushToNumberNotFoundState();
                case "SUCCESS" -> new PushToNumberSuccessState();
                case "WAITING" -> new PushToNumberWaitingState();
                // An unrecognised string, including different letter case, loads as a null state
                // instead of failing the read.
                default -> null;
            };
        }
    }

    /**
     * Writing converter: any PushTaskState subtype is stored as the string its getStateMessage()
     * returns.
     */
    private static final class PushToTaskStateStringConverter implements Converter<PushTaskState, String> {
        @Override
        public String convert(@NonNull PushTaskState source) {
            return source.getStateMessage();
        }
    }

    /**
     * Reading converter for task states, built the same way as the number-state reader.
     */
    private static final class StringPushToTaskStateConverter implements Converter<String, PushTaskState> {
        @Override
        public PushTaskState convert(@NonNull String source) {
            return switch (source) {
                case "UNKNOWN" -> new PushTaskUnknownState();
                case "CREATED" -> new PushTaskCreatedState();
                case "IN_PROGRESS" -> new PushTaskInProgressState();
                case "COMPLETED" -> new PushTaskCompletedState();
                case "FAILED" -> new PushTaskFailedState();
                // As with number states, an unknown stored string becomes a null field value.
                default -> null;
            };
        }
    }


}
