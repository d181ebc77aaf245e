/*
 * Lazily creates and caches one QueuedSession per user id, and every session it creates shares
 * this manager's single event queue.
 */
package session.api.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import session.api.CachedSession;
import session.api.SessionSource;
import session.api.event.SessionEvent;

/**
 * Implementation of {@code SessionSource} that caches sessions by name.
 */
public class SessionManager
    implements SessionSource {

    public final Map<String, QueuedSession> entries;

    /**
     * Read only when a session is created, so changing it leaves sessions already in the cache
     * unaffected.
     */
    public boolean enabled = false;

    public final LinkedBlockingQueue<SessionEvent> pendingEvents =
            new LinkedBlockingQueue<>();

    public SessionManager() {
        this.entries = new HashMap<>();
    }

    /**
     * Synchronized so that two callers asking for the same new id both get one shared entry rather
     * than two separate ones.
     */
    @Override
    public synchronized CachedSession getSession(final String userId) {
        QueuedSession entry = this.entries.get(userId);

        if (entry == null) {
            entry = new QueuedSession(userId, this.pendingEvents, this.enabled);
            this.entries.put(userId, entry);
        }

        return entry;
    }
}
