/*
 * Migration that sets the bonus flag to false on every stored promotion, so documents written
 * before the field existed carry an explicit value.
 */
package su.obvaza.telegram.infrastructure.database.migration.changelog;

import io.mongock.api.annotations.ChangeUnit;
import io.mongock.api.annotations.Execution;
import io.mongock.api.annotations.RollbackExecution;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import su.obvaza.telegram.infrastructure.database.entity.PromotionDao;

@Slf4j
@ChangeUnit(order = "003", id = "migratePromoWithBonusFeature", author = "dev-gamma")
public class ChangeUnit003MigratePromoWithBonusFeature {

    private final MongoTemplate mongoTemplate;

    public ChangeUnit003MigratePromoWithBonusFeature(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    @Execution
    public void migratePromoWithBonusFeature() {
        log.info("Migration step 003 starting");

        // If there is no promotion collection there is nothing to update, so the step ends here.
        if (!mongoTemplate.collectionExists(PromotionDao.class)) {
            log.info("Promotion collection not found, migration step skipped");
            return;
        }

        // The empty Query matches every document, so any true values are overwritten as well; for
        // example, five promotions give five documents with bonusPromotion false.
        mongoTemplate.updateMulti(new Query(), new Update().set("bonusPromotion", Boolean.FALSE),
                PromotionDao.class);

        log.info("Migration step 003 finishing");
    }

    /**
     * Nothing is undone, so the bonus values written above remain after a rollback.
     */
    @RollbackExecution
    public void rollback() {
    }
}
