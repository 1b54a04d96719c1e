package de.quatanor.funnyjokes.legacy.api;

/**
 * Backend address. The system property "funnyjokes.baseUrl" overrides the default, so runs and
 * tests point the app at a server on this machine.
 */
public final class LegacyConfig {
    private static final String DEFAULT_BASE_URL = "https://app.example/api/legacy";

    private LegacyConfig() {}

    public static String baseUrl() {
        String url = System.getProperty("funnyjokes.baseUrl");
        if (url == null || url.length() == 0) {
            url = DEFAULT_BASE_URL;
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String legacyApkDownloadUrl(int build) {
        return baseUrl() + "/download/funnyjokes-legacy-" + build + ".apk";
    }
}
