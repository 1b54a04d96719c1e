/*
 * Immutable record of one activity entry, built from its protocol message by fromProto. isComment
 * and isFollower test the type string against the two constants, and any other value makes both of
 * them false.
 */
package de.quatanor.funnyjokes.legacy.model;

import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;

public final class ActivityItem {
    public static final String TYPE_COMMENT = "comment";
    public static final String TYPE_FOLLOWER = "follower";

    /**
     * This holds whatever string the message carried, and is not checked against the constants.
     */
    public final String type;
    public final int id;
    public final String createdAt;
    public final int userId;
    public final String nickname;
    public final String avatarPath;
    public final boolean isSeen;
    public final int jokeId;
    public final String jokeContent;
    public final String commentContent;

    public ActivityItem(
            String type,
            int id,
            String createdAt,
            int userId,
            String nickname,
            String avatarPath,
            boolean isSeen,
            int jokeId,
            String jokeContent,
            String commentContent
    ) {
        this.type = type;
        this.id = id;
        this.createdAt = createdAt;
        this.userId = userId;
        this.nickname = nickname;
        this.avatarPath = avatarPath;
        this.isSeen = isSeen;
        this.jokeId = jokeId;
        this.jokeContent = jokeContent;
        this.commentContent = commentContent;
    }

    public static ActivityItem fromProto(ProtoMessages.ActivityItemProtoMsg proto) {
        // Only the nickname is normalised: a null or empty nickname becomes null, so callers need
        // to test only for null. avatarPath, jokeContent and commentContent pass through unchanged
        // and may still be empty strings.
        return new ActivityItem(
                proto.type,
                proto.id,
                proto.createdAt,
                proto.userId,
                proto.nickname == null || proto.nickname.length() == 0 ? null : proto.nickname,
                proto.avatarPath,
                proto.isSeen,
                proto.jokeId,
                proto.jokeContent,
                proto.commentContent
        );
    }

    public boolean isComment() {
        // Calling equals on the constant keeps a null type from throwing; a null type gives false.
        return TYPE_COMMENT.equals(type);
    }

    public boolean isFollower() {
        return TYPE_FOLLOWER.equals(type);
    }
}
