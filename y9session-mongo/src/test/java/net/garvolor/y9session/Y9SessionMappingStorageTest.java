/*
 * Integration tests that drive the running app over HTTP. login requests a page with a ticket and
 * decodes the new session id, logout posts a SAML logout naming a ticket, and paired checks Mongo
 * for the stored ticket-session record. Together they show that each login is recorded and that a
 * logout ends every session of its own ticket while other sessions survive.
 */
package net.garvolor.y9session;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.session.data.mongo.MongoIndexedSessionRepository;
import org.springframework.util.LinkedMultiValueMap;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class Y9SessionMappingStorageTest {

    @Autowired TestRestTemplate rest;
    @Autowired MongoTemplate mongoTemplate4Public;
    @Autowired MongoIndexedSessionRepository sessionRepository;

    /**
     * No cookie is sent, so each call opens a fresh session. The substring skips the eight
     * characters of a name such as SESSION= and stops at the first attribute, leaving the Base64
     * form of the session id.
     */
    String login(String ticket) {
        String cookie = rest.getForEntity("/?ticket=" + ticket, String.class).getHeaders().getFirst("Set-Cookie");
        return new String(Base64.getDecoder().decode(cookie.substring(8, cookie.indexOf(';'))));
    }

    void logout(String ticket) {
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("logoutRequest", "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
            + "<samlp:SessionIndex>" + ticket + "</samlp:SessionIndex></samlp:LogoutRequest>");
        // A 200 is expected even for a ticket with no sessions, as the second logout below checks.
        assertEquals(200, rest.postForEntity("/", form, String.class).getStatusCodeValue());
    }

    boolean paired(String ticket, String sessionId) {
        return mongoTemplate4Public.exists(new Query(Criteria.where("ticket").is(ticket).and("sessionId").is(sessionId)), Y9SessionTicketPair.class);
    }

    @Test
    void loginRecordsTicketAndSession() {
        // nanoTime keeps tickets distinct from records left by earlier runs.
        String ticket = "ST-" + System.nanoTime();
        assertTrue(paired(ticket, login(ticket)));
    }

    @Test
    void logoutEndsEverySessionOfItsTicketOnly() {
        String ticket = "ST-" + System.nanoTime();
        String other = "ST-" + System.nanoTime();
        String first = login(ticket);
        // Logging in twice with one ticket gives two sessions, both of which must end on logout.
        String second = login(ticket);
        String kept = login(other);
        logout(ticket);
        logout("ST-" + System.nanoTime());
        assertNull(sessionRepository.findById(first));
        assertNull(sessionRepository.findById(second));
        assertFalse(paired(ticket, first) || paired(ticket, second));
        assertNotNull(sessionRepository.findById(kept));
        assertTrue(paired(other, kept));
    }
}
