/*
 * Checks a server config for a newer build and either offers it in a dialog (checkForUpdate) or
 * posts a notification (checkAndNotify); both run evaluateUpdate on a new worker thread and get an
 * UpdateStatus back, or null when nothing should be offered. In the dialog, the update button
 * opens the download URL in a browser on Android 7.0 and later. On older versions it downloads the
 * APK on a worker thread and then launches the system installer from the UI thread. Before the
 * install, the download is checked for length, ZIP header, SHA-256 and installed-signature match.
 * "Later" stores the offered build in LegacyPrefs, which suppresses that build and older ones
 * unless the update is forced.
 */
package de.quatanor.funnyjokes.legacy.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.LegacyApiClient;
import de.quatanor.funnyjokes.legacy.api.LegacyAppInfo;
import de.quatanor.funnyjokes.legacy.api.LegacyConfig;
import de.quatanor.funnyjokes.legacy.api.LegacyPrefs;
import de.quatanor.funnyjokes.legacy.notify.UpdateNotificationHelper;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class UpdateHelper {

    /**
     * At most five redirects are followed: after the fifth, one more request is made, and if that
     * too is a redirect the counter reaches 6, the loop ends and the download fails.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * Request code passed with the unknown-app-sources settings screen in downloadAndInstall, so a
     * result delivered to the activity can be told apart from others.
     */
    private static final int REQUEST_INSTALL_PERMISSION = 3001;
    private static final String TAG = "FunnyJokesLegacy";
    /**
     * Fixed name, so each new download replaces the previous update file in the same directory
     * instead of piling up copies.
     */
    private static final String UPDATE_FILE_NAME = "funnyjokes-legacy-update.apk";

    private UpdateHelper() {
    }

    /**
     * The handler must run on the main thread, since its posted task builds a dialog. A build
     * number of zero or less skips the check entirely, because no comparison with the server would
     * be meaningful.
     */
    public static void checkForUpdate(final Activity activity, final LegacyApiClient apiClient, final Handler handler) {
        final int localBuild = LegacyAppInfo.getBuildNumber(activity);
        if (localBuild <= 0) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final UpdateStatus status = evaluateUpdate(activity, apiClient, localBuild);
                    if (status == null) {
                        return;
                    }

                    // The config fetch happened off the UI thread, so the dialog is shown through
                    // the handler; an activity that started finishing meanwhile gets no dialog.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (activity.isFinishing()) {
                                return;
                            }
                            showUpdateDialog(activity, status);
                        }
                    });
                } catch (Exception e) {
                    LegacyLog.w(TAG, "update check failed", e);
                }
            }
        }).start();
    }

    /**
     * Shows a notification when a new build is available.
     * Respects "later" dismissal but always notifies for forced updates.
     */
    public static void checkAndNotify(final Context context, final LegacyApiClient apiClient) {
        final int localBuild = LegacyAppInfo.getBuildNumber(context);
        if (localBuild <= 0) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Unlike checkForUpdate there is no window involved, so no finishing check is
                    // needed before notifying.
                    UpdateStatus status = evaluateUpdate(context, apiClient, localBuild);
                    if (status == null) {
                        return;
                    }
                    UpdateNotificationHelper.showUpdateAvailable(
                            context,
                            status.latestBuild,
                            status.message,
                            status.downloadUrl);
                } catch (Exception e) {
                    LegacyLog.w(TAG, "background update check failed", e);
                }
            }
        }).start();
    }

    /**
     * Calls the API client, so it must run off the UI thread; returns null when no update is due
     * or the user already dismissed this build. Example: local 35, server buildNumber 40,
     * recommended 42, minimum 0 gives latest 42, not forced, and null only if the dismissed build
     * stored in prefs is 42 or more.
     */
    private static UpdateStatus evaluateUpdate(Context context, LegacyApiClient apiClient, int localBuild)
            throws Exception {
        ProtoMessages.ConfigProtoMsg config = apiClient.getConfig();
        int latestBuild = latestServerBuild(config);
        // A minimum of zero or below turns forcing off; otherwise any local build under the
        // minimum is forced.
        boolean forceUpdate = config.minSupportedBuildNumber > 0
                && localBuild < config.minSupportedBuildNumber;

        if (!needsUpdate(localBuild, config, latestBuild)) {
            return null;
        }
        // Forced updates skip the dismissal check, so "later" can never hide a build the app must
        // move to.
        if (!forceUpdate) {
            int dismissedBuild = LegacyPrefs.getDismissedUpdateBuild(context);
            if (latestBuild <= dismissedBuild) {
                return null;
            }
        }

        String message = buildMessage(context, config, localBuild, latestBuild);
        String downloadUrl = LegacyConfig.legacyApkDownloadUrl(latestBuild);
        // A missing hash is passed on as an empty string rather than null.
        String expectedSha256 = config.legacyApkSha256 == null ? "" : config.legacyApkSha256.trim();
        return new UpdateStatus(message, downloadUrl, forceUpdate, latestBuild, expectedSha256);
    }

    /**
     * Uses the server's update text if it is non-empty, else the default string, then a blank line
     * and the version line filled with version name, local build and latest build.
     */
    private static String buildMessage(Context context, ProtoMessages.ConfigProtoMsg config,
                                       int localBuild, int latestBuild) {
        StringBuilder message = new StringBuilder();
        if (config.updateMessage != null && config.updateMessage.length() > 0) {
            message.append(config.updateMessage);
        } else {
            message.append(context.getString(R.string.update_message_default));
        }
        message.append("\n\n");
        message.append(context.getString(
                R.string.update_version_info,
                LegacyAppInfo.getVersionName(context),
                localBuild,
                latestBuild));
        return message.toString();
    }

    /**
     * Takes the larger of the two server build numbers, e.g. buildNumber 40 and
     * recommendedBuildNumber 42 give 42; with a recommended value of 0 the plain build number
     * wins.
     */
    public static int latestServerBuild(ProtoMessages.ConfigProtoMsg config) {
        int latest = config.buildNumber;
        if (config.recommendedBuildNumber > latest) {
            latest = config.recommendedBuildNumber;
        }
        return latest;
    }

    /**
     * The minimum check stands on its own, so an update can be due even when no newer build
     * exists: local 35, minimum 38, latest 30 still returns true.
     */
    private static boolean needsUpdate(int localBuild, ProtoMessages.ConfigProtoMsg config, int latestBuild) {
        if (config.minSupportedBuildNumber > 0 && localBuild < config.minSupportedBuildNumber) {
            return true;
        }
        return localBuild < latestBuild;
    }

    public static boolean requiresBrowserUpdate() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * NEW_TASK lets a non-activity context start the browser; toasts appear only when an activity
     * is available to show them.
     */
    public static void openUpdateInBrowser(Context context, String downloadUrl) {
        if (downloadUrl == null || downloadUrl.length() == 0) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            if (context instanceof Activity) {
                Toast.makeText(context, R.string.update_browser_fallback, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            LegacyLog.e(TAG, "browser update failed: " + downloadUrl, e);
            if (context instanceof Activity) {
                Toast.makeText(context, R.string.update_download_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A forced update gets no "later" button and cannot be cancelled, so the dialog can only be
     * closed through "update now". The "later" button records the offered build so evaluateUpdate
     * hides it next time.
     */
    private static void showUpdateDialog(final Activity activity, final UpdateStatus status) {
        AlertDialog.Builder builder = UiHelper.alertDialogBuilder(activity)
                .setTitle(R.string.update_available)
                .setMessage(status.message)
                .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (requiresBrowserUpdate()) {
                            openUpdateInBrowser(activity, status.downloadUrl);
                        } else {
                            downloadAndInstall(activity, status);
                        }
                    }
                });

        if (!status.forceUpdate) {
            builder.setNegativeButton(R.string.update_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LegacyPrefs.setDismissedUpdateBuild(activity, status.latestBuild);
                }
            });
        } else {
            builder.setCancelable(false);
        }

        builder.show();
    }

    /**
     * On Android 8.0 and later, installing needs the per-app unknown-sources permission; without
     * it the user is sent to settings and this call ends, so tapping "update now" again is needed
     * after granting it. The progress dialog cannot be cancelled, and both outcomes of the worker
     * thread return to the UI thread before touching it.
     */
    private static void downloadAndInstall(final Activity activity, final UpdateStatus status) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                Intent permIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                permIntent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(permIntent, REQUEST_INSTALL_PERMISSION);
                Toast.makeText(
                        activity,
                        R.string.update_install_permission,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }

        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage(activity.getString(R.string.update_downloading));
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File update = downloadApk(activity, status.downloadUrl, status.expectedApkSha256);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A screen closed meanwhile has lost its dialog and can start nothing.
                            if (isGone(activity)) {
                                return;
                            }
                            progress.dismiss();
                            installApk(activity, update);
                        }
                    });
                } catch (Exception e) {
                    // Any failure, whether network, storage or a failed check, ends in the same
                    // integrity-failed toast.
                    LegacyLog.e(TAG, "update download failed: " + status.downloadUrl, e);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isGone(activity)) {
                                return;
                            }
                            progress.dismiss();
                            Toast.makeText(
                                    activity,
                                    R.string.update_integrity_failed,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * isDestroyed exists only from API 17, so older versions rely on isFinishing alone.
     */
    private static boolean isGone(Activity activity) {
        return activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }

    /**
     * Prefers the public Downloads directory and creates it if missing; falls back to the app's
     * external cache directory only when that public path is null. Unmounted external storage
     * fails before either is tried.
     */
    private static File resolveUpdateFile(Activity activity) throws Exception {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            throw new Exception("External storage not mounted");
        }
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (downloadsDir != null) {
            if (!downloadsDir.exists() && !downloadsDir.mkdirs()) {
                throw new Exception("Could not create downloads directory");
            }
            if (downloadsDir.exists()) {
                return new File(downloadsDir, UPDATE_FILE_NAME);
            }
        }
        File cacheDir = activity.getExternalCacheDir();
        if (cacheDir == null) {
            throw new Exception("No writable external storage for APK download");
        }
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new Exception("Could not create external cache directory");
        }
        return new File(cacheDir, UPDATE_FILE_NAME);
    }

    /**
     * Redirects are followed by hand so that hops between http and https, which HttpURLConnection
     * does not follow by itself, still work; only a 200 response ends the loop with a usable
     * connection. The body goes to a ".part" file, which must pass every check before it gets the
     * final name.
     */
    private static File downloadApk(Activity activity, String downloadUrl, String expectedSha256)
            throws Exception {
        URL url = new URL(downloadUrl);
        HttpURLConnection connection = null;
        int redirects = 0;

        while (redirects <= MAX_REDIRECTS) {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            // Asking for no compression keeps the reported content length equal to the bytes
            // actually read, which the length check below depends on.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent",
                    "FunnyJokesLegacy/" + LegacyAppInfo.getVersionName(activity));

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == 307
                    || responseCode == 308) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null || location.length() == 0) {
                    throw new Exception("Redirect without location");
                }
                // Resolving against the current URL makes relative Location values work, e.g.
                // "/files/app.apk" on the same host.
                url = new URL(url, location);
                redirects++;
                continue;
            }

            if (responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new Exception("HTTP " + responseCode);
            }
            break;
        }

        if (connection == null) {
            throw new Exception("No connection");
        }
        if (redirects > MAX_REDIRECTS) {
            throw new Exception("Too many redirects");
        }

        // Returns -1 when the server sends no length, which makes the completeness check below a
        // no-op.
        int totalLength = connection.getContentLength();
        InputStream input = null;
        FileOutputStream output = null;
        File destination = null;
        File tempFile = null;
        try {
            input = connection.getInputStream();
            destination = resolveUpdateFile(activity);
            // The partial file sits next to the destination, so a crash or failure never leaves a
            // half-written file under the final name.
            tempFile = new File(destination.getParentFile(), destination.getName() + ".part");
            output = new FileOutputStream(tempFile);

            byte[] buffer = new byte[8192];
            int readTotal = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                readTotal += read;
            }
            output.flush();
            output.close();
            output = null;

            // Example: a declared length of 5000000 with 4800000 bytes read deletes the file and
            // fails; a length of -1 skips this check.
            if (totalLength > 0 && readTotal != totalLength) {
                tempFile.delete();
                throw new Exception("Incomplete download");
            }

            // Cheapest check first: header and size, then the full-file hash, then the signature
            // comparison against the installed app.
            if (!isValidApk(tempFile)) {
                tempFile.delete();
                throw new Exception("Downloaded file is not a valid APK");
            }

            if (!ApkIntegrityHelper.matchesExpectedSha256(tempFile, expectedSha256)) {
                tempFile.delete();
                throw new Exception("Downloaded APK hash mismatch");
            }

            if (!ApkIntegrityHelper.matchesInstalledSignature(activity, tempFile)) {
                tempFile.delete();
                throw new Exception("Downloaded APK signature mismatch");
            }

            // If the old update file cannot be removed, a timestamped name in the same directory
            // is used instead.
            if (destination.exists() && !destination.delete()) {
                LegacyLog.w(TAG, "Could not delete previous update file, using alternate name", null);
                destination = new File(
                        destination.getParentFile(),
                        "funnyjokes-legacy-update-" + System.currentTimeMillis() + ".apk");
            }

            // When the rename fails, copying and then deleting the temp file reaches the same end
            // state.
            if (!tempFile.renameTo(destination)) {
                copyFile(tempFile, destination);
                tempFile.delete();
            }

            // World-readable so the system installer, running as another app, can open the file;
            // write access stays with the owner.
            destination.setReadable(true, false);
            destination.setWritable(true, true);
            return destination;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignored) {
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
            // Removes the temp file on every failure path; after a successful rename or copy it no
            // longer exists, so nothing is lost.
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
            connection.disconnect();
        }
    }

    /**
     * Plain byte copy that overwrites the destination; both streams are closed even when a read or
     * write throws.
     */
    private static void copyFile(File source, File destination) throws Exception {
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(destination);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * An APK is a ZIP archive, so it must start with the "PK" signature; anything under 1024 bytes
     * is rejected before the file is opened.
     */
    private static boolean isValidApk(File file) throws Exception {
        if (file.length() < 1024) {
            return false;
        }
        FileInputStream fin = new FileInputStream(file);
        try {
            int b1 = fin.read();
            int b2 = fin.read();
            return b1 == 'P' && b2 == 'K';
        } finally {
            fin.close();
        }
    }

    /**
     * Returns the file unchanged when it already lies under the public Downloads directory,
     * compared by canonical path, or when external storage is unmounted or no Downloads path
     * exists. A file in the app cache is otherwise copied into Downloads under the fixed name, and
     * the copy is returned.
     */
    private static File ensureInstallableLocation(Activity activity, File update) throws Exception {
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (downloadsDir != null) {
            String path = update.getCanonicalPath();
            if (path.startsWith(downloadsDir.getCanonicalPath())) {
                return update;
            }
        }

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state) || downloadsDir == null) {
            return update;
        }

        if (!downloadsDir.exists()) {
            downloadsDir.mkdirs();
        }
        File inPublic = new File(downloadsDir, UPDATE_FILE_NAME);
        copyFile(update, inPublic);
        inPublic.setReadable(true, false);
        return inPublic;
    }

    private static void installApk(Activity activity, File update) {
        try {
            if (!ApkIntegrityHelper.matchesInstalledSignature(activity, update)) {
                Toast.makeText(activity, R.string.update_integrity_failed, Toast.LENGTH_LONG).show();
                return;
            }

            File updateForInstall = ensureInstallableLocation(activity, update);
            updateForInstall.setReadable(true, false);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(
                    Uri.fromFile(updateForInstall),
                    "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            LegacyLog.e(TAG, "install failed: " + update.getAbsolutePath(), e);
            Toast.makeText(
                    activity,
                    R.string.update_install_failed,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Holds everything the dialog, the notification and the download need. It is built once on the
     * worker thread and read on the UI thread, and its fields are final so it is never changed
     * after that.
     */
    private static final class UpdateStatus {
        final String message;
        final String downloadUrl;
        final boolean forceUpdate;
        final int latestBuild;
        final String expectedApkSha256;

        UpdateStatus(String message, String downloadUrl, boolean forceUpdate, int latestBuild,
                     String expectedApkSha256) {
            this.message = message;
            this.downloadUrl = downloadUrl;
            this.forceUpdate = forceUpdate;
            this.latestBuild = latestBuild;
            this.expectedApkSha256 = expectedApkSha256;
        }
    }
}
