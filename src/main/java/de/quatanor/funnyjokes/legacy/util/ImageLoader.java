/*
 * Loads images from URLs into ImageViews through three tiers: an in-memory LRU cache, JPEG files
 * in the app cache directory named by a SHA-256 of the URL, and an HTTP download with one retry.
 * On the caller's thread, load checks memory and then disk. On a miss it queues a request for a
 * single daemon worker thread, which fetches and caches the image and posts the result through a
 * shared Handler. Each view is tagged with its URL before any lookup, and deliverBitmap drops a
 * result whose URL no longer matches that tag. The queue, cache and worker flag are static and
 * shared by all callers.
 */
package de.quatanor.funnyjokes.legacy.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import de.quatanor.funnyjokes.legacy.api.LegacySession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class ImageLoader {
    /**
     * 3 MiB (3,145,728 bytes) of decoded pixels, counted as row bytes times height.
     */
    private static final int MAX_MEMORY_BYTES = 3 * 1024 * 1024;
    /**
     * Once this many requests are waiting, further ones are dropped rather than queued.
     */
    private static final int MAX_QUEUE_SIZE = 20;
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 10000;
    private static final long RETRY_DELAY_MS = 1000L;
    private static final String DISK_DIR = "images";

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that first
     * initializes this class; deliveries from the worker run there.
     */
    private static final Handler HANDLER = new Handler();
    private static final BlockingQueue<LoadRequest> QUEUE = new LinkedBlockingQueue();
    private static final LruBitmapCache MEMORY_CACHE = new LruBitmapCache(MAX_MEMORY_BYTES);
    /**
     * Volatile so the unlocked fast check in ensureWorker sees the write made inside the lock.
     */
    private static volatile boolean workerStarted;

    private ImageLoader() {
    }

    public static void load(String url, ImageView target) {
        load(url, target, null);
    }

    public static void load(final String url, final ImageView target, final Runnable onLoaded) {
        if (url == null || url.length() == 0 || target == null) {
            return;
        }
        // The tag is set before any lookup so that a later load of another URL on the same view
        // supersedes this one, even while this one waits in the queue.
        target.setTag(url);

        // A memory hit is delivered synchronously on the calling thread, so onLoaded may run
        // before load returns; a recycled bitmap counts as a miss.
        Bitmap cached = MEMORY_CACHE.get(url);
        if (cached != null && !cached.isRecycled()) {
            deliverBitmap(url, target, cached, onLoaded);
            return;
        }

        // Without an application context the disk tier is skipped and only memory and network are
        // used.
        Context context = LegacySession.applicationContext();
        if (context != null) {
            Bitmap disk = loadFromDisk(context, url);
            if (disk != null) {
                MEMORY_CACHE.put(url, disk);
                deliverBitmap(url, target, disk, onLoaded);
                return;
            }
        }

        // The worker is started lazily on the first miss; when 20 requests already wait, this one
        // is dropped, and the view keeps what it showed while its tag still names this URL.
        ensureWorker();
        if (QUEUE.size() >= MAX_QUEUE_SIZE) {
            return;
        }
        QUEUE.offer(new LoadRequest(url, target, onLoaded));
    }

    private static void deliverBitmap(String url, ImageView target, Bitmap bitmap, Runnable onLoaded) {
        // If the view has since been tagged with another URL, both the bitmap and the callback are
        // discarded.
        if (!url.equals(target.getTag())) {
            return;
        }
        target.setImageBitmap(bitmap);
        if (onLoaded != null) {
            onLoaded.run();
        }
    }

    /**
     * The unlocked check keeps the common path cheap, and the recheck under the lock means at most
     * one worker thread is created.
     */
    private static void ensureWorker() {
        if (workerStarted) {
            return;
        }
        synchronized (ImageLoader.class) {
            if (workerStarted) {
                return;
            }
            workerStarted = true;
            Thread worker = new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        try {
                            // take blocks until a request arrives; requests are served one at a
                            // time in queue order, and an interrupt ends the thread for good
                            // because the flag stays true.
                            processRequest(QUEUE.take());
                        } catch (InterruptedException ignored) {
                            return;
                        }
                    }
                }
            }, "ImageLoader");
            // Daemon so the worker does not keep the process alive.
            worker.setDaemon(true);
            worker.start();
        }
    }

    private static void processRequest(final LoadRequest request) {
        // Checked again because an earlier request for the same URL may have filled the cache
        // while this one waited.
        Bitmap bitmap = MEMORY_CACHE.get(request.url);
        if (bitmap == null) {
            Context context = LegacySession.applicationContext();
            if (context != null) {
                bitmap = loadFromDisk(context, request.url);
            }
        }
        // Only a downloaded bitmap is stored in memory and on disk here; a disk hit in the worker
        // is delivered without entering the memory cache.
        if (bitmap == null) {
            bitmap = downloadBitmap(request.url);
            if (bitmap != null) {
                MEMORY_CACHE.put(request.url, bitmap);
                Context context = LegacySession.applicationContext();
                if (context != null) {
                    saveToDisk(context, request.url, bitmap);
                }
            }
        }
        if (bitmap == null) {
            return;
        }
        final Bitmap result = bitmap;
        // The result goes back through HANDLER so the ImageView is touched on its looper thread,
        // and the tag check runs there at delivery time.
        HANDLER.post(new Runnable() {
            public void run() {
                deliverBitmap(request.url, request.target, result, request.onLoaded);
            }
        });
    }

    private static Bitmap downloadBitmap(String url) {
        // At most two attempts with a one-second pause between them; an interrupt during the pause
        // gives up and returns null.
        Bitmap bitmap = downloadBitmapOnce(url);
        if (bitmap != null) {
            return bitmap;
        }
        try {
            Thread.sleep(RETRY_DELAY_MS);
        } catch (InterruptedException ignored) {
            return null;
        }
        return downloadBitmapOnce(url);
    }

    private static Bitmap downloadBitmapOnce(String url) {
        HttpURLConnection connection = null;
        try {
            URL imageUrl = new URL(url);
            connection = (HttpURLConnection) imageUrl.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(true);
            // getInputStream throws for HTTP error statuses, which lands in the catch and yields
            // null; decodeStream returns null for data it cannot decode.
            InputStream stream = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            connection.disconnect();
            return bitmap;
        } catch (Exception ignored) {
            // A failed load still releases its connection.
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
    }

    private static Bitmap loadFromDisk(Context context, String url) {
        File file = diskFile(context, url);
        if (!file.exists()) {
            return null;
        }
        try {
            FileInputStream fis = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            return bitmap;
        } catch (Exception ignored) {
            // A file that fails to read is deleted, so the next miss downloads a fresh copy.
            file.delete();
            return null;
        }
    }

    private static void saveToDisk(Context context, String url, Bitmap bitmap) {
        File file = diskFile(context, url);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // Re-encoded as JPEG at quality 85, so the disk copy is lossy and has no alpha channel
            // whatever format was downloaded.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.flush();
        } catch (Exception ignored) {
            // A partly written file is removed so that loadFromDisk does not find a truncated
            // image.
            if (file.exists()) {
                file.delete();
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static File diskFile(Context context, String url) {
        File dir = new File(context.getCacheDir(), DISK_DIR);
        return new File(dir, fileNameForUrl(url));
    }

    private static String fileNameForUrl(String url) {
        try {
            // Hashing gives a fixed-length name usable as a file name: the 32 digest bytes become
            // 64 hex characters, plus .jpg.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder(hash.length * 2);
            for (int i = 0; i < hash.length; i++) {
                int value = hash[i] & 0xFF;
                // toHexString gives "a" for 0x0A, so a leading '0' keeps each byte at two
                // characters, "0a".
                if (value < 16) {
                    builder.append('0');
                }
                builder.append(Integer.toHexString(value));
            }
            return builder.toString() + ".jpg";
        } catch (Exception ignored) {
            // Fallback if SHA-256 or UTF-8 is unavailable; String.hashCode can collide and map two
            // URLs to one file.
            return Integer.toHexString(url.hashCode()) + ".jpg";
        }
    }

    private static final class LoadRequest {
        final String url;
        final ImageView target;
        final Runnable onLoaded;

        LoadRequest(String url, ImageView target, Runnable onLoaded) {
            this.url = url;
            this.target = target;
            this.onLoaded = onLoaded;
        }
    }

    private static final class LruBitmapCache {
        private final int maxBytes;
        private final LinkedHashMap<String, Bitmap> map;
        private int sizeBytes;

        LruBitmapCache(int maxBytes) {
            this.maxBytes = maxBytes;
            // The third argument true selects access order, so get moves an entry to the tail and
            // the head is the least recently used entry.
            this.map = new LinkedHashMap(16, 0.75F, true);
        }

        synchronized Bitmap get(String key) {
            return map.get(key);
        }

        synchronized void put(String key, Bitmap value) {
            if (value == null) {
                return;
            }
            Bitmap previous = map.put(key, value);
            // Replacing a key first subtracts the old bitmap's size, except when the same object
            // is put again or the old one is recycled.
            if (previous != null && previous != value && !previous.isRecycled()) {
                sizeBytes -= bitmapSize(previous);
            }
            sizeBytes += bitmapSize(value);
            trim();
        }

        private void trim() {
            // Evicts from the head until the total fits; e.g. a 1000x1000 ARGB_8888 bitmap is 4000
            // row bytes × 1000 = 4,000,000 bytes, above 3,145,728, so the loop empties the map,
            // including that new entry.
            while (sizeBytes > maxBytes && !map.isEmpty()) {
                Map.Entry<String, Bitmap> eldest = map.entrySet().iterator().next();
                map.remove(eldest.getKey());
                Bitmap value = eldest.getValue();
                if (value != null && !value.isRecycled()) {
                    sizeBytes -= bitmapSize(value);
                }
            }
        }

        private static int bitmapSize(Bitmap bitmap) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }
}
