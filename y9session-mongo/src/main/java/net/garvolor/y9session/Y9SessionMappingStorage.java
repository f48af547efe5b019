/*
 * Keeps CAS ticket-to-session pairs in a MongoDB collection, so that a ticket can later end the
 * Spring Session created under it. The template and session repository are looked up from the
 * application context on first use and then cached in fields. Adding a ticket saves a timestamped
 * pair. Removing by ticket deletes every matching session and its pair, newest first, and then
 * clears thread-local state.
 */
package net.garvolor.y9session;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpSession;

import net.garvolor.y9.Y9Context;
import net.garvolor.y9.Y9ThreadLocalHolder;

import org.jasig.cas.client.session.SessionMappingStorage;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.session.FindByIndexNameSessionRepository;
import org.springframework.session.data.mongo.MongoIndexedSessionRepository;
import org.springframework.session.data.mongo.MongoSession;

public class Y9SessionMappingStorage implements SessionMappingStorage {

    private MongoTemplate mongoTemplate;
    private FindByIndexNameSessionRepository<MongoSession> sessionsRepository;

    /**
     * Looks the template up by bean name. If the lookup yields null, the field stays null and the
     * lookup is retried on the next call.
     */
    private MongoTemplate getMongoTemplate4Public() {
        if (this.mongoTemplate == null) {
            this.mongoTemplate = (MongoTemplate)Y9Context.getBean("mongoTemplate4Public");
        }
        return this.mongoTemplate;
    }

    /**
     * Resolves the repository by type and caches it in the same way.
     */
    private FindByIndexNameSessionRepository<MongoSession> getSessionRepository() {
        if (this.sessionsRepository == null) {
            this.sessionsRepository = Y9Context.getBean(MongoIndexedSessionRepository.class);
        }
        return this.sessionsRepository;
    }

    @Override
    public synchronized void addSessionById(final String mappingId, final HttpSession session) {
        this.mongoTemplate = this.getMongoTemplate4Public();
        // Without a template no pair is stored, but the method still returns normally.
        if (this.mongoTemplate != null) {
            Y9SessionTicketPair doc = new Y9SessionTicketPair();
            doc.setTicket(mappingId);
            doc.setSessionId(session.getId());
            // The creation time is what removal sorts on.
            doc.setCreateTime(new Date());
            this.mongoTemplate.save(doc);
        }
        sessionsRepository = this.getSessionRepository();

    }

    @Override
    public synchronized void removeBySessionById(final String sessionId) {

    }

    @Override
    public synchronized HttpSession removeSessionByMappingId(final String mappingId) {
        this.mongoTemplate = this.getMongoTemplate4Public();
        if (this.mongoTemplate != null) {
            // Every pair stored under this ticket matches, so a ticket added twice ends two
            // sessions.
            Query q = new Query(Criteria.where("ticket").is(mappingId));
            q = q.with(Sort.by(Sort.Direction.DESC, "createTime"));
            List<Y9SessionTicketPair> list = this.mongoTemplate.find(q, Y9SessionTicketPair.class);
            if (list.size() > 0) {
                sessionsRepository = this.getSessionRepository();
                for (Y9SessionTicketPair doc : list) {
                    String sessionId = doc.getSessionId();
                    // Deletes the session before its pair. For example, pairs (T,s2) and (T,s1)
                    // delete s2 and then s1.
                    sessionsRepository.deleteById(sessionId);
                    this.mongoTemplate.remove(doc);
                }
            }
        }
        // Runs whether or not a template was found.
        Y9ThreadLocalHolder.clear();
        // Always returns null, because the sessions are ended through the repository.
        return null;
    }
}
