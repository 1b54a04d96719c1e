/*
 * Keeps byte payloads in an on-disk cache under the app cache directory, with one data file per
 * string key plus a sidecar .meta file. write stores an 8-byte fetch timestamp followed by the
 * payload. It then records last access, fetch time and the key in the meta file, and trims the
 * directory by least recent access. read, readStale and getAgeMs all go through readEntry, which
 * parses the data file and refreshes the access time. Data file names are SHA-256 hashes of the
 * key, so clearPrefix can only find entries through the key stored in their meta file, and
 * failures are swallowed and reported as misses.
 */
package de.quatanor.funnyjokes.legacy.api;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

public final class ProtoCache {
    /**
     * Freshness limits in milliseconds, passed as ttlMs to read: 300000 is five minutes, 600000
     * ten, 1800000 thirty and 120000 two.
     */
    public static final long TTL_CONFIG_MS = 300000L;
    public static final long TTL_FAVORITES_MS = 300000L;
    public static final long TTL_JOKE_MS = 600000L;
    public static final long TTL_CATEGORIES_MS = 1800000L;
    public static final long TTL_CATEGORY_JOKES_MS = 600000L;
    public static final long TTL_PROFILE_MS = 600000L;
    public static final long TTL_COMMENTS_MS = 300000L;
    public static final long TTL_SEARCH_MS = 120000L;
    public static final long TTL_USER_JOKES_MS = 600000L;
    /**
     * Five seconds, in the same milliseconds that getAgeMs returns.
     */
    public static final long USER_REFRESH_MIN_AGE_MS = 5000L;

    /**
     * 12 * 1024 * 1024, i.e. 12 MiB; evictIfNeeded compares the summed size of data files against
     * this, leaving meta files out of the total.
     */
    private static final long MAX_CACHE_BYTES = 12582912L;

    private static final String CACHE_DIR = "proto_v2";

    private ProtoCache() {}

    /**
     * Returns the payload only while it is no older than ttlMs. An entry fetched 400000 ms ago and
     * read with TTL_CONFIG_MS (300000) yields null, but the file is kept, so readStale can still
     * return it. A fetch time in the future gives a negative age and counts as fresh.
     */
    public static byte[] read(Context context, String key, long ttlMs) {
        Entry entry = readEntry(context, key);
        if (entry == null) {
            return null;
        }
        long age = System.currentTimeMillis() - entry.fetchedAt;
        if (age > ttlMs) {
            return null;
        }
        return entry.bytes;
    }

    public static byte[] readStale(Context context, String key) {
        Entry entry = readEntry(context, key);
        return entry != null ? entry.bytes : null;
    }

    /**
     * Milliseconds since the entry was fetched, or -1 when it is missing, unreadable or empty; the
     * read also refreshes the last-access time.
     */
    public static long getAgeMs(Context context, String key) {
        Entry entry = readEntry(context, key);
        if (entry == null) {
            return -1;
        }
        return System.currentTimeMillis() - entry.fetchedAt;
    }

