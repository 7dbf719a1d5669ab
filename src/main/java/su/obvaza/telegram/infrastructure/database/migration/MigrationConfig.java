/*
 * Builds a Mongock runner that applies the change units in the changelog package when the Spring
 * Boot application starts. It uses the application's MongoTemplate, and passes the Spring context
 * so change units can take beans through their constructors.
 */
package su.obvaza.telegram.infrastructure.database.migration;

import com.mongodb.WriteConcern;

import io.mongock.driver.mongodb.springdata.v4.SpringDataMongoV4Driver;
import io.mongock.runner.springboot.MongockSpringboot;
import io.mongock.runner.springboot.base.MongockApplicationRunner;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.MongoTemplate;

@Configuration
public class MigrationConfig {

    @Bean
    public MongockApplicationRunner mongockApplicationRunner(@Autowired ApplicationContext springContext,
                                                             @Autowired MongoTemplate mongoTemplate) {
        // The default lock keeps two application instances from running the same migrations at
        // once.
        final SpringDataMongoV4Driver driver = SpringDataMongoV4Driver.withDefaultLock(mongoTemplate);
        // Writes must be acknowledged by a majority of replica set members, but they need not be
        // journaled first.
        driver.setWriteConcern(WriteConcern.MAJORITY.withJournal(false));

        // Mongock runs the scanned change units in their order value and records each one it
        // executes, so later startups skip it.
        return MongockSpringboot.builder()
                .setDriver(driver)
                .addMigrationScanPackage("su.obvaza.telegram.infrastructure.database.migration.changelog")
                .setSpringContext(springContext)
                .buildApplicationRunner();
    }
}
