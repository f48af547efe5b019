/*
 * Runnable Spring Boot app that the Redis tests start. It imports Y9Context so static bean lookups
 * work, registers the StringRedisTemplate named y9StringRedisTemplate that the test injects, and
 * gives the single sign-out filter a new Y9SessionMappingStorage to record and end ticket
 * sessions.
 */
package net.garvolor.y9session;

import net.garvolor.y9.Y9Context;

import org.jasig.cas.client.session.SingleSignOutFilter;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootApplication
@Import(Y9Context.class)
public class Y9SessionExample {

    @Bean
    StringRedisTemplate y9StringRedisTemplate(RedisConnectionFactory redisConnectionFactory) {
        return new StringRedisTemplate(redisConnectionFactory);
    }

    @Bean
    SingleSignOutFilter singleSignOutFilter() {
        SingleSignOutFilter filter = new SingleSignOutFilter();
        filter.setSessionMappingStorage(new Y9SessionMappingStorage());
        return filter;
    }

    public static void main(String[] args) {
        SpringApplication.run(Y9SessionExample.class, args);
    }
}
