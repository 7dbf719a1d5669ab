package su.obvaza.telegram.infrastructure;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Класс только нужен для подключения файла с настройками бота
 */
@Configuration
@PropertySource("classpath:telegram-bot-consul.properties")
public class ConsulConfig {
}
