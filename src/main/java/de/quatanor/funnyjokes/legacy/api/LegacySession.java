package de.quatanor.funnyjokes.legacy.api;

import android.content.Context;

import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;

/**
 * The app's one LegacyApiClient and the signed-in user. The token is loaded from
 * SecureTokenStorage on the first client() call and kept there encrypted.
 */
public final class LegacySession {
    private static LegacyApiClient client;
    private static Context appContext;
    private static int cachedUserId;

    private LegacySession() {}

    public static synchronized LegacyApiClient client(Context context) {
        if (client == null) {
            appContext = context.getApplicationContext();
            client = new LegacyApiClient(appContext);
            String token = SecureTokenStorage.load(appContext);
            if (token != null && token.length() > 0) {
                client.setAuthToken(token);
            }
        }
        return client;
    }

    /**
     * Null until client() has been called once.
     */
    public static synchronized Context applicationContext() {
        return appContext;
    }

    public static void saveToken(Context context, String token) {
        SecureTokenStorage.save(context.getApplicationContext(), token);
        client(context).setAuthToken(token);
    }

    /**
     * Signs out locally: the stored token, the client's token and the cached user id go.
     */
    public static void clearToken(Context context) {
        SecureTokenStorage.clear(context.getApplicationContext());
        client(context).setAuthToken(null);
        cachedUserId = 0;
    }

    public static void cacheUserFromAuth(ProtoMessages.AuthResponseProtoMsg auth) {
        if (auth != null && auth.user != null) {
            cacheUserId(auth.user.id);
        }
    }

    public static void cacheUserId(int userId) {
        cachedUserId = userId;
    }

    /**
     * 0 when unknown.
     */
    public static int getCachedUserId() {
        return cachedUserId;
    }
}
