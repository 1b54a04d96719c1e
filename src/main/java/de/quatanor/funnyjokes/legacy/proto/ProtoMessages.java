/*
 * Turns protobuf-encoded byte arrays from the legacy backend into plain Java objects with public
 * mutable fields, one nested class per message shape. Every decode follows the same path. It wraps
 * the bytes in a fresh ProtoDecoder, loops while hasMore is true, and reads one field at a time.
 * It then dispatches on the field number to a conversion helper, casting the raw value to Integer
 * for numbers and booleans or to byte[] for strings, doubles and embedded messages. List and
 * wrapper messages call the element's decode on each embedded byte array, so decoding recurses
 * with a separate decoder per level. Unmatched field numbers are read and ignored, and fields
 * never seen keep their declared defaults.
 */
package de.quatanor.funnyjokes.legacy.proto;

import java.util.ArrayList;
import java.util.List;

/** Protobuf message mirrors for the legacy backend. These are read-only:
 * each message only provides decode(), no encoder exists here. */
public final class ProtoMessages {
    /**
     * Private and empty so the holder is never instantiated; it only namespaces the static nested
     * message classes.
     */
    private ProtoMessages() {
    }

    /**
     * Account record filled from wire numbers 1 through 8, 10 and 11; strings start empty rather
     * than null and numbers and flags start at 0 and false, which is what a caller sees for any
     * field the payload leaves out.
     */
    public static final class UserProtoMsg {
        public int id;
        public String email = "";
        public String nickname = "";
        public String bio = "";
        public String avatarPath = "";
        public String birthday = "";
        public String gender = "";
        public String createdAt = "";
        public String profileUpdatedAt = "";
        public boolean isAdmin;

        /**
         * Builds a fresh instance and overwrites one field per wire entry, so a number that
         * appears twice keeps its last value. Number 9 and any other unlisted number falls through
         * the chain and is ignored. Any exception from the decoder or from a cast escapes through
         * the throws clause, so no partially filled message is ever returned.
         */
        public static UserProtoMsg decode(byte[] data) throws Exception {
            // A new decoder per call keeps the read position local to this decode, and nested
            // messages get their own decoder in turn.
            ProtoDecoder decoder = new ProtoDecoder(data);
            UserProtoMsg message = new UserProtoMsg();
            // Each pass handles one tagged entry until hasMore reports the end; if it is false
            // from the start, the defaults come back untouched.
            while (decoder.hasMore()) {
                ProtoDecoder.ProtoField field = decoder.readField();
                if (field.field == 1) {
                    // Varint fields are cast to Integer and length-delimited ones to byte[]; if
                    // the payload carries an expected number with a different kind of value, the
                    // cast throws ClassCastException and the whole decode fails.
                    message.id = ProtoDecoder.asInt32((Integer) field.value);
                } else if (field.field == 2) {
                    message.email = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 3) {
                    message.nickname = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 4) {
                    message.bio = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 5) {
                    message.avatarPath = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 6) {
                    message.birthday = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 7) {
                    message.gender = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 8) {
                    message.createdAt = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 10) {
                    message.profileUpdatedAt = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 11) {
                    // Booleans travel as integer values and go through asBool rather than being
                    // cast straight to boolean.
                    message.isAdmin = ProtoDecoder.asBool((Integer) field.value);
                }
            }
            return message;
        }

    }

    /**
     * Category summary keyed by wire numbers 1 to 4, 7 and 8; numbers 5 and 6 have no branch and
     * are skipped.
     */
    public static final class CategoryProtoMsg {
        public int id;
        public String slug = "";
        public String name = "";
        public String icon = "";
        public int jokeCount;
        public String lastPostInfo = "";

