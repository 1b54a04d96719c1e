/*
 * Renders CommentDisplayItem rows from list_item_comment, either through this ArrayAdapter or
 * through the public static helpers, which build the same row outside an adapter. A row must be
 * inflated, then given a holder, which also stores itself as the view's tag, then bound. Binding
 * indents replies and shows content, author-based time metadata and a signed, colored vote score.
 * It also loads the avatar and passes taps to an optional listener.
 */
package de.quatanor.funnyjokes.legacy.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.LegacySession;
import de.quatanor.funnyjokes.legacy.model.Comment;
import de.quatanor.funnyjokes.legacy.model.CommentDisplayItem;
import de.quatanor.funnyjokes.legacy.util.AvatarHelper;
import de.quatanor.funnyjokes.legacy.util.TimeAgo;

import java.util.List;

/**
 * Comment rendering with inline metadata, vote score and avatar.
 */
public final class CommentAdapter extends ArrayAdapter<CommentDisplayItem> {
    /**
     * Called for a tap anywhere on a row's root layout, with the underlying Comment rather than
     * the display item.
     */
    public interface CommentTapListener {
        void onCommentTapped(Comment comment);
    }

    /**
     * Fields are public so code outside the adapter can fill and bind rows with the static
     * helpers.
     */
    public static final class ViewHolder {
        public LinearLayout root;
        public TextView contentText;
        public TextView metaText;
        public TextView voteScoreText;
        public ImageView avatarImage;
    }

    private CommentTapListener commentTapListener;
    /**
     * Extra left padding for reply rows, 16dp converted to pixels once at construction.
     */
    private final int replyIndentPx;

    public CommentAdapter(Context context, List<CommentDisplayItem> comments) {
        super(context, R.layout.list_item_comment, comments);
        this.replyIndentPx = (int) (16 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Rows bound after this call use the new listener; with a null listener taps do nothing.
     */
    public void setCommentTapListener(CommentTapListener listener) {
        this.commentTapListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflateRow(getContext(), parent);
            holder = createHolder(convertView);
        } else {
            // Recycled rows rely on createHolder having stored the holder as the view's tag.
            holder = (ViewHolder) convertView.getTag();
        }

        bindCommentRow(getContext(), holder, getItem(position), replyIndentPx, commentTapListener);
        return convertView;
    }

    public static View inflateRow(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.list_item_comment, parent, false);
    }

    public static ViewHolder createHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.root = (LinearLayout) convertView.findViewById(R.id.comment_row_root);
        holder.contentText = (TextView) convertView.findViewById(R.id.content_text);
        holder.metaText = (TextView) convertView.findViewById(R.id.meta_text);
        holder.voteScoreText = (TextView) convertView.findViewById(R.id.vote_score_text);
        holder.avatarImage = (ImageView) convertView.findViewById(R.id.avatar_image);
        convertView.setTag(holder);
        return holder;
    }

    public static void bindCommentRow(
            Context context,
            ViewHolder holder,
            CommentDisplayItem item,
            int replyIndentPx,
            final CommentTapListener commentTapListener) {
        final Comment comment = item.comment;
        // Padding is set on every bind because a reused row can switch between reply and
        // top-level: left 5dp plus the reply indent, top 8dp, right 5dp, bottom 6dp. At density 2
        // a reply gets left 32 + 10 = 42px.
        int basePadding = (int) (5 * context.getResources().getDisplayMetrics().density);
        int indent = item.isReply ? replyIndentPx : 0;
        holder.root.setPadding(
                indent + basePadding,
                (int) (8 * context.getResources().getDisplayMetrics().density),
                basePadding,
                (int) (6 * context.getResources().getDisplayMetrics().density)
        );

        holder.contentText.setText(comment.content);

        // Format metadata based on author
        String meta = TimeAgo.formatByAuthor(
                context,
                comment.nickname,
                comment.createdAt
        );
        holder.metaText.setText(meta);

        // Positive scores get a leading plus and the primary color, negative scores keep their
        // minus and use the negative color, and zero uses the secondary color; so 3 shows "+3", -2
        // shows "-2".
        String voteText = String.valueOf(comment.voteScore);
        if (comment.voteScore > 0) {
            voteText = "+" + voteText;
            holder.voteScoreText.setTextColor(context.getResources().getColor(R.color.modern_text_primary));
        } else if (comment.voteScore < 0) {
            holder.voteScoreText.setTextColor(context.getResources().getColor(R.color.modern_vote_negative));
        } else {
            holder.voteScoreText.setTextColor(context.getResources().getColor(R.color.modern_text_secondary));
        }
        holder.voteScoreText.setText(voteText);

        AvatarHelper.load(LegacySession.client(context), holder.avatarImage, comment.avatarPath, comment.userId, null);

        // A new click listener is set on each bind, so a reused row reports the comment it now
        // shows; the null check runs inside onClick because the listener argument may be null.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commentTapListener != null) {
                    commentTapListener.onCommentTapped(comment);
                }
            }
        });
    }
}
