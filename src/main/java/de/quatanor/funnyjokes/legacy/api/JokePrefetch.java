package de.quatanor.funnyjokes.legacy.api;

import android.content.Context;

import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;

import java.util.concurrent.Callable;

/**
 * Holds at most one prefetch at a time, keyed by category, sort, language, page and size.
 * Starting a different key discards the previous request's state.
 */
public final class JokePrefetch {
    private static final Object LOCK = new Object();

    private static String activeKey;
    private static ProtoMessages.JokeListProtoMsg activeResult;
    private static Exception activeError;
    private static boolean activeDone;

    private JokePrefetch() {}

    public static void start(Context context, final String slug, final String sort, final String lang,
                             final int page, final int size) {
        final String key = buildKey(slug, sort, lang, page, size);
        final LegacyApiClient client = LegacySession.client(context);
        synchronized (LOCK) {
            // The same key still in flight is reused. A finished one with the same key is reset
            // and fetched again.
            if (key.equals(activeKey) && !activeDone) {
                return;
            }
            activeKey = key;
            activeResult = null;
            activeError = null;
            activeDone = false;
        }

        LegacyRequestExecutor.submitDeduped("prefetch:jokes:" + key, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    ProtoMessages.JokeListProtoMsg result = client.getCategoryJokes(slug, page, size, sort, lang);
                    synchronized (LOCK) {
                        // The outcome is stored only if this key is still active, so a superseded
                        // request's result is dropped.
                        if (key.equals(activeKey)) {
                            activeResult = result;
                            activeDone = true;
                            LOCK.notifyAll();
                        }
                    }
                } catch (Exception error) {
                    synchronized (LOCK) {
                        if (key.equals(activeKey)) {
                            activeError = error;
                            activeDone = true;
                            LOCK.notifyAll();
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * Waits up to timeoutMs for a prefetch with this key. A result or error is handed out once,
     * then cleared. Returns null when there is no matching prefetch or on timeout; after a timeout
     * the prefetch stays active.
     */
    public static ProtoMessages.JokeListProtoMsg consume(String slug, String sort, String lang, int page, int size,
                                                           long timeoutMs) throws Exception {
        String key = buildKey(slug, sort, lang, page, size);
        synchronized (LOCK) {
            long endAt = System.currentTimeMillis() + timeoutMs;
            // Looping handles spurious wakeups and notifications meant for other keys.
            while (key.equals(activeKey) && !activeDone) {
                long waitFor = endAt - System.currentTimeMillis();
                if (waitFor <= 0) {
                    break;
                }
                LOCK.wait(waitFor);
            }

            if (!key.equals(activeKey)) {
                return null;
            }
            if (activeError != null) {
                Exception error = activeError;
                clearLocked();
                throw error;
            }
            if (activeResult != null) {
                ProtoMessages.JokeListProtoMsg result = activeResult;
                clearLocked();
                return result;
            }
            return null;
        }
    }

    /**
     * Caller must hold LOCK.
     */
    private static void clearLocked() {
        activeKey = null;
        activeResult = null;
        activeError = null;
        activeDone = false;
    }

    private static String buildKey(String slug, String sort, String lang, int page, int size) {
        return slug + "|" + sort + "|" + lang + "|" + page + "|" + size;
    }
}