        public static CategoryProtoMsg decode(byte[] data) throws Exception {
            ProtoDecoder decoder = new ProtoDecoder(data);
            CategoryProtoMsg message = new CategoryProtoMsg();
            while (decoder.hasMore()) {
                ProtoDecoder.ProtoField field = decoder.readField();
                if (field.field == 1) {
                    message.id = ProtoDecoder.asInt32((Integer) field.value);
                } else if (field.field == 2) {
                    message.slug = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 3) {
                    message.name = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 4) {
                    message.icon = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 7) {
                    // jokeCount comes from wire number 7 although it is the fifth declared field;
                    // matching is purely by number, so reordering Java fields changes nothing.
                    message.jokeCount = ProtoDecoder.asInt32((Integer) field.value);
                } else if (field.field == 8) {
                    message.lastPostInfo = ProtoDecoder.asString((byte[]) field.value);
                }
            }
            return message;
        }

    }

    /**
     * Wrapper around one repeated embedded message: every occurrence of field 1 is one category.
     */
    public static final class CategoryListProtoMsg {
        public final List<CategoryProtoMsg> categories = new ArrayList<CategoryProtoMsg>();

        public static CategoryListProtoMsg decode(byte[] data) throws Exception {
            ProtoDecoder decoder = new ProtoDecoder(data);
            CategoryListProtoMsg message = new CategoryListProtoMsg();
            while (decoder.hasMore()) {
                ProtoDecoder.ProtoField field = decoder.readField();
                if (field.field == 1) {
                    // The value is the embedded message's own byte array, decoded by a nested
                    // call. Entries are appended in wire order with duplicates kept, so three
                    // field-1 entries give a list of size 3.
                    message.categories.add(CategoryProtoMsg.decode((byte[]) field.value));
                }
            }
            return message;
        }

    }

    /**
     * Joke row with author, category, rating and comment details, decoded from field numbers 1 to
     * 17 with no gaps.
     */
    public static final class JokeProtoMsg {
        public int id;
        public String content = "";
        public String createdAt = "";
        public int userId;
        public String nickname = "";
        public String avatarPath = "";
        public String categorySlug = "";
        public String categoryName = "";
        public String bio = "";
        public double avgRating;
        public int ratingCount;
        public int commentCount;
        public int myRating;
        public boolean isFavorited;
        /**
         * Unlike every other boolean in these messages this one defaults to true, so a payload
         * without field 17 leaves it true; only a wire value can set it false.
         */
        public boolean commentsEnabled = true;
        public String gender = "";
        public String birthday = "";

        public static JokeProtoMsg decode(byte[] data) throws Exception {
            ProtoDecoder decoder = new ProtoDecoder(data);
            JokeProtoMsg message = new JokeProtoMsg();
            while (decoder.hasMore()) {
                ProtoDecoder.ProtoField field = decoder.readField();
                if (field.field == 1) {
                    message.id = ProtoDecoder.asInt32((Integer) field.value);
                } else if (field.field == 2) {
                    message.content = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 3) {
                    message.createdAt = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 4) {
                    message.userId = ProtoDecoder.asInt32((Integer) field.value);
                } else if (field.field == 5) {
                    message.nickname = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 6) {
                    message.avatarPath = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 7) {
                    message.categorySlug = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 8) {
                    message.categoryName = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 9) {
                    // Numbers 9 to 11 map to gender, birthday and bio, which differs from the
                    // declaration order. Edit the number checks, not field positions, when the
                    // schema changes.
                    message.gender = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 10) {
                    message.birthday = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 11) {
                    message.bio = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 12) {
                    // The average is not a varint: its raw value is cast to byte[] and turned into
                    // a double by unpackDouble.
                    message.avgRating = ProtoDecoder.unpackDouble((byte[]) field.value);
                } else if (field.field == 13) {
                    message.ratingCount = ProtoDecoder.asInt32((Integer) field.value);
                } else if (field.field == 14) {
                    message.commentCount = ProtoDecoder.asInt32((Integer) field.value);
                } else if (field.field == 15) {
                    message.myRating = ProtoDecoder.asInt32((Integer) field.value);
                } else if (field.field == 16) {
                    message.isFavorited = ProtoDecoder.asBool((Integer) field.value);
                } else if (field.field == 17) {
                    message.commentsEnabled = ProtoDecoder.asBool((Integer) field.value);
                }
            }
            return message;
        }

    }

