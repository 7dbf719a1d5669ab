/*
 * Registers a cache manager named "documentsCacheManager" that creates each cache on first use,
 * backing it with a Guava map whose entries expire a fixed number of seconds after being written.
 * The lifetime comes from the property documentsCacheManager.timeExpireAfterWrite and defaults to
 * 60 seconds.
 */
package su.obvaza.telegram.infrastructure.config;

import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCache;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableCaching
public class CacheConfig {

    @Bean("documentsCacheManager")
    public CacheManager cacheManager(
            @Value("${documentsCacheManager.timeExpireAfterWrite:60}")
                Long timeExpireAfterWrite
    ){
        return new ConcurrentMapCacheManager(){
            @Override
            protected Cache createConcurrentMapCache(String name) {
                // Expiry counts from the last write, so reads do not extend an entry's life. The
                // final false disallows null values, so putting null into one of these caches
                // throws instead of storing it.
                return new ConcurrentMapCache(name,
                        CacheBuilder.newBuilder()
                                .expireAfterWrite(timeExpireAfterWrite, TimeUnit.SECONDS)
                                .build()
                                .asMap(),false);
            }

        };
    }

}
