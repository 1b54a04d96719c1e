/*
 * Comment mapped from its protocol message by fromProto. Its identity, text and author fields are
 * final, while voteScore and myVote can be changed in place after construction.
 */
package de.quatanor.funnyjokes.legacy.model;

import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;

public final class Comment {
    public final int id;
    public final String content;
    public final String createdAt;
    public final int userId;
    public final String nickname;
    public final String avatarPath;
    public final int parentId;
    /**
     * Unlike the other fields these two are not final, so every holder of the same instance sees a
     * change to them.
     */
    public int voteScore;
    public int myVote;

    public Comment(int id, String content, String createdAt, int userId, String nickname,
                   String avatarPath, int parentId, int voteScore, int myVote) {
        this.id = id;
        this.content = content;
        this.createdAt = createdAt;
        this.userId = userId;
        this.nickname = nickname;
        this.avatarPath = avatarPath;
        this.parentId = parentId;
        this.voteScore = voteScore;
        this.myVote = myVote;
    }

    public static Comment fromProto(ProtoMessages.CommentProtoMsg proto) {
        // nickname is the only normalised field: null or empty becomes null, while content and
        // avatarPath pass through even when empty.
        return new Comment(
                proto.id,
                proto.content,
                proto.createdAt,
                proto.userId,
                proto.nickname == null || proto.nickname.length() == 0 ? null : proto.nickname,
                proto.avatarPath,
                proto.parentId,
                proto.voteScore,
                proto.myVote
        );
    }
}
