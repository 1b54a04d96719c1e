/*
 * Adapts the category list to rows of `list_item_category`, optionally adding one "English jokes"
 * tile after the last category. The tile is counted in `getCount`, returns null from `getItem` and
 * is drawn with its own icon and label. Rows are recycled through a `ViewHolder` stored as the
 * view tag.
 */
package de.quatanor.funnyjokes.legacy.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.model.Category;
import de.quatanor.funnyjokes.legacy.util.CategoryIcon;

import java.util.List;

public final class HomeCategoryAdapter extends ArrayAdapter<Category> {
    private final boolean showEnglishTile;

    public HomeCategoryAdapter(Context context, List<Category> categories, boolean showEnglishTile) {
        super(context, R.layout.list_item_category, categories);
        this.showEnglishTile = showEnglishTile;
    }

    @Override
    public int getCount() {
        // For example, 5 categories with the tile give 6 rows, and the tile is at position 5.
        return super.getCount() + (showEnglishTile ? 1 : 0);
    }

    @Override
    public Category getItem(int position) {
        if (showEnglishTile && position == super.getCount()) {
            // Callers must check the position before using the item, because the tile has no
            // `Category`.
            return null;
        }
        return super.getItem(position);
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder h;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.list_item_category, parent, false);
            h = new ViewHolder(convertView);
            convertView.setTag(h);
        } else {
            h = (ViewHolder) convertView.getTag();
        }
        // The tile hides subtitle and count and shows the chevron.
        if (showEnglishTile && position == super.getCount()) {
            bindIcon(h.iconImage, CategoryIcon.resolve("english", "english"));
            h.nameText.setText(R.string.english_jokes);
            h.subtitleText.setVisibility(View.GONE);
            h.countText.setVisibility(View.GONE);
            h.chevronText.setVisibility(View.VISIBLE);
            return convertView;
        }
        // A recycled view may be a former tile row, so category rows reset all three visibilities.
        h.chevronText.setVisibility(View.GONE);
        h.countText.setVisibility(View.VISIBLE);
        Category cat = super.getItem(position);
        bindIcon(h.iconImage, CategoryIcon.resolve(cat.slug, cat.icon));
        h.nameText.setText(cat.name);
        if (cat.lastPostInfo != null && cat.lastPostInfo.length() > 0) {
            h.subtitleText.setText(cat.lastPostInfo);
            h.subtitleText.setVisibility(View.VISIBLE);
        } else {
            h.subtitleText.setVisibility(View.GONE);
        }
        h.countText.setText(String.valueOf(cat.jokeCount));
        return convertView;
    }

    private static void bindIcon(ImageView iv, int resId) {
        iv.setImageResource(resId);
        // Clears any color filter on a reused icon view.
        iv.clearColorFilter();
    }

    private static final class ViewHolder {
        final ImageView iconImage;
        final TextView nameText;
        final TextView subtitleText;
        final TextView countText;
        final TextView chevronText;

        ViewHolder(View row) {
            iconImage = (ImageView) row.findViewById(R.id.icon_image);
            nameText = (TextView) row.findViewById(R.id.name_text);
            subtitleText = (TextView) row.findViewById(R.id.subtitle_text);
            countText = (TextView) row.findViewById(R.id.count_text);
            chevronText = (TextView) row.findViewById(R.id.chevron_text);
        }
    }
}