    /**
     * One page of jokes with paging data. Jokes accumulate from repeated field 1, while scalar
     * fields 2 to 5 are overwritten on each occurrence.
     */
    public static final class JokeListProtoMsg {
        public final List<JokeProtoMsg> jokes = new ArrayList<JokeProtoMsg>();
        public int total;
        /**
         * Starts at 1, so a response that omits field 3 reads as page 1 rather than page 0.
         */
        public int page = 1;
        public String nextCursor = "";
        public String adminNotification = "";

        public static JokeListProtoMsg decode(byte[] data) throws Exception {
            ProtoDecoder decoder = new ProtoDecoder(data);
            JokeListProtoMsg message = new JokeListProtoMsg();
            while (decoder.hasMore()) {
                ProtoDecoder.ProtoField field = decoder.readField();
                if (field.field == 1) {
                    // Each embedded joke is decoded completely before the loop continues; an
                    // exception inside one joke aborts the whole list and loses the jokes already
                    // read.
                    message.jokes.add(JokeProtoMsg.decode((byte[]) field.value));
                } else if (field.field == 2) {
                    message.total = ProtoDecoder.asInt32((Integer) field.value);
                } else if (field.field == 3) {
                    message.page = ProtoDecoder.asInt32((Integer) field.value);
                } else if (field.field == 4) {
                    message.nextCursor = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 5) {
                    message.adminNotification = ProtoDecoder.asString((byte[]) field.value);
                }
            }
            return message;
        }

    }

    /**
     * Comment record from field numbers 1 to 9; parentId stays 0 when field 9 is absent.
     */
    public static final class CommentProtoMsg {
        public int id;
        public String content = "";
        public String createdAt = "";
        public int userId;
        public String nickname = "";
        public String avatarPath = "";
        public int voteScore;
        public int myVote;
        public int parentId;

        public static CommentProtoMsg decode(byte[] data) throws Exception {
            ProtoDecoder decoder = new ProtoDecoder(data);
            CommentProtoMsg message = new CommentProtoMsg();
            while (decoder.hasMore()) {
                ProtoDecoder.ProtoField field = decoder.readField();
                if (field.field == 1) {
                    message.id = ProtoDecoder.asInt32((Integer) field.value);
                } else if (field.field == 2) {
                    message.content = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 3) {
                    message.createdAt = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 4) {
                    message.userId = ProtoDecoder.asInt32((Integer) field.value);
                } else if (field.field == 5) {
                    message.nickname = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 6) {
                    message.avatarPath = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 7) {
                    // The score and the caller's vote go through asSint32 instead of asInt32,
                    // unlike the id and count fields. The helper has to match how each field is
                    // encoded on the wire. VoteResponseProtoMsg reads the same two values the same
                    // way, so keep the two in step.
                    message.voteScore = ProtoDecoder.asSint32((Integer) field.value);
                } else if (field.field == 8) {
                    message.myVote = ProtoDecoder.asSint32((Integer) field.value);
                } else if (field.field == 9) {
                    message.parentId = ProtoDecoder.asInt32((Integer) field.value);
                }
            }
            return message;
        }

    }

    /**
     * Comment page: repeated field 1 appends comments in wire order, and field 2 sets total, which
     * is read separately and never compared with the list size.
     */
    public static final class CommentListProtoMsg {
        public final List<CommentProtoMsg> comments = new ArrayList<CommentProtoMsg>();
        public int total;

        public static CommentListProtoMsg decode(byte[] data) throws Exception {
            ProtoDecoder decoder = new ProtoDecoder(data);
            CommentListProtoMsg message = new CommentListProtoMsg();
            while (decoder.hasMore()) {
                ProtoDecoder.ProtoField field = decoder.readField();
                if (field.field == 1) {
                    message.comments.add(CommentProtoMsg.decode((byte[]) field.value));
                } else if (field.field == 2) {
                    message.total = ProtoDecoder.asInt32((Integer) field.value);
                }
            }
            return message;
        }

    }

