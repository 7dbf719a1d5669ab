/*
 * Rebuilds advertising data from promotions. It runs only when the AdvertisingDao collection is
 * absent, the promotion collection exists, and a collection literally named "advertisingDao"
 * exists. Each promotion is copied into a NoAdvertising entry, and then the "advertisingDao"
 * collection is dropped.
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
import su.obvaza.telegram.infrastructure.database.entity.AdvertisingType;
import su.obvaza.telegram.infrastructure.database.entity.PromotionDao;
import su.obvaza.telegram.infrastructure.service.advertisement.NoAdvertising;

@Slf4j
@ChangeUnit(id = "recreateAdvertisingCollection", order = "002", author = "dev-beta")
public class ChangeUnit002RecreateAdvertisingCollection {

    private final MongoTemplate mongoTemplate;

    public ChangeUnit002RecreateAdvertisingCollection(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    @Execution
    public void recreateAdvertisingCollection() {

        log.info("Migration step 002 starting");

        if (mongoTemplate.collectionExists(AdvertisingDao.class)) {
            log.info("Advertising collection exists, migration step skipped");
            return;
        }

        if (!mongoTemplate.collectionExists(PromotionDao.class)) {
            log.info("Promotion collection not found, migration step skipped");
            return;
        }

        // Here the collection is checked by its literal name, unlike the class-based checks above.
        if (mongoTemplate.collectionExists("advertisingDao")) {
            final List<AdvertisingDao> ads = new ArrayList<>();
            // The target collection is created explicitly, so it exists even when there are no
            // promotions to insert.
            mongoTemplate.createCollection(AdvertisingDao.class);

            final List<PromotionDao> promotions = mongoTemplate.findAll(PromotionDao.class);
            // Each promotion name is passed with the fixed values shown, giving one NoAdvertising
            // per promotion.
            promotions.forEach(p -> ads.add(new NoAdvertising(p.getName(),
                    false, AdvertisingType.NO_ADVERTISING, new String[0], null)));

            mongoTemplate.insertAll(ads);
            // The drop comes after the insert, so if the insert fails the old collection is left
            // in place.
            mongoTemplate.dropCollection("advertisingDao");
        }

        log.info("Migration step 002 finishing");
    }

    @RollbackExecution
    public void rollback() {

    }
}
