/*
 * Integration tests that run the app under the /demo context path, which TestRestTemplate applies
 * to relative URLs. The helpers log in with a ticket, post a SAML logout naming a ticket, and read
 * a session's tgt attribute. The tests check that a login stores the session id under KEY plus the
 * ticket for twelve hours and copies a TGT seeded in Redis into the session, and that a logout
 * removes only its own ticket's session and key.
 */
package net.garvolor.y9session;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.session.Session;
import org.springframework.session.data.redis.RedisIndexedSessionRepository;
import org.springframework.util.LinkedMultiValueMap;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "server.servlet.context-path=/demo")
class Y9SessionMappingStorageTest {

    /**
     * The key includes the context path, so for ticket ST-5 the key is
     * y9SessionTicketPair:/demo:ST-5.
     */
    static final String KEY = "y9SessionTicketPair:/demo:";

    @Autowired TestRestTemplate rest;
    @Autowired StringRedisTemplate y9StringRedisTemplate;
    @Autowired RedisIndexedSessionRepository sessionRepository;

    String login(String ticket) {
        String cookie = rest.getForEntity("/?ticket=" + ticket, String.class).getHeaders().getFirst("Set-Cookie");
        return new String(Base64.getDecoder().decode(cookie.substring(8, cookie.indexOf(';'))));
    }

    void logout(String ticket) {
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("logoutRequest", "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
            + "<samlp:SessionIndex>" + ticket + "</samlp:SessionIndex></samlp:LogoutRequest>");
        assertEquals(200, rest.postForEntity("/", form, String.class).getStatusCodeValue());
    }

    Object tgt(String sessionId) {
        // Throws NullPointerException if the session no longer exists.
        return ((Session)sessionRepository.findById(sessionId)).getAttribute("tgt");
    }

    @Test
    void loginMapsTicketToSessionForTwelveHoursAndCopiesTgt() {
        String ticket = "ST-" + System.nanoTime();
        y9StringRedisTemplate.opsForValue().set("y9CasTgtAndSt:st:" + ticket, "TGT-" + ticket);
        String sessionId = login(ticket);
        // The mapped id is read through the session repository's own Redis operations rather than
        // the string template.
        assertEquals(sessionId, sessionRepository.getSessionRedisOperations().opsForValue().get(KEY + ticket));
        // 43200 seconds is twelve hours, and the 60-second tolerance absorbs the time between
        // login and this check.
        assertEquals(43200, y9StringRedisTemplate.getExpire(KEY + ticket), 60);
        assertEquals("TGT-" + ticket, tgt(sessionId));
        // A ticket with no seeded TGT entry leaves the session without a tgt attribute.
        assertNull(tgt(login("ST-" + System.nanoTime())));
    }

    @Test
    void logoutEndsOnlyTheSessionOfItsTicket() {
        String ticket = "ST-" + System.nanoTime();
        String other = "ST-" + System.nanoTime();
        String ended = login(ticket);
        String kept = login(other);
        logout(ticket);
        logout("ST-" + System.nanoTime());
        assertNull(sessionRepository.findById(ended));
        assertFalse(y9StringRedisTemplate.hasKey(KEY + ticket));
        assertNotNull(sessionRepository.findById(kept));
    }
}
