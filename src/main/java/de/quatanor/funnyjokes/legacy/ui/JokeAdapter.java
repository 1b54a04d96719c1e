/*
 * Binds `Joke` objects to `list_item_joke` rows, showing text, an optional teaser label, author
 * and time, rating/comment counts, a star row and a divider. Its static `inflateRow`,
 * `createHolder` and `bindJokeRow` let other code build rows without this adapter. `createHolder`
 * must run on each new row because it stores the holder as the view tag, which `getView` and
 * `bindRow` read back. The full-text preference is read once, when the adapter is constructed.
 */
package de.quatanor.funnyjokes.legacy.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.LegacyPrefs;
import de.quatanor.funnyjokes.legacy.model.Joke;
import de.quatanor.funnyjokes.legacy.util.TimeAgo;
import de.quatanor.funnyjokes.legacy.util.UiHelper;

import java.util.List;

public final class JokeAdapter extends ArrayAdapter<Joke> {
    private final boolean showFullJokeText;

    public JokeAdapter(Context context, List<Joke> jokes) {
        super(context, R.layout.list_item_joke, jokes);
        // Read once; a later change to the preference takes effect only with a new adapter.
        this.showFullJokeText = LegacyPrefs.getShowFullJokeText(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder h;
        if (convertView == null) {
            convertView = inflateRow(getContext(), parent);
            h = createHolder(convertView);
        } else {
            h = (ViewHolder) convertView.getTag();
        }
        bindJokeRow(getContext(), h, getItem(position), position, showFullJokeText);
        return convertView;
    }

    public static View inflateRow(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.list_item_joke, parent, false);
    }

    /**
     * Stores the holder as the row's tag; rows that skip this cannot be bound by `bindRow` or
     * recycled by `getView`.
     */
    public static ViewHolder createHolder(View row) {
        ViewHolder h = new ViewHolder();
        h.contentText = (TextView) row.findViewById(R.id.content_text);
        h.teaserText = (TextView) row.findViewById(R.id.teaser_text);
        h.metaText = (TextView) row.findViewById(R.id.meta_text);
        h.engagementText = (TextView) row.findViewById(R.id.engagement_text);
        h.starsText = (TextView) row.findViewById(R.id.stars_text);
        h.topDivider = row.findViewById(R.id.top_divider);
        row.setTag(h);
        return h;
    }

    /**
     * The row must come from `inflateRow` and `createHolder`, because the holder is taken from its
     * tag.
     */
    public void bindRow(View row, Joke joke, int position) {
        bindJokeRow(getContext(), (ViewHolder) row.getTag(), joke, position, showFullJokeText);
    }

    public static void bindJokeRow(Context context, ViewHolder h, Joke joke, int position, boolean showFullJokeText) {
        h.contentText.setText(joke.content);
        // The teaser label shows only when full text is off and the content is recognized as a
        // server teaser.
        if (!showFullJokeText && UiHelper.isServerTeaser(joke.content)) {
            h.teaserText.setVisibility(View.VISIBLE);
        } else {
            h.teaserText.setVisibility(View.GONE);
        }
        h.metaText.setText(TimeAgo.formatByAuthor(context, joke.nickname, joke.createdAt));

        // For example, ratingCount 3 and commentCount 2 give the rating text, " / ", then the
        // comment text; with only comments there is no separator, and with neither the line is
        // hidden.
        StringBuilder sb = new StringBuilder();
        if (joke.ratingCount > 0) {
            sb.append(context.getString(R.string.rating_count_format, joke.ratingCount));
        }
        if (joke.commentCount > 0) {
            if (sb.length() > 0) {
                sb.append(" / ");
            }
            sb.append(context.getString(R.string.comment_count_format, joke.commentCount));
        }
        if (sb.length() > 0) {
            h.engagementText.setText(sb.toString());
            h.engagementText.setVisibility(View.VISIBLE);
        } else {
            h.engagementText.setVisibility(View.GONE);
        }

        // An average of zero or less hides the star row.
        if (joke.avgRating > 0) {
            h.starsText.setText(UiHelper.formatStarRow(joke.avgRating));
            h.starsText.setVisibility(View.VISIBLE);
        } else {
            h.starsText.setVisibility(View.GONE);
        }

        // Only the first row omits the top divider.
        h.topDivider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
    }

    public static final class ViewHolder {
        public TextView contentText;
        public TextView teaserText;
        public TextView metaText;
        public TextView engagementText;
        public TextView starsText;
        public View topDivider;
    }
}
