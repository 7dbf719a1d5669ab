/*
 * Boots the Spring application, scanning components under the base package, enabling MongoDB
 * repositories only in the repository package and importing the client service configuration
 * explicitly.
 */
package su.obvaza.telegram;

import java.util.Collections;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;

import su.obvaza.telegram.infrastructure.external.ClientServiceConfiguration;

@SpringBootApplication(scanBasePackages = "su.obvaza.telegram")
@EnableMongoRepositories(basePackages = "su.obvaza.telegram.infrastructure.database.repository")
@Import(ClientServiceConfiguration.class)
public class Application {
  public static void main(String[] args) {
    SpringApplication app = new SpringApplication(Application.class);
    // Set as a default property, so any configured value for the MVC path-matching strategy still
    // overrides ANT_PATH_MATCHER.
    app.setDefaultProperties(Collections.singletonMap("spring.mvc.pathmatch.matching-strategy", "ANT_PATH_MATCHER"));
    app.run(args);
  }
}
