package de.quatanor.funnyjokes.legacy.util;

import de.quatanor.funnyjokes.legacy.R;

/**
 * Maps a category's icon name (or, failing that, its slug) to the R.drawable.ic_cat_* of that name.
 * Dashes count as underscores; unknown names give ic_cat_default.
 */
public final class CategoryIcon {
    private CategoryIcon() {}

    public static int resolve(String slug, String icon) {
        int res = lookup(icon);
        if (res == 0) {
            res = lookup(slug);
        }
        return res != 0 ? res : R.drawable.ic_cat_default;
    }

    private static int lookup(String name) {
        if (name == null || name.length() == 0) {
            return 0;
        }
        String field = "ic_cat_" + name.trim().toLowerCase(java.util.Locale.US).replace('-', '_');
        try {
            return R.drawable.class.getField(field).getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }
}
