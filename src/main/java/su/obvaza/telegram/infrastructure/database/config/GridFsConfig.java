/*
 * Exposes a GridFsTemplate built from the shared Mongo database factory and mapping converter.
 * Files stored through it go into GridFS under the default bucket, because no bucket name is
 * given.
 */
package su.obvaza.telegram.infrastructure.database.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.gridfs.GridFsTemplate;

@Configuration
public class GridFsConfig {

    @Bean
    public GridFsTemplate gridFsTemplate(MappingMongoConverter mongoConverter, MongoDatabaseFactory mongoDbFactory){
        return new GridFsTemplate(mongoDbFactory, mongoConverter);
    }
}
