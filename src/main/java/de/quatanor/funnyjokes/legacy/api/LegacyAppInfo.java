package de.quatanor.funnyjokes.legacy.api;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * Version of the installed package: 0 and "" when it cannot be read.
 */
public final class LegacyAppInfo {
    private LegacyAppInfo() {}

    public static int getBuildNumber(Context context) {
        PackageInfo info = packageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
