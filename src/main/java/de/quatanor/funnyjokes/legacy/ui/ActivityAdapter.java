/*
 * Binds ActivityItem rows to a recycled list layout and keeps each row's views in a ViewHolder
 * stored as the view's tag. A comment item shows the comment text and, when present, the joke it
 * was left on; any other item is shown as a new follower. Each row's mark-seen button hands its
 * item to a listener the owner sets.
 */
package de.quatanor.funnyjokes.legacy.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.LegacySession;
import de.quatanor.funnyjokes.legacy.model.ActivityItem;
import de.quatanor.funnyjokes.legacy.util.AvatarHelper;
import de.quatanor.funnyjokes.legacy.util.TimeAgo;

import java.util.List;

public final class ActivityAdapter extends ArrayAdapter<ActivityItem> {

    /**
     * Callback for a row's mark-seen button; the adapter only reports the tap, and the owner does
     * the marking.
     */
    public interface MarkSeenListener {
        void onMarkSeen(ActivityItem item);
    }

    /**
     * Passed into each bind by value, so a listener set later only reaches rows bound after that;
     * while null, the button does nothing.
     */
    private MarkSeenListener markSeenListener;

    public ActivityAdapter(Context context, List<ActivityItem> items) {
        super(context, R.layout.list_item_activity, items);
    }

    public void setMarkSeenListener(MarkSeenListener markSeenListener) {
        this.markSeenListener = markSeenListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its views looked up once; recycled rows reuse the holder from
        // the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_activity, parent, false);
            holder = new ViewHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.title_text);
            holder.timeText = (TextView) convertView.findViewById(R.id.time_text);
            holder.subtitleText = (TextView) convertView.findViewById(R.id.subtitle_text);
            holder.detailText = (TextView) convertView.findViewById(R.id.detail_text);
            holder.avatarImage = (ImageView) convertView.findViewById(R.id.avatar_image);
            holder.markSeenButton = (Button) convertView.findViewById(R.id.mark_seen_button);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        bindActivityRow(getContext(), holder, getItem(position), markSeenListener);
        return convertView;
    }

    private static void bindActivityRow(
            Context context,
            ViewHolder holder,
            final ActivityItem item,
            final MarkSeenListener markSeenListener) {
        // A null nickname shows the anonymous string instead.
        String nickname = item.nickname != null ? item.nickname : context.getString(R.string.anonymous);
        holder.timeText.setText(TimeAgo.format(context, item.createdAt));
        if (item.isComment()) {
            holder.titleText.setText(context.getString(R.string.activity_comment_title, nickname));
            holder.detailText.setText(item.commentContent);
            // Visibility is set in both branches because a recycled row may still carry the other
            // kind's state.
            holder.detailText.setVisibility(View.VISIBLE);
            // The subtitle shows only when the joke text is non-empty.
            if (item.jokeContent != null && item.jokeContent.length() > 0) {
                holder.subtitleText.setText(context.getString(R.string.commented_on_your_joke) + " " + item.jokeContent);
                holder.subtitleText.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleText.setVisibility(View.GONE);
            }
        } else {
            // Every item that is not a comment takes the follower layout.
            holder.titleText.setText(context.getString(R.string.activity_follower_title, nickname));
            holder.subtitleText.setText(R.string.activity_follower_subtitle);
            holder.subtitleText.setVisibility(View.VISIBLE);
            holder.detailText.setVisibility(View.GONE);
        }
        AvatarHelper.load(LegacySession.client(context), holder.avatarImage, item.avatarPath, item.userId, null);
        // A new listener on each bind ties the button to this position's item rather than the one
        // the recycled view showed before.
        holder.markSeenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markSeenListener != null) {
                    markSeenListener.onMarkSeen(item);
                }
            }
        });
    }

    private static final class ViewHolder {
        TextView titleText;
        TextView timeText;
        TextView subtitleText;
        TextView detailText;
        ImageView avatarImage;
        Button markSeenButton;
    }
}
