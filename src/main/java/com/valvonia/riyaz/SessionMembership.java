/*
 * Caches one identity's membership state and merges concurrent fetches for it into one background
 * request. check answers from the cache when it can, otherwise queues the listener behind the
 * pending fetch or starts one. clear and a fetch for another identity bump generation, so an older
 * fetch drops its result and its listeners.
 */
package com.valvonia.riyaz;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class SessionMembership {
    public interface Fetcher { JSONObject fetch() throws Exception; }
    public interface Listener { void done(JSONObject state, Exception error); }
    public final MembershipAccess access = new MembershipAccess();
    private String identity = "", pending = "";
    private JSONObject state;
    private long generation;
    private final List<Listener> waiting = new ArrayList<>();

    public synchronized void clear() {
        generation++; identity=pending=""; state=null; access.clear(); waiting.clear();
    }

    public synchronized JSONObject cached(String expectedIdentity) {
        // Cached state is returned only for the identity it was recorded with.
        if(expectedIdentity.isEmpty() || !expectedIdentity.equals(identity)) return null;
        return state;
    }

    public synchronized void record(JSONObject next, String nextIdentity) {
        // The same object for the same identity is already recorded; anything else goes to access
        // with the current clock.
        if(state == next && identity.equals(nextIdentity)) return;
        identity = nextIdentity; state = next; access.accept(next, nextIdentity,
            android.os.SystemClock.elapsedRealtime());
    }

    public void check(final String expectedIdentity, Fetcher fetcher, Listener listener) {
        if(expectedIdentity.isEmpty()) { listener.done(null, new IOException("Please sign in again.")); return; }
        final long token; synchronized(this) {
            JSONObject known = cached(expectedIdentity);
            if(known != null) { listener.done(known, null); return; }
            // A new identity replaces the queue, so listeners waiting on a previous identity are
            // never called.
            if(!expectedIdentity.equals(pending)) { token = ++generation; pending = expectedIdentity; waiting.clear(); waiting.add(listener); }
            else { waiting.add(listener); return; }
        }
        new Thread(() -> {
            JSONObject loaded = null; Exception failure = null;
            try { loaded = fetcher.fetch(); } catch(Exception error) { failure = error; }
            List<Listener> complete; synchronized(this) {
                if(token != generation) return;
                if(loaded != null) record(loaded, expectedIdentity);
                pending=""; complete=new ArrayList<>(waiting); waiting.clear();
            }
            // Listeners run outside the lock on the worker thread; on failure each receives null
            // and the error.
            for(Listener complete_listener : complete) complete_listener.done(loaded, failure);
        }, "Opening membership check").start();
    }
}
