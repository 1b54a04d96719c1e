/*
 * Joke with its author data, rating totals, category and per-viewer state, built from the protocol
 * message by fromProto. The fields that come from the server are final, while myRating,
 * isFavorited and commentsEnabled stay mutable after load. fromProto turns empty nickname, gender
 * and birthday values into null, but bio, avatarPath and the category fields keep empty strings.
 */
package de.quatanor.funnyjokes.legacy.model;

import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;

public final class Joke {
    public final int id;
    public final String content;
    public final String createdAt;
    public final int userId;
    public final String nickname;
    public final String avatarPath;
    public final double avgRating;
    public final int ratingCount;
    public final int commentCount;
    public final String categorySlug;
    public final String categoryName;
    public final String bio;
    public final String gender;
    public final String birthday;
    /**
     * These three are the only non-final fields, so a change made through one reference shows
     * everywhere the instance is shared.
     */
    public int myRating;
    public boolean isFavorited;
    public boolean commentsEnabled;

    public Joke(int id, String content, String createdAt, int userId, String nickname,
                String avatarPath, double avgRating, int ratingCount, int commentCount,
                String categorySlug, String categoryName, String bio, String gender,
                String birthday, int myRating, boolean isFavorited, boolean commentsEnabled) {
        this.id = id;
        this.content = content;
        this.createdAt = createdAt;
        this.userId = userId;
        this.nickname = nickname;
        this.avatarPath = avatarPath;
        this.avgRating = avgRating;
        this.ratingCount = ratingCount;
        this.commentCount = commentCount;
        this.categorySlug = categorySlug;
        this.categoryName = categoryName;
        this.bio = bio;
        this.gender = gender;
        this.birthday = birthday;
        this.myRating = myRating;
        this.isFavorited = isFavorited;
        this.commentsEnabled = commentsEnabled;
    }

    public static Joke fromProto(ProtoMessages.JokeProtoMsg proto) {
        // nickname uses an inline test while gender and birthday go through emptyToNull, and both
        // give null for null or "". avgRating and the counts are copied without any range check.
        return new Joke(
                proto.id,
                proto.content,
                proto.createdAt,
                proto.userId,
                proto.nickname == null || proto.nickname.length() == 0 ? null : proto.nickname,
                proto.avatarPath,
                proto.avgRating,
                proto.ratingCount,
                proto.commentCount,
                proto.categorySlug,
                proto.categoryName,
                proto.bio,
                emptyToNull(proto.gender),
                emptyToNull(proto.birthday),
                proto.myRating,
                proto.isFavorited,
                proto.commentsEnabled
        );
    }

    /**
     * Returns null for null or empty input and the same string otherwise, so "" gives null and "x"
     * gives "x".
     */
    private static String emptyToNull(String s) {
        return s == null || s.length() == 0 ? null : s;
    }
}
