/*
 * Binds Category items to list_item_category rows, reusing row views through a ViewHolder stored
 * as each row's tag. Each row shows an icon resolved from slug and icon, the name, an optional
 * subtitle and the joke count.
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

/**
 * Category row with icon, subtitle and joke count.
 */
public final class CategoryAdapter extends ArrayAdapter<Category> {
    public CategoryAdapter(Context context, List<Category> categories) {
        super(context, R.layout.list_item_category, categories);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // New rows are inflated with attachToRoot false and get a holder; recycled rows reuse the
        // holder from their tag and skip the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_category, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Category category = getItem(position);
        holder.iconImage.setImageResource(CategoryIcon.resolve(category.slug, category.icon));
        // Clearing the color filter removes any tint left on a reused icon view, so the resolved
        // icon shows in its own colors.
        holder.iconImage.clearColorFilter();
        holder.nameText.setText(category.name);

        // Null or empty lastPostInfo counts as missing; visibility is set in both branches because
        // rows are reused, and GONE collapses the subtitle's space.
        if (category.lastPostInfo != null && category.lastPostInfo.length() > 0) {
            holder.subtitleText.setText(category.lastPostInfo);
            holder.subtitleText.setVisibility(View.VISIBLE);
        } else {
            holder.subtitleText.setVisibility(View.GONE);
        }

        // String.valueOf makes setText show the number rather than treat the int as a string
        // resource id.
        holder.countText.setText(String.valueOf(category.jokeCount));

        return convertView;
    }

    private static final class ViewHolder {
        final ImageView iconImage;
        final TextView nameText;
        final TextView subtitleText;
        final TextView countText;

        ViewHolder(View v) {
            iconImage = (ImageView) v.findViewById(R.id.icon_image);
            nameText = (TextView) v.findViewById(R.id.name_text);
            subtitleText = (TextView) v.findViewById(R.id.subtitle_text);
            countText = (TextView) v.findViewById(R.id.count_text);
        }
    }
}
