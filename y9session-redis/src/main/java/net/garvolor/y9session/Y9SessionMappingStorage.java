/*
 * Keeps the CAS ticket-to-session mapping in Redis so a later logout by ticket can find and delete
 * the Spring Session it names. addSessionById stores the session id under a key built from the
 * context path and mapping id, and copies a TGT looked up by that id into the session.
 * removeSessionByMappingId reads the same key, deletes the session and the key, then clears the
 * login holder.
 */
package net.garvolor.y9session;

import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpSession;

import net.garvolor.y9.Y9Context;
import net.garvolor.y9.Y9LoginPersonHolder;

import org.jasig.cas.client.session.SessionMappingStorage;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.session.data.redis.RedisIndexedSessionRepository;
import org.springframework.util.StringUtils;

@SuppressWarnings("deprecation")
public class Y9SessionMappingStorage implements SessionMappingStorage {

    private RedisIndexedSessionRepository sessionRepository;
    private RedisOperations<Object, Object> redisOperations;
    private StringRedisTemplate y9StringRedisTemplate;

    /**
     * Resolves all three beans together on the first call only, so the Redis fields stay null
     * until it runs; each method calls it first for that reason.
     */
    private RedisIndexedSessionRepository getSessionRepository() {
        if (this.sessionRepository == null) {
            this.sessionRepository = Y9Context.getBean(RedisIndexedSessionRepository.class);
            this.redisOperations = this.sessionRepository.getSessionRedisOperations();
            this.y9StringRedisTemplate = (StringRedisTemplate)Y9Context.getBean("y9StringRedisTemplate");
        }
        return this.sessionRepository;
    }

    @Override
    public synchronized void addSessionById(final String mappingId, final HttpSession session) {
        this.getSessionRepository();
        // key:y9SessionTicketPair:apspath:ticket value:sessionId
        String key = new StringBuilder("y9SessionTicketPair:").append(Y9Context.getContextPath()).append(":")
            .append(mappingId).toString();
        // The mapping expires after 12 hours, so a logout for an older ticket finds no key and
        // deletes no session.
        redisOperations.opsForValue().set(key, session.getId(), 12, TimeUnit.HOURS);

        /* 同时将Tgt存入Session */
        String tgt = y9StringRedisTemplate.opsForValue().get("y9CasTgtAndSt:st:" + mappingId);
        // A missing or blank TGT leaves the session without the attribute.
        if (StringUtils.hasText(tgt)) {
            session.setAttribute("tgt", tgt);
        }
    }

    @Override
    public synchronized void removeBySessionById(final String sessionId) {
        // 此处不做任何处理
    }

    @Override
    public synchronized HttpSession removeSessionByMappingId(final String mappingId) {
        this.getSessionRepository();

        // key:y9SessionTicketPair:apspath:ticket value:sessionId
        String key = new StringBuilder("y9SessionTicketPair:").append(Y9Context.getContextPath()).append(":")
            .append(mappingId).toString();
        String sessionId = (String)redisOperations.opsForValue().get(key);

        if (sessionId != null) {
            sessionRepository.deleteById(sessionId);
            redisOperations.delete(key);
        }

        // Runs whether or not a mapping was found.
        Y9LoginPersonHolder.clear();
        return null;
    }
}
