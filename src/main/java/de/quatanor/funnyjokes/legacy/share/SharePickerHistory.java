package de.quatanor.funnyjokes.legacy.share;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistent per-package usage counts for ShareActivity.
 * Only 15 entries are kept: the package just used and the most-used others. Packages with 3+
 * uses form the frequent group.
 *
 * JSON stored under: SharedPreferences "share_picker_history", key "entries"
 *   entries: array of {"package": String, "count": int}
 */
final class SharePickerHistory {

    private static final String PREF_NAME = "share_picker_history";
    private static final String KEY_ENTRIES = "entries";
    private static final int THRESHOLD_FREQUENT = 3;
    private static final int MAX_ENTRIES = 15;

    private SharePickerHistory() { }

    /**
     * Empty or null package names are ignored. Any other name starts at 1 and goes up by one per
     * call.
     */
    static void recordUse(Context context, String pkg) {
        if (pkg == null || pkg.length() == 0) return;
        Map<String, Integer> counts = loadCounts(context);
        Integer existing = counts.get(pkg);
        counts.put(pkg, existing == null ? 1 : existing + 1);
        // saveCounts keeps 15 entries: this one and the most-used others.
        saveCounts(context, counts, pkg);
    }

    /** Packages with 3+ uses, ordered by count descending. */
    static List<String> frequentPackages(Context context) {
        final Map<String, Integer> counts = loadCounts(context);
        ArrayList<String> frequent = new ArrayList<String>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            if (e.getValue() >= THRESHOLD_FREQUENT) {
                frequent.add(e.getKey());
            }
        }
        Collections.sort(frequent, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // Every key came from counts, so get() is never null here. Equal counts keep the
                // HashMap iteration order.
                return counts.get(b).compareTo(counts.get(a));
            }
        });
        return frequent;
    }

    /** All stored packages, in map iteration order. */
    static List<String> recentPackages(Context context) {
        ArrayList<String> out = new ArrayList<String>();
        for (Map.Entry<String, Integer> e : loadCounts(context).entrySet()) {
            out.add(e.getKey());
        }
        return out;
    }

    private static Map<String, Integer> loadCounts(Context context) {
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A missing key reads as "[]", giving an empty map. A string that is not a JSON array also
        // ends with an empty map.
        String raw = prefs.getString(KEY_ENTRIES, "[]");
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                map.put(obj.getString("package"), obj.getInt("count"));
            }
        } catch (JSONException ignored) {
            // Corrupt history → keep what was read so far.
        }
        return map;
    }

    private static void saveCounts(Context context, Map<String, Integer> counts, final String justUsed) {
        JSONArray arr = new JSONArray();
        // Keep only MAX_ENTRIES most-frequent. Build sorted entry list.
        ArrayList<Map.Entry<String, Integer>> sorted =
                new ArrayList<Map.Entry<String, Integer>>(counts.entrySet());
        // Sorts the package just used first, then by count, highest first. Ties keep HashMap
        // iteration order, so which of equal counts survives the 15-entry cut is not fixed.
        Collections.sort(sorted, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> x, Map.Entry<String, Integer> y) {
                if (x.getKey().equals(justUsed) != y.getKey().equals(justUsed)) {
                    return x.getKey().equals(justUsed) ? -1 : 1;
                }
                return y.getValue().compareTo(x.getValue());
            }
        });
        // Example: 20 stored packages give limit 15, and the five lowest counts are dropped. The
        // package just used is never among them, so a new one can build up uses.
        int limit = Math.min(sorted.size(), MAX_ENTRIES);
        for (int i = 0; i < limit; i++) {
            Map.Entry<String, Integer> e = sorted.get(i);
            JSONObject obj = new JSONObject();
            try {
                obj.put("package", e.getKey());
                obj.put("count", e.getValue().intValue());
                arr.put(obj);
            } catch (JSONException ignored) {
                // Skip this entry.
            }
        }
        // commit() writes synchronously on the calling thread. Here that is the UI thread of the
        // click handler.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_ENTRIES, arr.toString())
                .commit();
    }
}
