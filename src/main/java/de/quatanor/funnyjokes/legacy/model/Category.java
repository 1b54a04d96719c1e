/*
 * Immutable category entry built from its protocol message. fromProto copies id, slug, name and
 * jokeCount as they are.
 */
package de.quatanor.funnyjokes.legacy.model;

import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;

public final class Category {
    public final int id;
    public final String slug;
    public final String name;
    public final int jokeCount;
    public final String lastPostInfo;
    public final String icon;

    public Category(int id, String slug, String name, int jokeCount, String lastPostInfo, String icon) {
        this.id = id;
        this.slug = slug;
        this.name = name;
        this.jokeCount = jokeCount;
        this.lastPostInfo = lastPostInfo;
        this.icon = icon;
    }

    public static Category fromProto(ProtoMessages.CategoryProtoMsg proto) {
        // For lastPostInfo and icon, null means absent, whether the message left the field null or
        // empty.
        return new Category(
                proto.id,
                proto.slug,
                proto.name,
                proto.jokeCount,
                proto.lastPostInfo == null || proto.lastPostInfo.length() == 0 ? null : proto.lastPostInfo,
                proto.icon == null || proto.icon.length() == 0 ? null : proto.icon
        );
    }
}