    /**
     * Token string plus an embedded user record.
     */
    public static final class AuthResponseProtoMsg {
        public String token = "";
        /**
         * Preset to an empty UserProtoMsg, so the user reference is non-null even when field 2 is
         * missing.
         */
        public UserProtoMsg user = new UserProtoMsg();

        public static AuthResponseProtoMsg decode(byte[] data) throws Exception {
            ProtoDecoder decoder = new ProtoDecoder(data);
            AuthResponseProtoMsg message = new AuthResponseProtoMsg();
            while (decoder.hasMore()) {
                ProtoDecoder.ProtoField field = decoder.readField();
                if (field.field == 1) {
                    message.token = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 2) {
                    // A second field-2 entry replaces the earlier user object outright; the two
                    // are not merged.
                    message.user = UserProtoMsg.decode((byte[]) field.value);
                }
            }
            return message;
        }

    }

    /**
     * Embedded user plus joke, follower and following counts and a follow flag.
     */
    public static final class PublicProfileProtoMsg {
        public UserProtoMsg user = new UserProtoMsg();
        public int jokeCount;
        public int followerCount;
        public int followingCount;
        public boolean isFollowing;

        public static PublicProfileProtoMsg decode(byte[] data) throws Exception {
            ProtoDecoder decoder = new ProtoDecoder(data);
            PublicProfileProtoMsg message = new PublicProfileProtoMsg();
            while (decoder.hasMore()) {
                ProtoDecoder.ProtoField field = decoder.readField();
                if (field.field == 1) {
                    // Replaces the preset empty user only when field 1 is present.
                    message.user = UserProtoMsg.decode((byte[]) field.value);
                } else if (field.field == 2) {
                    message.jokeCount = ProtoDecoder.asInt32((Integer) field.value);
                } else if (field.field == 3) {
                    message.followerCount = ProtoDecoder.asInt32((Integer) field.value);
                } else if (field.field == 4) {
                    // Field 4 is isFollowing and field 5 is followingCount, the reverse of their
                    // declaration order.
                    message.isFollowing = ProtoDecoder.asBool((Integer) field.value);
                } else if (field.field == 5) {
                    message.followingCount = ProtoDecoder.asInt32((Integer) field.value);
                }
            }
            return message;
        }

    }

    /**
     * Two string fields at numbers 1 and 2, both empty when absent.
     */
    public static final class AvatarResponseProtoMsg {
        public String avatarPath = "";
        public String profileUpdatedAt = "";

        public static AvatarResponseProtoMsg decode(byte[] data) throws Exception {
            ProtoDecoder decoder = new ProtoDecoder(data);
            AvatarResponseProtoMsg message = new AvatarResponseProtoMsg();
            while (decoder.hasMore()) {
                ProtoDecoder.ProtoField field = decoder.readField();
                if (field.field == 1) {
                    message.avatarPath = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 2) {
                    message.profileUpdatedAt = ProtoDecoder.asString((byte[]) field.value);
                }
            }
            return message;
        }

    }

    /**
     * avgRating at field 1 goes through unpackDouble like JokeProtoMsg field 12, while ratingCount
     * and myRating are plain varints.
     */
    public static final class RatingResponseProtoMsg {
        public double avgRating;
        public int ratingCount;
        public int myRating;

        public static RatingResponseProtoMsg decode(byte[] data) throws Exception {
            ProtoDecoder decoder = new ProtoDecoder(data);
            RatingResponseProtoMsg message = new RatingResponseProtoMsg();
            while (decoder.hasMore()) {
                ProtoDecoder.ProtoField field = decoder.readField();
                if (field.field == 1) {
                    message.avgRating = ProtoDecoder.unpackDouble((byte[]) field.value);
                } else if (field.field == 2) {
                    message.ratingCount = ProtoDecoder.asInt32((Integer) field.value);
                } else if (field.field == 3) {
                    message.myRating = ProtoDecoder.asInt32((Integer) field.value);
                }
            }
            return message;
        }

    }