    /**
     * A null context, key or payload and an empty key are ignored. An empty payload is written but
     * later read back as a miss, since readRemaining returns null for zero bytes.
     */
    public static void write(Context context, String key, byte[] bytes) {
        if (context == null || key == null || key.length() == 0 || bytes == null) {
            return;
        }
        File file = cacheFile(context, key);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            long now = System.currentTimeMillis();
            // The timestamp comes first so readEntry can take the first 8 bytes as fetch time and
            // everything after them as payload.
            writeLong(out, now);
            out.write(bytes);
            out.flush();
            // The meta file is written before eviction, so the new entry carries the newest access
            // time and is the last candidate for deletion.
            touchAccess(file, key, now);
            evictIfNeeded(context);
        } catch (Exception exception) {
            // Drop a partially written entry
            if (file.exists()) {
                file.delete();
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Keys are recovered from meta files because file names are hashes. Entries whose meta file is
     * missing, unreadable or holds a key over 512 bytes are never matched. The .meta files in the
     * listing resolve to no key and are skipped, and an empty prefix removes every matched entry.
     */
    public static void clearPrefix(Context context, String prefix) {
        if (context == null || prefix == null) {
            return;
        }
        File dir = cacheDir(context);
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            String key = logicalKeyFromFile(f);
            if (key != null && key.startsWith(prefix)) {
                f.delete();
                File meta = metaFile(f);
                if (meta.exists()) {
                    meta.delete();
                }
            }
        }
    }

    /**
     * Any read failure, such as a data file shorter than the 8-byte timestamp, deletes both the
     * data and meta files and returns null. A file holding only the timestamp deletes the data
     * file alone.
     */
    private static Entry readEntry(Context context, String key) {
        if (context == null || key == null || key.length() == 0) {
            return null;
        }
        File file = cacheFile(context, key);
        if (!file.exists()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            long timestamp = readLong(in);
            byte[] data = readRemaining(in);
            if (data == null) {
                file.delete();
                return null;
            }
            // Refreshing the access time on every hit is what orders eviction by last use rather
            // than by write time.
            touchLastAccess(file);
            return new Entry(timestamp, data);
        } catch (Exception ignored) {
            file.delete();
            File meta = metaFile(file);
            if (meta.exists()) {
                meta.delete();
            }
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static File cacheDir(Context context) {
        File dir = new File(context.getCacheDir(), CACHE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static File cacheFile(Context context, String key) {
        File dir = cacheDir(context);
        String fileName = fileNameForKey(key);
        return new File(dir, fileName);
    }

    /**
     * The sidecar sits beside the data file with .meta appended to its name.
     */
    private static File metaFile(File dataFile) {
        return new File(dataFile.getParentFile(), dataFile.getName() + ".meta");
    }

    /**
     * Skips the access and fetch times to reach the stored key; a length outside 1..512 or a short
     * read means no key.
     */
    private static String logicalKeyFromFile(File file) {
        File meta = metaFile(file);
        if (!meta.exists()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(meta);
            readLong(in);
            readLong(in);
            int keyLen = readInt(in);
            if (keyLen <= 0 || keyLen > 512) {
                return null;
            }
            byte[] key = new byte[keyLen];
            int read = in.read(key);
            if (read != keyLen) {
                return null;
            }
            return new String(key, "UTF-8");
        } catch (Exception ignored) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Rewrites the meta file with the current time as last access, keeping the fetch time and key.
     * A stored key length outside 1..512 is written back as 0, after which clearPrefix no longer
     * matches the entry. Without a meta file nothing is recorded, and eviction falls back to the
     * data file's modification time.
     */
    private static void touchLastAccess(File dataFile) {
        File meta = metaFile(dataFile);
        if (!meta.exists()) {
            return;
        }
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(meta);
            readLong(in);
            long fetchedAt = readLong(in);
            int keyLen = readInt(in);
            byte[] key = null;
            if (keyLen > 0 && keyLen <= 512) {
                key = new byte[keyLen];
                int read = in.read(key);
                if (read != keyLen) {
                    return;
                }
            }
            // The input is closed before the same file is reopened for writing, which truncates
            // it.
            in.close();
            in = null;
            out = new FileOutputStream(meta);
            writeLong(out, System.currentTimeMillis());
            writeLong(out, fetchedAt);
            if (key != null) {
                writeInt(out, key.length);
                out.write(key);
            } else {
                writeInt(out, 0);
            }
            out.flush();
        } catch (Exception ignored) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // Meta file layout: last access, fetch time, key length, key bytes
    private static void touchAccess(File dataFile, String logicalKey, long fetchedAt) {
        File meta = metaFile(dataFile);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(meta);
            writeLong(out, System.currentTimeMillis());
            writeLong(out, fetchedAt);
            // A null or empty key is stored as length 0 with no bytes, so the layout stays
            // parseable.
            if (logicalKey != null && logicalKey.length() > 0) {
                byte[] key = logicalKey.getBytes("UTF-8");
                writeInt(out, key.length);
                out.write(key);
            } else {
                writeInt(out, 0);
            }
            out.flush();
        } catch (Exception ignored) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Maps a key to 64 lowercase hex characters, two per digest byte, so every key yields a
     * fixed-length file name. If hashing fails, the key's hashCode in hex is used instead.
     */
    private static String fileNameForKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (int i = 0; i < digest.length; i++) {
                // Masking turns a signed byte such as -1 into 255 so it prints as ff; values below
                // 16 get a leading zero to keep two digits.
                int value = digest[i] & 0xFF;
                if (value < 16) {
                    builder.append('0');
                }
                builder.append(Integer.toHexString(value));
            }
            return builder.toString();
        } catch (Exception ignored) {
            return Integer.toHexString(key.hashCode());
        }
    }

    /**
     * Sums data file sizes and, only when the total exceeds MAX_CACHE_BYTES, deletes entries
     * oldest access first until it fits. With 13 MiB stored and a 2 MiB least recently used entry,
     * one deletion leaves 11 MiB and stops.
     */
    private static void evictIfNeeded(Context context) {
        File dir = cacheDir(context);
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        File[] dataFiles = new File[files.length];
        long[] lastUsed = new long[files.length];
        int count = 0;
        long totalSize = 0;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String name = file.getName();
            if (name.endsWith(".meta")) {
                continue;
            }
            dataFiles[count] = file;
            lastUsed[count] = readLastAccess(file);
            totalSize += file.length();
            count++;
        }
        if (totalSize <= MAX_CACHE_BYTES) {
            return;
        }
        // Sort by last access, oldest first
        for (int i = 0; i < count - 1; i++) {
            int minIndex = i;
            for (int j = i + 1; j < count; j++) {
                if (lastUsed[j] < lastUsed[minIndex]) {
                    minIndex = j;
                }
            }
            // Timestamps are swapped together with files so the two arrays stay paired by index.
            if (minIndex != i) {
                File tmpFile = dataFiles[i];
                dataFiles[i] = dataFiles[minIndex];
                dataFiles[minIndex] = tmpFile;
                long tmpUsed = lastUsed[i];
                lastUsed[i] = lastUsed[minIndex];
                lastUsed[minIndex] = tmpUsed;
            }
        }
        for (int i = 0; i < count && totalSize > MAX_CACHE_BYTES; i++) {
            File data = dataFiles[i];
            // The size is taken before deleting, because length() of a deleted file is 0.
            totalSize -= data.length();
            File meta = metaFile(data);
            data.delete();
            if (meta.exists()) {
                meta.delete();
            }
        }
    }

    /**
     * Falls back to the data file's modification time when the meta file is missing or unreadable,
     * so such entries still sort into eviction order.
     */
    private static long readLastAccess(File dataFile) {
        File meta = metaFile(dataFile);
        if (!meta.exists()) {
            return dataFile.lastModified();
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(meta);
            return readLong(in);
        } catch (Exception ignored) {
            return dataFile.lastModified();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Little-endian, lowest byte first: 258 (0x0102) is written as 02 01 followed by six zero
     * bytes, and readLong reverses this.
     */
    private static void writeLong(FileOutputStream out, long value) throws Exception {
        for (int i = 0; i < 8; i++) {
            out.write((int) ((value >> (i * 8)) & 0xFF));
        }
    }

    private static long readLong(FileInputStream in) throws Exception {
        long result = 0;
        for (int i = 0; i < 8; i++) {
            int value = in.read();
            // A short file throws, which callers treat as a corrupt or absent entry.
            if (value < 0) {
                throw new Exception("EOF");
            }
            result |= ((long) value) << (i * 8);
        }
        return result;
    }

    private static void writeInt(FileOutputStream out, int value) throws Exception {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
        out.write((value >> 16) & 0xFF);
        out.write((value >> 24) & 0xFF);
    }

    private static int readInt(FileInputStream in) throws Exception {
        int b1 = in.read();
        int b2 = in.read();
        int b3 = in.read();
        int b4 = in.read();
        if (b1 < 0 || b2 < 0 || b3 < 0 || b4 < 0) {
            throw new Exception("EOF");
        }
        // A set top byte gives a negative result, which the key length checks reject.
        return b1 | (b2 << 8) | (b3 << 16) | (b4 << 24);
    }

    /**
     * Reads to the end of the stream into a buffer that doubles when full. A 20000-byte payload
     * grows the buffer from 8192 to 16384 and then 32768 before it is trimmed to exactly 20000
     * bytes; zero bytes yields null.
     */
    private static byte[] readRemaining(FileInputStream in) throws Exception {
        byte[] buffer = new byte[8192];
        int offset = 0;
        int read;
        while ((read = in.read(buffer, offset, buffer.length - offset)) != -1) {
            offset += read;
            if (offset == buffer.length) {
                buffer = Arrays.copyOf(buffer, buffer.length * 2);
            }
        }
        if (offset == 0) {
            return null;
        }
        return Arrays.copyOf(buffer, offset);
    }

    /**
     * Pairs the payload with the fetch time read from the data file header.
     */
    private static final class Entry {
        final long fetchedAt;
        final byte[] bytes;

        Entry(long fetchedAt, byte[] bytes) {
            this.fetchedAt = fetchedAt;
            this.bytes = bytes;
        }
    }
}
