/*
 * User profile built from its protocol message by fromProto, which maps empty nickname, bio,
 * avatarPath and birthday to null. getDisplayName falls back to a localized string resource when
 * nickname is null, and after fromProto that case also covers an empty nickname.
 */
package de.quatanor.funnyjokes.legacy.model;

import android.content.Context;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;

public final class User {
    public final int id;
    public final String email;
    public final String nickname;
    public final String bio;
    public final String avatarPath;
    public final String birthday;
    public final String gender;
    public final boolean isAdmin;

    public User(int id, String email, String nickname, String bio, String avatarPath, String birthday, String gender, boolean isAdmin) {
        this.id = id;
        this.email = email;
        this.nickname = nickname;
        this.bio = bio;
        this.avatarPath = avatarPath;
        this.birthday = birthday;
        this.gender = gender;
        this.isAdmin = isAdmin;
    }

    public static User fromProto(ProtoMessages.UserProtoMsg proto) {
        // gender works the opposite way from the other strings: "" becomes the literal "anonymous"
        // while null stays null, so callers can see either value.
        return new User(
                proto.id,
                proto.email,
                proto.nickname == null || proto.nickname.length() == 0 ? null : proto.nickname,
                proto.bio == null || proto.bio.length() == 0 ? null : proto.bio,
                proto.avatarPath == null || proto.avatarPath.length() == 0 ? null : proto.avatarPath,
                proto.birthday == null || proto.birthday.length() == 0 ? null : proto.birthday,
                proto.gender != null && proto.gender.length() == 0 ? "anonymous" : proto.gender,
                proto.isAdmin
        );
    }

    public String getDisplayName(Context ctx) {
        // The Context is needed only to read the string resource. A User built directly with an
        // empty nickname would show "" instead of the fallback.
        return nickname != null ? nickname : ctx.getString(R.string.anonymous);
    }
}
