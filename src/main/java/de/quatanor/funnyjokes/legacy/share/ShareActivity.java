/*
 * Shows a chooser for a share Intent passed in as an extra. It queries the activities that can
 * handle that Intent, drops this app's own, sorts them by label and splits them into frequent,
 * recent and other groups using the counts SharePickerHistory keeps. The rows go to an adapter
 * that mixes non-clickable header rows with target rows. A tap records the package with
 * SharePickerHistory, re-targets a copy of the share Intent at the chosen activity, starts it and
 * closes the picker. The groups are built once in onCreate, so a recorded use only affects later
 * openings.
 */
package de.quatanor.funnyjokes.legacy.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Share picker that lists the targets of a share intent, grouped into
 * frequently used, recently used and other apps. Tapping a target records
 * its use, launches it and finishes.
 */
public class ShareActivity extends Activity {

    /** Extra key consumed: the share Intent to hand off. */
    public static final String EXTRA_SHARE_INTENT = "share_intent";

    /**
     * Set in onCreate after the extra check; buildRows and the adapter use it to load labels and
     * icons.
     */
    private PackageManager pm;
    /**
     * The Intent to forward, taken from EXTRA_SHARE_INTENT or else Intent.EXTRA_INTENT; buildRows
     * resolves targets against it.
     */
    private Intent shareIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        // The standard EXTRA_INTENT key, which chooser Intents use, is read only when the app's
        // own key holds nothing.
        Intent incoming = getIntent().getParcelableExtra(EXTRA_SHARE_INTENT);
        if (incoming == null) {
            incoming = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        }
        // Without an Intent there is nothing to resolve, so the picker closes before pm or any
        // view is set up.
        if (!(incoming instanceof Intent)) {
            finish();
            return;
        }
        shareIntent = incoming;
        pm = getPackageManager();

        // An absent title falls back to the generic share string.
        CharSequence title = getIntent().getCharSequenceExtra(Intent.EXTRA_TITLE);
        TextView titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(title == null ? getString(R.string.share) : title);