    /**
     * Follower total at field 1 and follow flag at field 2; absent values read as 0 and false.
     */
    public static final class FollowResponseProtoMsg {
        public int followerCount;
        public boolean isFollowing;

        public static FollowResponseProtoMsg decode(byte[] data) throws Exception {
            ProtoDecoder decoder = new ProtoDecoder(data);
            FollowResponseProtoMsg message = new FollowResponseProtoMsg();
            while (decoder.hasMore()) {
                ProtoDecoder.ProtoField field = decoder.readField();
                if (field.field == 1) {
                    message.followerCount = ProtoDecoder.asInt32((Integer) field.value);
                } else if (field.field == 2) {
                    message.isFollowing = ProtoDecoder.asBool((Integer) field.value);
                }
            }
            return message;
        }

    }

    /**
     * Two string fields; both default to empty, so an absent field cannot be told apart from one
     * sent as an empty string.
     */
    public static final class StatusProtoMsg {
        public String message = "";
        public String error = "";

        public static StatusProtoMsg decode(byte[] data) throws Exception {
            ProtoDecoder decoder = new ProtoDecoder(data);
            // The local variable shares its name with the String field, so message.message below
            // writes that field of the new instance.
            StatusProtoMsg message = new StatusProtoMsg();
            while (decoder.hasMore()) {
                ProtoDecoder.ProtoField field = decoder.readField();
                if (field.field == 1) {
                    message.message = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 2) {
                    message.error = ProtoDecoder.asString((byte[]) field.value);
                }
            }
            return message;
        }

    }

    /**
     * Vote result whose two values both go through asSint32, matching CommentProtoMsg fields 7 and
     * 8.
     */
    public static final class VoteResponseProtoMsg {
        public int voteScore;
        public int myVote;

        public static VoteResponseProtoMsg decode(byte[] data) throws Exception {
            ProtoDecoder decoder = new ProtoDecoder(data);
            VoteResponseProtoMsg message = new VoteResponseProtoMsg();
            while (decoder.hasMore()) {
                ProtoDecoder.ProtoField field = decoder.readField();
                if (field.field == 1) {
                    message.voteScore = ProtoDecoder.asSint32((Integer) field.value);
                } else if (field.field == 2) {
                    message.myVote = ProtoDecoder.asSint32((Integer) field.value);
                }
            }
            return message;
        }

    }

    /**
     * Activity feed entry with field numbers 1 to 11.
     */
    public static final class ActivityItemProtoMsg {
        public int id;
        public String type = "";
        public String createdAt = "";
        public int userId;
        public String nickname = "";
        public String avatarPath = "";
        public String authorProfileUpdatedAt = "";
        public boolean isSeen;
        public int jokeId;
        public String jokeContent = "";
        public String commentContent = "";

        public static ActivityItemProtoMsg decode(byte[] data) throws Exception {
            ProtoDecoder decoder = new ProtoDecoder(data);
            ActivityItemProtoMsg message = new ActivityItemProtoMsg();
            while (decoder.hasMore()) {
                ProtoDecoder.ProtoField field = decoder.readField();
                if (field.field == 1) {
                    // Here field 1 is type and field 2 is id, the opposite of the id-first
                    // numbering used by the other records.
                    message.type = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 2) {
                    message.id = ProtoDecoder.asInt32((Integer) field.value);
                } else if (field.field == 3) {
                    message.createdAt = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 4) {
                    message.userId = ProtoDecoder.asInt32((Integer) field.value);
                } else if (field.field == 5) {
                    message.nickname = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 6) {
                    message.avatarPath = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 7) {
                    message.authorProfileUpdatedAt = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 8) {
                    message.isSeen = ProtoDecoder.asBool((Integer) field.value);
                } else if (field.field == 9) {
                    message.jokeId = ProtoDecoder.asInt32((Integer) field.value);
                } else if (field.field == 10) {
                    message.jokeContent = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 11) {
                    message.commentContent = ProtoDecoder.asString((byte[]) field.value);
                }
            }
            return message;
        }

    }

