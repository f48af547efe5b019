/*
 * Record that links a service ticket to the session that used it, stamped with a creation time;
 * the Mongo test finds these records by querying the ticket and sessionId fields.
 */
package net.garvolor.y9session;

import java.util.Date;

public class Y9SessionTicketPair {

    private String id;
    private String ticket;
    private String sessionId;
    private Date createTime;

    public String getSessionId() {
        return sessionId;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
