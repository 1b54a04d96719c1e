package de.quatanor.funnyjokes.legacy.api;

/**
 * Hears every fresh reply that LegacyApiClient writes to the cache, on the thread that fetched it.
 */
public interface CacheListener {
    void onCacheUpdated(String key, byte[] freshData);
}