    /**
     * Page of activity items. As in JokeListProtoMsg, page defaults to 1 and items are appended
     * from repeated field 1.
     */
    public static final class ActivityListProtoMsg {
        public final List<ActivityItemProtoMsg> items = new ArrayList<ActivityItemProtoMsg>();
        public int total;
        public int page = 1;

        public static ActivityListProtoMsg decode(byte[] data) throws Exception {
            ProtoDecoder decoder = new ProtoDecoder(data);
            ActivityListProtoMsg message = new ActivityListProtoMsg();
            while (decoder.hasMore()) {
                ProtoDecoder.ProtoField field = decoder.readField();
                if (field.field == 1) {
                    // Each item gets its own nested decode, and items keep wire order.
                    message.items.add(ActivityItemProtoMsg.decode((byte[]) field.value));
                } else if (field.field == 2) {
                    message.total = ProtoDecoder.asInt32((Integer) field.value);
                } else if (field.field == 3) {
                    // Overwrites the default of 1 only when field 3 is present.
                    message.page = ProtoDecoder.asInt32((Integer) field.value);
                }
            }
            return message;
        }

    }

    /**
     * Configuration with a version name, build numbers, three feature flags, a language list, an
     * update text and a checksum string.
     */
    public static final class ConfigProtoMsg {
        public String versionName = "";
        public int buildNumber;
        public boolean adsEnabled;
        public boolean socialLoginEnabled;
        public boolean pushEnabled;
        /**
         * The reference is final, but the ArrayList stays mutable, so callers can still change its
         * contents after decode.
         */
        public final List<String> supportedLanguages = new ArrayList<String>();
        public int minSupportedBuildNumber;
        public int recommendedBuildNumber;
        public String updateMessage = "";
        public String legacyApkSha256 = "";

        public static ConfigProtoMsg decode(byte[] data) throws Exception {
            ProtoDecoder decoder = new ProtoDecoder(data);
            ConfigProtoMsg message = new ConfigProtoMsg();
            while (decoder.hasMore()) {
                ProtoDecoder.ProtoField field = decoder.readField();
                if (field.field == 1) {
                    message.versionName = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 2) {
                    // buildNumber, minSupportedBuildNumber and recommendedBuildNumber are
                    // independent varints at 2, 7 and 8; each reads 0 when absent.
                    message.buildNumber = ProtoDecoder.asInt32((Integer) field.value);
                } else if (field.field == 3) {
                    message.adsEnabled = ProtoDecoder.asBool((Integer) field.value);
                } else if (field.field == 4) {
                    message.socialLoginEnabled = ProtoDecoder.asBool((Integer) field.value);
                } else if (field.field == 5) {
                    message.pushEnabled = ProtoDecoder.asBool((Integer) field.value);
                } else if (field.field == 6) {
                    // Field 6 is repeated: each occurrence appends one language string, keeping
                    // order and duplicates, instead of overwriting like the scalar fields.
                    message.supportedLanguages.add(ProtoDecoder.asString((byte[]) field.value));
                } else if (field.field == 7) {
                    message.minSupportedBuildNumber = ProtoDecoder.asInt32((Integer) field.value);
                } else if (field.field == 8) {
                    message.recommendedBuildNumber = ProtoDecoder.asInt32((Integer) field.value);
                } else if (field.field == 9) {
                    message.updateMessage = ProtoDecoder.asString((byte[]) field.value);
                } else if (field.field == 10) {
                    // Read as an ordinary string like the other text fields; no check is applied
                    // here.
                    message.legacyApkSha256 = ProtoDecoder.asString((byte[]) field.value);
                }
            }
            return message;
        }

    }
}
