/*
 * Holds per-session state: a config map, a session id and a cookie map. Both constructors always
 * draw a fresh random UUID as the id. The copy constructor shares the base session's config and
 * cookie map references, so copies share cookies but have different ids.
 */
package app.net;

import java.util.Map;
import java.util.UUID;

public class Session {
    public final Map<String, String> config;
    private String sessionId;
    /**
     * Stays null until setCookies is called or it is copied from a base session.
     */
    private Map<String, String> cookies;

    public Session(Map<String, String> config) {
        this.config = config;
        sessionId = UUID.randomUUID().toString();
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Map<String, String> getCookies() {
        return cookies;
    }

    public void setCookies(Map<String, String> cookies) {
        this.cookies = cookies;
    }

    public Session(Session baseSession) {
        this.config = baseSession.config;
        sessionId = UUID.randomUUID().toString();
        cookies = baseSession.cookies;
    }
}
