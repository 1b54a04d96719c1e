/*
 * Pairs a comment with a flag saying whether it is shown as a reply, and leaves the comment itself
 * unchanged.
 */
package de.quatanor.funnyjokes.legacy.model;

public final class CommentDisplayItem {
    public final Comment comment;
    public final boolean isReply;

    public CommentDisplayItem(Comment comment, boolean isReply) {
        this.comment = comment;
        this.isReply = isReply;
    }
}