        final ListView list = (ListView) findViewById(R.id.target_list);
        // Rows are built once here; the list is never reloaded afterwards.
        ShareTargetAdapter adapter = new ShareTargetAdapter(buildRows());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ShareRow row = adapter.getItem(position);
                // Header rows carry a null target; isEnabled already keeps them from being tapped,
                // and this check stops a null dereference if a click reaches one anyway.
                if (row == null || row.target == null) {
                    return; // header row
                }
                // Recorded before launching, so the use is counted even if starting the target
                // throws.
                SharePickerHistory.recordUse(ShareActivity.this,
                        row.target.activityInfo.packageName);
                // Sets both the package and an explicit component, so only the chosen activity
                // receives the copy, which keeps the original's action, data and extras.
                Intent launch = new Intent(shareIntent);
                launch.setPackage(row.target.activityInfo.packageName);
                launch.setComponent(new ComponentName(
                        row.target.activityInfo.packageName,
                        row.target.activityInfo.name));
                startActivity(launch);
                finish();
            }
        });
    }

    /**
     * Returns a header row followed by its targets for each non-empty group. Example: frequent
     * history [a, b], stored history [b, c, x] with x not installed, and targets a, b, c, d give
     * Frequent a, b; Recent c; Other d.
     */
    private List<ShareRow> buildRows() {
        // 1. Gather all visible targets.
        ArrayList<ResolveInfo> allTargets = new ArrayList<ResolveInfo>();
        List<ResolveInfo> resolved = pm.queryIntentActivities(shareIntent, 0);
        if (resolved != null) {
            String myPkg = getPackageName();
            for (int i = 0; i < resolved.size(); i++) {
                ResolveInfo r = resolved.get(i);
                // Entries without activityInfo are skipped because every later step reads its
                // packageName.
                if (r.activityInfo == null) continue;
                // The app's own activities are left out so the picker does not list itself.
                if (myPkg.equals(r.activityInfo.packageName)) continue;
                allTargets.add(r);
            }
        }
        // Case-insensitive label order; it fixes the order of the Other group, while the history
        // groups follow their history lists. Labels are loaded again on every comparison.
        Collections.sort(allTargets, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo a, ResolveInfo b) {
                CharSequence la = a.loadLabel(pm);
                CharSequence lb = b.loadLabel(pm);
                return la.toString().compareToIgnoreCase(lb.toString());
            }
        });

        // 2. Build groups per history.
        List<String> frequent = SharePickerHistory.frequentPackages(this);
        List<String> recent = SharePickerHistory.recentPackages(this);
        // Packages already given a row; shared by all three append calls, so each package appears
        // at most once, in the first group that claims it.
        HashSet<String> placed = new HashSet<String>();

        ArrayList<ShareRow> out = new ArrayList<ShareRow>();
        // Order matters: Frequent claims packages first, so Recent shows only the stored packages
        // that Frequent did not take.
        appendGroup(out, getString(R.string.share_group_frequent), allTargets, frequent, placed);
        appendGroup(out, getString(R.string.share_group_recent), allTargets, recent, placed);
        appendRemaining(out, getString(R.string.share_group_other), allTargets, placed);
        return out;
    }

    /**
     * Adds the installed targets named in history, in history order, skipping packages already
     * placed or no longer resolving; the header is written only when at least one target matched,
     * so an empty group leaves no header.
     */
    private void appendGroup(ArrayList<ShareRow> out, String header,
                             ArrayList<ResolveInfo> all, List<String> history,
                             HashSet<String> placed) {
        ArrayList<ResolveInfo> chosen = new ArrayList<ResolveInfo>();
        for (int i = 0; i < history.size(); i++) {
            String pkg = history.get(i);
            if (placed.contains(pkg)) continue;
            ResolveInfo match = findTarget(all, pkg);
            if (match != null) {
                chosen.add(match);
                placed.add(pkg);
            }
        }
        if (chosen.isEmpty()) return;
        out.add(ShareRow.header(header));
        for (int i = 0; i < chosen.size(); i++) {
            out.add(ShareRow.target(chosen.get(i)));
        }
    }

    /**
     * Adds every target whose package no earlier group placed, in the label order of all; marking
     * each package here means a second activity from the same package gets no row.
     */
    private void appendRemaining(ArrayList<ShareRow> out, String header,
                                 ArrayList<ResolveInfo> all, HashSet<String> placed) {
        ArrayList<ResolveInfo> rest = new ArrayList<ResolveInfo>();
        for (int i = 0; i < all.size(); i++) {
            ResolveInfo r = all.get(i);
            String pkg = r.activityInfo.packageName;
            if (placed.contains(pkg)) continue;
            rest.add(r);
            placed.add(pkg);
        }
        if (rest.isEmpty()) return;
        out.add(ShareRow.header(header));
        for (int i = 0; i < rest.size(); i++) {
            out.add(ShareRow.target(rest.get(i)));
        }
    }

    /**
     * Linear search that returns the package's first target in label order, or null when the
     * package does not resolve.
     */
    private ResolveInfo findTarget(ArrayList<ResolveInfo> all, String pkg) {
        for (int i = 0; i < all.size(); i++) {
            ResolveInfo r = all.get(i);
            if (pkg.equals(r.activityInfo.packageName)) {
                return r;
            }
        }
        return null;
    }

    /**
     * One list row: a header has a title and a null target, and a target row has a target and a
     * null title.
     */
    private static final class ShareRow {
        final boolean header;
        final String title;
        final ResolveInfo target;
        private ShareRow(boolean header, String title, ResolveInfo target) {
            this.header = header;
            this.title = title;
            this.target = target;
        }
        static ShareRow header(String t) { return new ShareRow(true, t, null); }
        static ShareRow target(ResolveInfo r) { return new ShareRow(false, null, r); }
    }

    private final class ShareTargetAdapter extends BaseAdapter {
        private final List<ShareRow> rows;
        ShareTargetAdapter(List<ShareRow> rows) { this.rows = rows; }

        @Override public int getCount() { return rows.size(); }
        @Override public ShareRow getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }

        /**
         * Two view types keep recycled views from crossing between the header and target layouts,
         * which the casts in getView depend on.
         */
        @Override public int getItemViewType(int position) {
            return rows.get(position).header ? 0 : 1;
        }
        @Override public int getViewTypeCount() { return 2; }
        /**
         * Headers are disabled so the list treats them as non-clickable separators.
         */
        @Override public boolean isEnabled(int position) {
            return !rows.get(position).header;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ShareRow row = rows.get(position);
            if (row.header) {
                // A recycled header view can only come from a header row because of the view type;
                // the header layout's root must be a TextView for this cast.
                TextView h = convertView != null
                        ? (TextView) convertView
                        : (TextView) LayoutInflater.from(ShareActivity.this)
                                .inflate(R.layout.list_item_share_header, parent, false);
                h.setText(row.title);
                return h;
            }
            View v = convertView != null ? convertView
                    : LayoutInflater.from(ShareActivity.this)
                            .inflate(R.layout.list_item_share_target, parent, false);
            ImageView icon = (ImageView) v.findViewById(R.id.icon_image);
            TextView label = (TextView) v.findViewById(R.id.label_text);
            // Label and icon are loaded on every bind, since rows keep no cache.
            label.setText(row.target.loadLabel(pm));
            icon.setImageDrawable(row.target.loadIcon(pm));
            return v;
        }
    }
}
