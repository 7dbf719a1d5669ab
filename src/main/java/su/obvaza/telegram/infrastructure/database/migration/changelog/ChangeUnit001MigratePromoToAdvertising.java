/*
 * One-time migration that creates one advertising document per stored promotion. It does nothing
 * when the advertising collection already exists or when there is no promotion collection. The
 * rollback drops the advertising collection.
 */
package su.obvaza.telegram.infrastructure.database.migration.changelog;

import io.mongock.api.annotations.ChangeUnit;
import io.mongock.api.annotations.Execution;
import io.mongock.api.annotations.RollbackExecution;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.mongodb.core.MongoTemplate;

import su.obvaza.telegram.infrastructure.database.entity.AdvertisingDao;
import su.obvaza.telegram.infrastructure.database.entity.PromotionDao;

@Slf4j
@ChangeUnit(id = "migratePromoToAdvertising", order = "001", author = "dev-alpha")
public class ChangeUnit001MigratePromoToAdvertising {

    private final MongoTemplate mongoTemplate;

    public ChangeUnit001MigratePromoToAdvertising(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    @Execution
    public void migratePromoToAdvertising() {

        log.info("Migration step 001 starting");

        // This guard stops the step from inserting duplicates when advertising data is already
        // present.
        if (mongoTemplate.collectionExists(AdvertisingDao.class)) {
            log.info("Advertising collection exists, migration step skipped");
            return;
        }

        if (!mongoTemplate.collectionExists(PromotionDao.class)) {
            log.info("Promotion collection not found, migration step skipped");
            return;
        }

        // Each promotion becomes one AdvertisingDao with only the promotion name set; for example,
        // three promotions give three advertising documents.
        final List<PromotionDao> promotions = mongoTemplate.findAll(PromotionDao.class);
        final List<AdvertisingDao> ads = new ArrayList<>();
        promotions.forEach(p -> ads.add(AdvertisingDao.builder()
                .promotion(p.getName())
                .build()));

        // All documents go in one bulk insert; with no promotions, the list is empty.
        mongoTemplate.insertAll(ads);

        log.info("Migration step 001 finishing");
    }

    @RollbackExecution
    public void rollback() {
        log.warn("Migration step 001 rollback!");
        // The whole collection is dropped, including documents that this step did not create.
        mongoTemplate.dropCollection(AdvertisingDao.class);
    }
}
