/*
 * Shows one joke with its category, author, rating and favorite state, and a lazily paged tree of
 * comments and replies, and handles the user's actions on them. The static openers put the joke id
 * and optional preview text into the Intent. onCreate shows that preview, then loadJoke fetches
 * the joke and the first comment page in parallel. Worker threads only call apiClient and hand
 * results back through handler.post, so the comment lists, reply maps and flags are changed on the
 * main thread. Scroll changes, and every rebuild of the comment rows, run maybeLoadFromScroll,
 * which pulls the next main page or a parent's replies once its rows come near the viewport. When
 * a joke is deleted or the server answers 404, the activity finishes with RESULT_JOKE_DELETED and
 * the joke id, which callers read back with consumeDeletedJokeId.
 */
package de.quatanor.funnyjokes.legacy.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.api.LegacyApiClient;
import de.quatanor.funnyjokes.legacy.api.LegacyRequestExecutor;
import de.quatanor.funnyjokes.legacy.api.LegacySession;
import de.quatanor.funnyjokes.legacy.model.Joke;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class JokeDetailActivity extends LegacyBaseActivity {
    /**
     * Request code passed by both openForResult variants; a caller matches it in onActivityResult
     * before calling consumeDeletedJokeId.
     */
    public static final int REQUEST_OPEN = 4001;
    /**
     * Result code set by deleteJoke and handleJokeNotFound, each time together with EXTRA_JOKE_ID
     * in the result Intent.
     */
    public static final int RESULT_JOKE_DELETED = 2;
    public static final String EXTRA_JOKE_ID = "joke_id";
    /**
     * Written only when the joke content is non-empty, so an absent extra means there is no
     * preview text.
     */
    public static final String EXTRA_INITIAL_CONTENT = "initial_content";
    public static final String EXTRA_INITIAL_CATEGORY_NAME = "initial_category_name";
    /**
     * Distance in dp around the viewport inside which more comments or replies are fetched; it is
     * converted with the display density, so a density of 2.0 gives 1200 px.
     */
    private static final int LOAD_MORE_THRESHOLD_DP = 600;
    /**
     * Indexed directly by a rating from 1 to 5; slot 0 is never read, because updateRatingLabel
     * checks the range first.
     */
    private static final int[] RATING_LABELS = {
        0, 
        R.string.rating_label_1,
        R.string.rating_label_2,
        R.string.rating_label_3,
        R.string.rating_label_4,
        R.string.rating_label_5
    };

    /**
     * Created when the activity is constructed on the main thread, so every Runnable posted here
     * runs on the UI thread, where all view and list state is touched.
     */
    private final Handler handler = new Handler();
    private LegacyApiClient apiClient;
    private int jokeId;
    private Joke currentJoke;
    /**
     * Top-level comments in the order their pages arrived; replies are kept apart in the replies
     * map.
     */
    private ArrayList<de.quatanor.funnyjokes.legacy.model.Comment> comments;
    /**
     * Replies per parent comment id; a key is present only after at least one reply page has
     * loaded for that parent.
     */
    private HashMap<Integer, ArrayList<de.quatanor.funnyjokes.legacy.model.Comment>> replies;
    /**
     * Parent ids whose reply request is in flight; it blocks a second request for the same parent
     * while the first is running.
     */
    private HashSet<Integer> loadingReplies;
    /**
     * Next reply page to request per parent; a missing key means page 1.
     */
    private HashMap<Integer, Integer> replyNextPage;
    /**
     * Reply total reported by the server per parent, compared with the loaded list size to decide
     * whether more pages exist.
     */
    private HashMap<Integer, Integer> replyTotals;
    /**
     * Flattened render order, each parent followed by its loaded replies; after updateCommentsUi,
     * item i is child i of commentContainer, and maybeLoadFromScroll relies on that match.
     */
    private ArrayList<de.quatanor.funnyjokes.legacy.model.CommentDisplayItem> displayItems;
    /**
     * Page number the next append will request; it becomes 2 once page 1 replaces the list and
     * then grows by one per appended page.
     */
    private int nextCommentPage;
    /**
     * Total top-level comments reported by the latest page; loading stops once comments.size()
     * reaches it.
     */
    private int commentTotal;
    /**
     * True while a main comment page request runs; loadCommentsPage and needsMoreMainComments both
     * check it to avoid overlapping requests.
     */
    private boolean loadingComments;
    /**
     * Logged-in user's id, or 0 when logged out or not yet known; the ownership and permission
     * checks all require it to be above 0.
     */
    private int ownUserId;
    private boolean ownUserIsAdmin;

    private TextView categoryText;
    private TextView contentText;
    private LinearLayout authorSection;
    private TextView authorText;
    private TextView authorGenderAgeText;
    private TextView authorBioText;
    private TextView authorFollowerText;
    private ImageView authorAvatar;
    private ImageButton favoriteButton;
    private ImageButton rateButton;
    private Button profileButton;
    private Button followAuthorButton;
    
    // Follow состояние
    private boolean isFollowingAuthor;
    /**
     * Follower count and follow state come from the public profile or from a follow response,
     * never from the joke itself.
     */
    private int authorFollowerCount;
    /**
     * True while a follow or unfollow request runs; it disables the button and makes
     * toggleFollowAuthor ignore further taps.
     */
    private boolean followLoading;
    private ScrollView contentScroll;
    private LinearLayout commentContainer;
    private ListView commentList;
    private LinearLayout commentsEnabledRow;
    private CheckBox commentsEnabledCheckbox;
    private TextView commentsDisabledText;
    private TextView noCommentsText;
    /**
     * Raised around programmatic setChecked calls so the checkbox listener does not send those
     * changes back to the server as user toggles.
     */
    private boolean suppressCommentsToggle;

    /**
     * Starts the screen without asking for a result, so the caller is not told if the joke turns
     * out to be deleted.
     */
    public static void open(Context context, Joke joke) {
        Intent intent = new Intent(context, JokeDetailActivity.class);
        putInitialJoke(intent, joke);
        context.startActivity(intent);
    }

    /**
     * Only the id is sent, with no preview extras, so loadJoke shows the loading text until the
     * server responds.
     */
    public static void openForResult(Activity activity, int jokeId) {
        Intent intent = new Intent(activity, JokeDetailActivity.class);
        intent.putExtra(EXTRA_JOKE_ID, jokeId);
        activity.startActivityForResult(intent, REQUEST_OPEN);
    }

    public static void openForResult(Activity activity, Joke joke) {
        openForResult(activity, joke, null);
    }

    /**
     * fallbackCategoryName is used only when the joke carries no category name of its own, for
     * example when the caller already knows the category it is listing.
     */
    public static void openForResult(Activity activity, Joke joke, String fallbackCategoryName) {
        Intent intent = new Intent(activity, JokeDetailActivity.class);
        putInitialJoke(intent, joke, fallbackCategoryName);
        activity.startActivityForResult(intent, REQUEST_OPEN);
    }

    private static void putInitialJoke(Intent intent, Joke joke) {
        putInitialJoke(intent, joke, null);
    }

    /**
     * Writes only non-empty strings, so the receiving side can treat a missing extra as "nothing
     * to preview". For example, categoryName "" with fallback "Animals" writes "Animals", while
     * both empty writes no category extra at all.
     */
    private static void putInitialJoke(Intent intent, Joke joke, String fallbackCategoryName) {
        intent.putExtra(EXTRA_JOKE_ID, joke.id);
        if (joke.content != null && joke.content.length() > 0) {
            intent.putExtra(EXTRA_INITIAL_CONTENT, joke.content);
        }
        String categoryName = joke.categoryName;
        if (TextUtils.isEmpty(categoryName)) {
            categoryName = fallbackCategoryName;
        }
        if (!TextUtils.isEmpty(categoryName)) {
            intent.putExtra(EXTRA_INITIAL_CATEGORY_NAME, categoryName);
        }
    }

    /**
     * Returns the deleted joke's id, or 0 for any other result code, for null data, or when the
     * extra is missing; 0 therefore means "nothing was deleted".
     */
    public static int consumeDeletedJokeId(int resultCode, Intent data) {
        if (resultCode == RESULT_JOKE_DELETED && data != null) {
            return data.getIntExtra(EXTRA_JOKE_ID, 0);
        }
        return 0;
    }

    /**
     * Removes only the first joke with a matching id and reports whether it found one, so the
     * caller knows whether its adapter needs refreshing.
     */
    public static boolean removeFromList(ArrayList<Joke> jokes, int jokeId) {
        for (int i = 0; i < jokes.size(); i++) {
            if (jokes.get(i).id == jokeId) {
                jokes.remove(i);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The collections are created before any view or network work, because the posted results
        // of loadOwnUserId and loadJoke read and clear them.
        super.onCreate(savedInstanceState);
        comments = new ArrayList<de.quatanor.funnyjokes.legacy.model.Comment>();
        replies = new HashMap<Integer, ArrayList<de.quatanor.funnyjokes.legacy.model.Comment>>();
        loadingReplies = new HashSet<Integer>();
        replyNextPage = new HashMap<Integer, Integer>();
        replyTotals = new HashMap<Integer, Integer>();
        displayItems = new ArrayList<de.quatanor.funnyjokes.legacy.model.CommentDisplayItem>();
        // Page 1 is requested first; applyComments moves this to 2 once page 1 has been applied.
        nextCommentPage = 1;
        setContentView(R.layout.activity_joke_detail);
        de.quatanor.funnyjokes.legacy.util.UiHelper.applyModernWindowBackground(this);

        categoryText = (TextView) findViewById(R.id.category_text);
        contentText = (TextView) findViewById(R.id.content_text);
        authorSection = (LinearLayout) findViewById(R.id.author_section);
        authorText = (TextView) findViewById(R.id.author_text);
        authorGenderAgeText = (TextView) findViewById(R.id.author_gender_age_text);
        authorBioText = (TextView) findViewById(R.id.author_bio_text);
        authorFollowerText = (TextView) findViewById(R.id.author_follower_text);
        authorAvatar = (ImageView) findViewById(R.id.author_avatar);
        favoriteButton = (ImageButton) findViewById(R.id.favorite_button);
        rateButton = (ImageButton) findViewById(R.id.rate_button);
        profileButton = (Button) findViewById(R.id.profile_button);
        followAuthorButton = (Button) findViewById(R.id.follow_author_button);
        contentScroll = (ScrollView) findViewById(R.id.content_scroll);
        commentContainer = (LinearLayout) findViewById(R.id.comment_container);
        commentList = (ListView) findViewById(R.id.comment_list);
        commentsEnabledRow = (LinearLayout) findViewById(R.id.comments_enabled_row);
        commentsEnabledCheckbox = (CheckBox) findViewById(R.id.comments_enabled_checkbox);
        commentsDisabledText = (TextView) findViewById(R.id.comments_disabled_text);
        noCommentsText = (TextView) findViewById(R.id.no_comments_text);

        apiClient = LegacySession.client(this);
        // A missing extra gives 0, and the requests below are then made for id 0.
        jokeId = getIntent().getIntExtra(EXTRA_JOKE_ID, 0);
        // The preview text is shown at once, before any request, so the screen is not blank while
        // loading.
        showInitialJokeFromIntent();

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rating, favoriting and commenting are wrapped in ensureLoggedIn from the base
                // activity; sharing, the profile and the menu are not.
                ensureLoggedIn(new Runnable() {
                    @Override
                    public void run() {
                        showRateDialog();
                    }
                });
            }
        });
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ensureLoggedIn(new Runnable() {
                    @Override
                    public void run() {
                        toggleFavorite();
                    }
                });
            }
        });
        findViewById(R.id.comment_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ensureLoggedIn(new Runnable() {
                    @Override
                    public void run() {
                        // The comments-enabled check runs inside the Runnable, so it sees the joke
                        // state at the moment the action runs, not at the moment of the tap.
                        if (!isCommentsEnabled()) {
                            showCommentsDisabledMessage();
                            return;
                        }
                        showCommentDialog(null);
                    }
                });
            }
        });
        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareJoke();
            }
        });
        findViewById(R.id.profile_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAuthorProfile();
            }
        });
        followAuthorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFollowAuthor();
            }
        });
        // setChecked also fires this listener, so updateCommentsSection raises
        // suppressCommentsToggle while it syncs the box, and only real user toggles reach
        // setCommentsEnabled.
        commentsEnabledCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (suppressCommentsToggle) {
                    return;
                }
                setCommentsEnabled(isChecked);
            }
        });
        findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMoreMenu();
            }
        });

        // The scroll listener is attached before loading starts, so the viewport check that
        // updateCommentsUi schedules finds everything in place.
        setupScrollListener();
        loadOwnUserId();
        loadJoke();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the author and follow state each time the screen returns to the foreground; it
        // does nothing until a joke has loaded.
        updateAuthorSection();
    }

    @Override
    protected void onDestroy() {
        // The handler is passed to UiSafe before the activity is torn down.
        de.quatanor.funnyjokes.legacy.util.UiSafe.onDestroy(handler);
        super.onDestroy();
    }

    /**
     * Starts from the cached id so ownership checks work before getMe answers; when logged out,
     * both the id and the admin flag are reset. A failed getMe is ignored, which keeps the cached
     * id and leaves the admin flag as it was.
     */
    private void loadOwnUserId() {
        ownUserId = LegacySession.getCachedUserId();
        if (!apiClient.isLoggedIn()) {
            ownUserId = 0;
            ownUserIsAdmin = false;
            return;
        }
        LegacyRequestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final ProtoMessages.UserProtoMsg me = apiClient.getMe();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The fresh id and admin flag change who may follow, toggle comments
                            // or delete, so both sections are refreshed here.
                            ownUserId = me.id;
                            ownUserIsAdmin = me.isAdmin;
                            LegacySession.cacheUserId(me.id);
                            updateAuthorSection();
                            updateCommentsSection();
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * The menu offers modification only to an admin or to the joke's author. For example,
     * ownUserId 7 on a joke with userId 7 gives true, while ownUserId 0 always gives false.
     */
    private void openMoreMenu() {
        boolean canModify = ownUserId > 0 && currentJoke != null 
            && (ownUserIsAdmin || currentJoke.userId == ownUserId);
        de.quatanor.funnyjokes.legacy.util.JokeDetailMenuHelper.show(this, jokeId, canModify,
            new de.quatanor.funnyjokes.legacy.util.JokeDetailMenuHelper.Callback() {
                @Override
                public void onRefreshRequested() {
                    // A refresh passes true, which shows the loading text even when a preview
                    // exists and forwards the flag to apiClient.getJoke.
                    loadJoke(true);
                }

                @Override
                public void onDeleteConfirmed() {
                    deleteJoke();
                }
            });
    }

    /**
     * On success, the id is returned with RESULT_JOKE_DELETED so the calling list can drop the
     * joke; on failure, the screen stays open with a toast.
     */
    private void deleteJoke() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    apiClient.deleteJoke(jokeId);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent data = new Intent();
                            data.putExtra(EXTRA_JOKE_ID, jokeId);
                            setResult(RESULT_JOKE_DELETED, data);
                            finish();
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            de.quatanor.funnyjokes.legacy.util.UiHelper.toast(JokeDetailActivity.this, getString(R.string.error_generic));
                        }
                    });
                }
            }
        }).start();
    }

    private void loadJoke() {
        loadJoke(false);
    }

    /**
     * Fills the content and category views from the Intent extras, if present; loadJoke later
     * replaces them with server data.
     */
    private void showInitialJokeFromIntent() {
        String initialContent = getIntent().getStringExtra(EXTRA_INITIAL_CONTENT);
        if (initialContent != null && initialContent.length() > 0) {
            contentText.setText(initialContent);
        }
        String initialCategoryName = getIntent().getStringExtra(EXTRA_INITIAL_CATEGORY_NAME);
        if (initialCategoryName != null && initialCategoryName.length() > 0) {
            categoryText.setText(initialCategoryName);
        }
    }

    /**
     * The loading text is shown on a user refresh, or when there is no preview content; otherwise
     * the preview stays visible during the request.
     */
    private void loadJoke(final boolean userRefresh) {
        if (userRefresh || getIntent().getStringExtra(EXTRA_INITIAL_CONTENT) == null) {
            contentText.setText(getString(R.string.loading));
        }
        LegacyRequestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // One-element arrays carry results out of the anonymous threads, because they can
                // only capture final locals.
                final Joke[] jokeHolder = new Joke[1];
                final de.quatanor.funnyjokes.legacy.proto.ProtoMessages.CommentListProtoMsg[] commentsHolder =
                    new de.quatanor.funnyjokes.legacy.proto.ProtoMessages.CommentListProtoMsg[1];
                final Exception[] jokeError = new Exception[1];
                final Exception[] commentsError = new Exception[1];
                Thread jokeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            jokeHolder[0] = Joke.fromProto(apiClient.getJoke(jokeId, userRefresh));
                        } catch (Exception e) {
                            jokeError[0] = e;
                        }
                    }
                });
                Thread commentThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            commentsHolder[0] = apiClient.getComments(jokeId, 1);
                        } catch (Exception e) {
                            commentsError[0] = e;
                        }
                    }
                });
                jokeThread.start();
                commentThread.start();
                try {
                    // Joining both threads waits for the joke and the comments, and makes the
                    // values they wrote visible to this thread.
                    jokeThread.join();
                    commentThread.join();
                } catch (InterruptedException e) {
                    // An interrupt while waiting is treated like a failed joke request.
                    jokeError[0] = e;
                }
                // Only a joke failure aborts; a failed comment request alone still lets the joke
                // show, with no comments.
                if (jokeError[0] != null || jokeHolder[0] == null) {
                    de.quatanor.funnyjokes.legacy.util.UiSafe.post(handler, JokeDetailActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            // A 404 means the joke is gone, so the screen closes instead of
                            // showing an error.
                            if (isJokeNotFound(jokeError[0])) {
                                handleJokeNotFound();
                                return;
                            }
                            // On other failures, the preview text is kept if there is one, and an
                            // offline toast explains why it may be stale; without a preview, the
                            // generic error replaces the loading text.
                            String initialContent = getIntent().getStringExtra(EXTRA_INITIAL_CONTENT);
                            if (initialContent != null && initialContent.length() > 0) {
                                contentText.setText(initialContent);
                                if (de.quatanor.funnyjokes.legacy.util.NetworkHelper.isOffline(JokeDetailActivity.this)) {
                                    de.quatanor.funnyjokes.legacy.util.UiHelper.toast(JokeDetailActivity.this, getString(R.string.offline_stale_data));
                                }
                                return;
                            }
                            contentText.setText(getString(R.string.error_generic));
                        }
                    });
                    return;
                }
// Загружаем public profile для follow данных
final Joke joke = jokeHolder[0];
// The public profile is fetched as a separate task only when the joke has an author id; if it
// fails, the follower count and follow state keep their values.
if (joke.userId != 0) {
    LegacyRequestExecutor.execute(new Runnable() {
        @Override
        public void run() {
            try {
                de.quatanor.funnyjokes.legacy.proto.ProtoMessages.PublicProfileProtoMsg publicProfile = 
                    apiClient.getPublicProfile(joke.userId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        authorFollowerCount = publicProfile.followerCount;
                        isFollowingAuthor = publicProfile.isFollowing;
                        updateAuthorSection();
                    }
                });
            } catch (Exception ignored) {
            }
        }
    });
}
// Reply state is cleared before showJoke, so no replies from an earlier load survive a refresh.
final de.quatanor.funnyjokes.legacy.proto.ProtoMessages.CommentListProtoMsg commentListMsg = commentsHolder[0];
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        nextCommentPage = 1;
                        replies.clear();
                        replyNextPage.clear();
                        replyTotals.clear();
                        loadingReplies.clear();
                        if (commentListMsg != null) {
                            showJoke(joke, commentListMsg, true);
                        } else {
                            // When the comment request failed, a newly constructed message is
                            // passed, so showJoke still runs and the joke is displayed.
                            showJoke(joke, new de.quatanor.funnyjokes.legacy.proto.ProtoMessages.CommentListProtoMsg(), true);
                        }
                    }
                });
            }
        });
    }

    /**
     * The category is overwritten only by a non-empty name that differs from the shown one, so a
     * preview category survives when the server sends none.
     */
    private void showJoke(Joke joke, de.quatanor.funnyjokes.legacy.proto.ProtoMessages.CommentListProtoMsg commentsMsg, boolean resetComments) {
        currentJoke = joke;
        if (!TextUtils.isEmpty(joke.categoryName) && !TextUtils.equals(joke.categoryName, categoryText.getText())) {
            categoryText.setText(joke.categoryName);
        }
        contentText.setText(joke.content);
        // Binding happens before refreshActionButtons and the section updates, which read
        // currentJoke as it has just been set.
        bindAuthorSection(joke);
        refreshActionButtons();
        updateAuthorSection();
        updateCommentsSection();
        applyComments(commentsMsg, resetComments);
    }

    /**
     * Hides the whole author block when there is no nickname. The avatar tap opens a zoom of the
     * uploaded image when avatarPath is set, and of a generated avatar based on the user id
     * otherwise.
     */
    private void bindAuthorSection(final Joke joke) {
        if (!hasAuthorNickname(joke)) {
            authorSection.setVisibility(View.GONE);
            return;
        }
        authorSection.setVisibility(View.VISIBLE);
        authorText.setText(joke.nickname);
        String genderAgeText = de.quatanor.funnyjokes.legacy.util.GenderAgeFormatter.format(this, joke.gender, joke.birthday);
        // A null result from GenderAgeFormatter hides the line instead of showing empty text.
        if (genderAgeText != null) {
            authorGenderAgeText.setText(genderAgeText);
            authorGenderAgeText.setVisibility(View.VISIBLE);
        } else {
            authorGenderAgeText.setVisibility(View.GONE);
        }
        if (joke.bio != null && joke.bio.length() > 0) {
            authorBioText.setText(joke.bio);
            authorBioText.setVisibility(View.VISIBLE);
        } else {
            authorBioText.setVisibility(View.GONE);
        }
        de.quatanor.funnyjokes.legacy.util.AvatarHelper.load(apiClient, authorAvatar, joke.avatarPath, joke.userId, new Runnable() {
            @Override
            public void run() {
                if (joke.avatarPath != null && joke.avatarPath.length() > 0) {
                    AvatarZoomDialog.show(JokeDetailActivity.this, apiClient.avatarUrl(joke.avatarPath));
                } else {
                    AvatarZoomDialog.show(JokeDetailActivity.this, de.quatanor.funnyjokes.legacy.util.GeneratedAvatar.create(joke.userId));
                }
            }
        });
    }

    private boolean hasAuthorNickname(Joke joke) {
        return joke.nickname != null && joke.nickname.length() > 0;
    }

    /**
     * Runs after every change to the joke, the own id, the follow state or the loading flag, and
     * recomputes all author-block visibility from those fields.
     */
    private void updateAuthorSection() {
        if (currentJoke == null || !hasAuthorNickname(currentJoke)) {
            if (authorSection != null) {
                authorSection.setVisibility(View.GONE);
            }
            return;
        }
        
        authorSection.setVisibility(View.VISIBLE);
        
        // Follower text
        if (authorFollowerCount > 0 || isFollowingAuthor) {
            String followerText = getString(R.string.followers_format, authorFollowerCount);
            authorFollowerText.setText(followerText);
            authorFollowerText.setVisibility(View.VISIBLE);
        } else {
            authorFollowerText.setVisibility(View.GONE);
        }
        
        // Follow button - показываем только для logged in
        boolean canFollow = apiClient.isLoggedIn() && ownUserId > 0 
            && currentJoke.userId != 0 && ownUserId != currentJoke.userId;
        
        if (canFollow) {
            followAuthorButton.setVisibility(View.VISIBLE);
            // While a request runs, the button is disabled and shows "..." instead of the follow
            // or unfollow label.
            followAuthorButton.setEnabled(!followLoading);
            String followText = followLoading ? "..." 
                : getString(isFollowingAuthor ? R.string.unfollow : R.string.follow);
            followAuthorButton.setText(followText);
        } else {
            followAuthorButton.setVisibility(View.GONE);
        }
        
        // Profile button
        profileButton.setVisibility(currentJoke.userId != 0 ? View.VISIBLE : View.GONE);
    }

private void toggleFollowAuthor() {
    // Checked before login, and again in toggleFollowAuthorLoggedIn, because ensureLoggedIn may
    // run the action later, after the state has changed.
    if (currentJoke == null || followLoading) return;
    ensureLoggedIn(new Runnable() {
        @Override
        public void run() {
            toggleFollowAuthorLoggedIn();
        }
    });
}

private void toggleFollowAuthorLoggedIn() {
    if (currentJoke == null || followLoading) return;
    followLoading = true;
    updateAuthorSection();
    final int authorId = currentJoke.userId;
    // The state is captured before the request to choose between unfollow and follow; the response
    // then supplies the real state and count.
    final boolean wasFollowing = isFollowingAuthor;
    
    new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                de.quatanor.funnyjokes.legacy.proto.ProtoMessages.FollowResponseProtoMsg response = 
                    wasFollowing ? apiClient.unfollowUser(authorId) : apiClient.followUser(authorId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        isFollowingAuthor = response.isFollowing;
                        authorFollowerCount = response.followerCount;
                        followLoading = false;
                        updateAuthorSection();
                    }
                });
            } catch (Exception e) {
                // On failure, only the loading flag is cleared, so the button returns to its
                // earlier label.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        followLoading = false;
                        updateAuthorSection();
                        de.quatanor.funnyjokes.legacy.util.UiHelper.toast(JokeDetailActivity.this, getString(R.string.error_generic));
                    }
                });
            }
        }
    }).start();
}
    
    private void openAuthorProfile() {
        // Does nothing before the joke loads, or when it has no author id.
        if (currentJoke == null || currentJoke.userId == 0) {
            return;
        }
        de.quatanor.funnyjokes.legacy.ui.UserProfileActivity.open(this, currentJoke.userId);
    }

    /**
     * False when the own id is still 0, so the comment toggle is not shown until the user is
     * known.
     */
    private boolean isOwnJoke() {
        return ownUserId > 0 && currentJoke != null && ownUserId == currentJoke.userId;
    }

    private boolean isCommentsEnabled() {
        return currentJoke != null && currentJoke.commentsEnabled;
    }

    /**
     * Only an ApiException with HTTP 404 counts; null and other exceptions give false, because
     * instanceof is false for them.
     */
    private static boolean isJokeNotFound(Exception e) {
        return e instanceof de.quatanor.funnyjokes.legacy.api.ApiException
            && ((de.quatanor.funnyjokes.legacy.api.ApiException) e).getStatusCode()
                == HttpURLConnection.HTTP_NOT_FOUND;
    }

    /**
     * Cached entries whose keys start with "joke_" plus the id, or "comments_" plus the id, are
     * cleared so a later open does not show the removed joke from cache. The result then tells the
     * caller to drop it from its list.
     */
    private void handleJokeNotFound() {
        android.content.Context appContext = getApplicationContext();
        if (appContext != null) {
            de.quatanor.funnyjokes.legacy.api.ProtoCache.clearPrefix(appContext, "joke_" + jokeId);
            de.quatanor.funnyjokes.legacy.api.ProtoCache.clearPrefix(appContext, "comments_" + jokeId);
        }
        de.quatanor.funnyjokes.legacy.util.UiHelper.toast(JokeDetailActivity.this, getString(R.string.joke_not_found));
        Intent data = new Intent();
        data.putExtra(EXTRA_JOKE_ID, jokeId);
        setResult(RESULT_JOKE_DELETED, data);
        finish();
    }

    /**
     * The author sees a checkbox for comments, and everyone else sees a notice only when comments
     * are off.
     */
    private void updateCommentsSection() {
        if (currentJoke == null) {
            commentsEnabledRow.setVisibility(View.GONE);
            commentsDisabledText.setVisibility(View.GONE);
            return;
        }
        if (isOwnJoke()) {
            commentsEnabledRow.setVisibility(View.VISIBLE);
            commentsDisabledText.setVisibility(View.GONE);
            // The flag stays raised only during setChecked, so the listener skips this synced
            // value.
            suppressCommentsToggle = true;
            commentsEnabledCheckbox.setChecked(currentJoke.commentsEnabled);
            suppressCommentsToggle = false;
        } else {
            commentsEnabledRow.setVisibility(View.GONE);
            commentsDisabledText.setVisibility(currentJoke.commentsEnabled ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Applies the new value locally at once and sends it in the background; on failure the
     * previous value is put back and the checkbox is synced again.
     */
    private void setCommentsEnabled(final boolean enabled) {
        if (currentJoke == null || !isOwnJoke()) {
            return;
        }
        final boolean previous = currentJoke.commentsEnabled;
        currentJoke.commentsEnabled = enabled;
        updateCommentsSection();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    apiClient.setJokeCommentsEnabled(jokeId, enabled);
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // currentJoke is read here at rollback time, so if a reload replaced
                            // it meanwhile, the old value is written onto the new object.
                            currentJoke.commentsEnabled = previous;
                            updateCommentsSection();
                            de.quatanor.funnyjokes.legacy.util.UiHelper.toast(JokeDetailActivity.this, getString(R.string.error_generic));
                        }
                    });
                }
            }
        }).start();
    }

    private void showCommentsDisabledMessage() {
        de.quatanor.funnyjokes.legacy.util.UiHelper.toast(this, getString(R.string.comments_disabled));
    }

    /**
     * Icons reflect the joke's favorite flag and whether the user's rating is above 0.
     */
    private void refreshActionButtons() {
        if (currentJoke == null) {
            return;
        }
        if (currentJoke.isFavorited) {
            de.quatanor.funnyjokes.legacy.util.UiHelper.setActionIconTint(favoriteButton, R.drawable.ic_action_favorite_active, R.color.modern_favorite);
        } else {
            de.quatanor.funnyjokes.legacy.util.UiHelper.setActionIcon(favoriteButton, R.drawable.ic_action_favorite);
        }
        if (currentJoke.myRating > 0) {
            de.quatanor.funnyjokes.legacy.util.UiHelper.setActionIconTint(rateButton, R.drawable.ic_action_star_active, R.color.modern_star);
        } else {
            de.quatanor.funnyjokes.legacy.util.UiHelper.setActionIcon(rateButton, R.drawable.ic_action_star);
        }
    }

    /**
     * With replace, everything is reset and the next page becomes 2, because the message is page
     * 1. An append only moves the page forward, for example from 2 to 3 after page 2 arrives.
     */
    private void applyComments(de.quatanor.funnyjokes.legacy.proto.ProtoMessages.CommentListProtoMsg commentsMsg, boolean replace) {
        // The total is taken from every page, so needsMoreMainComments always compares against the
        // latest count.
        commentTotal = commentsMsg.total;
        if (replace) {
            comments.clear();
            replies.clear();
            replyNextPage.clear();
            replyTotals.clear();
            loadingReplies.clear();
            nextCommentPage = 2;
        } else {
            nextCommentPage++;
        }
        for (int i = 0; i < commentsMsg.comments.size(); i++) {
            comments.add(de.quatanor.funnyjokes.legacy.model.Comment.fromProto(commentsMsg.comments.get(i)));
        }
        updateCommentsUi();
    }

    /**
     * True while a request runs, too, so maybeLoadFromScroll goes to maybeLoadMoreReplies, which
     * checks the in-flight set first.
     */
    private boolean hasLoadedReplies(int commentId) {
        return replies.containsKey(commentId) || loadingReplies.contains(commentId);
    }

    /**
     * Requests the parent's next reply page, starting at 1. Success appends the replies, stores
     * the total and moves the page on; failure only clears the in-flight mark and adds no key, so
     * the next scroll check tries page 1 again.
     */
    private void loadReplies(final int commentId) {
        if (loadingReplies.contains(commentId)) {
            return;
        }
        loadingReplies.add(commentId);
        // Captured before the request, so the page recorded on success is this page plus one,
        // whatever happened meanwhile.
        final int page = replyNextPage.containsKey(commentId) ? replyNextPage.get(commentId).intValue() : 1;
        LegacyRequestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final de.quatanor.funnyjokes.legacy.proto.ProtoMessages.CommentListProtoMsg commentsMsg =
                        apiClient.getReplies(commentId, page);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<de.quatanor.funnyjokes.legacy.model.Comment> replyList = replies.get(commentId);
                            if (replyList == null) {
                                replyList = new ArrayList<de.quatanor.funnyjokes.legacy.model.Comment>();
                                replies.put(commentId, replyList);
                            }
                            for (int i = 0; i < commentsMsg.comments.size(); i++) {
                                replyList.add(de.quatanor.funnyjokes.legacy.model.Comment.fromProto(commentsMsg.comments.get(i)));
                            }
                            replyTotals.put(commentId, commentsMsg.total);
                            replyNextPage.put(commentId, page + 1);
                            loadingReplies.remove(commentId);
                            updateCommentsUi();
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingReplies.remove(commentId);
                        }
                    });
                }
            }
        });
    }

    /**
     * Each top-level comment is followed by its loaded replies, marked as replies, so the list
     * matches what the rows show.
     */
    private void rebuildDisplayItems() {
        displayItems.clear();
        for (int i = 0; i < comments.size(); i++) {
            de.quatanor.funnyjokes.legacy.model.Comment parent = comments.get(i);
            displayItems.add(new de.quatanor.funnyjokes.legacy.model.CommentDisplayItem(parent, false));
            ArrayList<de.quatanor.funnyjokes.legacy.model.Comment> replyList = replies.get(parent.id);
            if (replyList != null) {
                for (int j = 0; j < replyList.size(); j++) {
                    displayItems.add(new de.quatanor.funnyjokes.legacy.model.CommentDisplayItem(replyList.get(j), true));
                }
            }
        }
    }

    /**
     * Drops and re-inflates every row on each call, so the child at index i always matches
     * displayItems at index i.
     */
    private void updateCommentsUi() {
        rebuildDisplayItems();
        commentContainer.removeAllViews();
        de.quatanor.funnyjokes.legacy.ui.CommentAdapter.CommentTapListener tapListener =
            new de.quatanor.funnyjokes.legacy.ui.CommentAdapter.CommentTapListener() {
            @Override
            public void onCommentTapped(de.quatanor.funnyjokes.legacy.model.Comment comment) {
                showCommentActions(comment);
            }
        };
        // 16 dp converted to pixels and handed to the row binder together with each item.
        int paddingPx = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < displayItems.size(); i++) {
            android.view.View row = de.quatanor.funnyjokes.legacy.ui.CommentAdapter.inflateRow(this, commentContainer);
            de.quatanor.funnyjokes.legacy.model.CommentDisplayItem item = displayItems.get(i);
            de.quatanor.funnyjokes.legacy.ui.CommentAdapter.bindCommentRow(this, de.quatanor.funnyjokes.legacy.ui.CommentAdapter.createHolder(row), item, paddingPx, tapListener);
            commentContainer.addView(row);
        }
        // The empty notice appears only when nothing is loaded, the server total is 0 and comments
        // are enabled, so a disabled joke shows neither the notice nor rows.
        boolean showNoComments = comments.isEmpty() && commentTotal == 0 && isCommentsEnabled();
        noCommentsText.setVisibility(showNoComments ? View.VISIBLE : View.GONE);
        commentContainer.setVisibility(showNoComments ? View.GONE : View.VISIBLE);
        // A check follows each rebuild, because new rows may leave the viewport short enough that
        // the next page or replies are needed without any scrolling.
        scheduleViewportLoadCheck();
    }

    private void setupScrollListener() {
        // Fires on every scroll of the content, so each step can start loading when the end of the
        // comments comes near.
        contentScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                maybeLoadFromScroll();
            }
        });
    }

    private void scheduleViewportLoadCheck() {
        // Posting to the scroll view runs the check after pending layout, when the new rows have
        // real positions and heights.
        contentScroll.post(new Runnable() {
            @Override
            public void run() {
                maybeLoadFromScroll();
            }
        });
    }

    /**
     * Loads the next main page when the bottom of the comments is near, then, for each parent
     * whose group's last row is near the viewport, loads its first reply page or its next one.
     * Requests for comments already in flight are ignored by the guards in the callees.
     */
    private void maybeLoadFromScroll() {
        if (!isCommentsEnabled() || contentScroll == null || commentContainer == null) {
            return;
        }
        // For example, 600 dp at a density of 2.0 gives a margin of 1200 px above and below the
        // visible area.
        int thresholdPx = (int) (LOAD_MORE_THRESHOLD_DP * getResources().getDisplayMetrics().density);
        int scrollY = contentScroll.getScrollY();
        int viewportBottom = scrollY + contentScroll.getHeight();

        if (needsMoreMainComments(viewportBottom, thresholdPx)) {
            loadCommentsPage(false);
        }

        for (int i = 0; i < comments.size(); i++) {
            de.quatanor.funnyjokes.legacy.model.Comment comment = comments.get(i);
            int rowIndex = indexOfDisplayItem(comment.id, false);
            if (rowIndex < 0) continue;

            // Walks past the rows that are replies to this comment; the loop stops at the first
            // row that is a top-level comment or belongs to another parent.
            int nextIndex = rowIndex + 1;
            while (nextIndex < displayItems.size()) {
                de.quatanor.funnyjokes.legacy.model.CommentDisplayItem nextItem = displayItems.get(nextIndex);
                if (!nextItem.isReply || nextItem.comment.parentId != comment.id) {
                    break;
                }
                nextIndex++;
            }
            // Last row of the comment's group (the comment itself or its last loaded reply)
            int lastIndex = nextIndex - 1;
            // Skips groups whose rows are not yet in the container.
            if (lastIndex >= commentContainer.getChildCount()) continue;

            View lastRow = commentContainer.getChildAt(lastIndex);
            if (isRowNearViewport(lastRow, scrollY, viewportBottom, thresholdPx)) {
                if (!hasLoadedReplies(comment.id)) {
                    loadReplies(comment.id);
                } else {
                    maybeLoadMoreReplies(comment.id);
                }
            }
        }
    }

    /**
     * True when more comments exist and the container's bottom lies within the margin below the
     * viewport. For example, container bottom 5000, viewport bottom 4000 and margin 1200 give 1000
     * <= 1200, so the next page loads.
     */
    private boolean needsMoreMainComments(int viewportBottom, int thresholdPx) {
        if (loadingComments || comments.size() >= commentTotal) {
            return false;
        }
        if (commentContainer.getBottom() - viewportBottom <= thresholdPx) {
            return true;
        }
        // Also true when the content cannot scroll further down, as with comments shorter than the
        // screen, where scrolling would never trigger a load.
        return !contentScroll.canScrollVertically(1);
    }

    /**
     * Linear search by id and reply flag; the flag keeps a top-level comment from matching a reply
     * that has the same id.
     */
    private int indexOfDisplayItem(int commentId, boolean reply) {
        for (int i = 0; i < displayItems.size(); i++) {
            de.quatanor.funnyjokes.legacy.model.CommentDisplayItem item = displayItems.get(i);
            if (item.comment.id == commentId && item.isReply == reply) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A row's top is relative to the container, so the container's own top is added before
     * comparing. For example, container top 800 and a row at 300 with height 100 span 1100 to
     * 1200, which is near a viewport of 0 to 1920 with a margin of 1200.
     */
    private boolean isRowNearViewport(View row, int viewportTop, int viewportBottom, int thresholdPx) {
        if (row == null) {
            return false;
        }
        int top = commentContainer.getTop() + row.getTop();
        int bottom = top + row.getHeight();
        return bottom >= viewportTop - thresholdPx && top <= viewportBottom + thresholdPx;
    }

    /**
     * Asks for more only when replies have loaded, none are in flight, and fewer are held than the
     * reported total; with no total stored, nothing is requested.
     */
    private void maybeLoadMoreReplies(int commentId) {
        if (loadingReplies.contains(commentId)) {
            return;
        }
        ArrayList<de.quatanor.funnyjokes.legacy.model.Comment> replyList = replies.get(commentId);
        if (replyList == null) {
            return;
        }
        Integer total = replyTotals.get(commentId);
        if (total != null && replyList.size() < total.intValue()) {
            loadReplies(commentId);
        }
    }

    private void showCommentActions(final de.quatanor.funnyjokes.legacy.model.Comment comment) {
        ArrayList<String> names = new ArrayList<String>();
        // actions runs parallel to names, so the selected position maps to an action code: 0
        // profile, 1 reply, 2 delete, 3 vote up, 4 vote down, 5 report. Both lists must be added
        // to together.
        final ArrayList<Integer> actions = new ArrayList<Integer>();
        // Voting is offered only when logged in, and even then the action goes through
        // ensureLoggedIn again.
        if (apiClient.isLoggedIn()) {
            names.add(getString(R.string.vote_up_action));
            actions.add(Integer.valueOf(3));
            names.add(getString(R.string.vote_down_action));
            actions.add(Integer.valueOf(4));
        }
        names.add(getString(R.string.view_profile));
        actions.add(Integer.valueOf(0));
        names.add(getString(R.string.report_comment));
        actions.add(Integer.valueOf(5));
        if (isCommentsEnabled()) {
            names.add(getString(R.string.reply_action));
            actions.add(Integer.valueOf(1));
        }
        // Delete appears for an admin, for the comment's author, or for the joke's author; both
        // branches add the same entry, so it appears at most once.
        if (ownUserId > 0
            && (ownUserIsAdmin || ownUserId == comment.userId)) {
            names.add(getString(R.string.delete));
            actions.add(Integer.valueOf(2));
        } else if (ownUserId > 0 && currentJoke != null && ownUserId == currentJoke.userId) {
            names.add(getString(R.string.delete));
            actions.add(Integer.valueOf(2));
        }
        de.quatanor.funnyjokes.legacy.util.UiHelper.showOptionDialog(this, 
            comment.nickname != null ? comment.nickname : getString(R.string.anonymous),
            null,
            names.toArray(new String[names.size()]),
            new de.quatanor.funnyjokes.legacy.util.UiHelper.OptionListener() {
                @Override
                public void onOptionSelected(int position) {
                    // The tapped position is turned into its action code through the parallel
                    // actions list, because the menu order differs from the code numbers.
                    int action = actions.get(position).intValue();
                    if (action == 3) {
                        ensureLoggedIn(new Runnable() {
                            @Override
                            public void run() {
                                voteOnComment(comment, 1);
                            }
                        });
                        return;
                    }
                    if (action == 4) {
                        ensureLoggedIn(new Runnable() {
                            @Override
                            public void run() {
                                voteOnComment(comment, -1);
                            }
                        });
                        return;
                    }
                    if (action == 0) {
                        UserProfileActivity.open(JokeDetailActivity.this, comment.userId);
                        return;
                    }
                    if (action == 1) {
                        ensureLoggedIn(new Runnable() {
                            @Override
                            public void run() {
                                if (!isCommentsEnabled()) {
                                    showCommentsDisabledMessage();
                                    return;
                                }
                                showCommentDialog(comment);
                            }
                        });
                        return;
                    }
                    // The codes never overlap, so falling through after a delete never reaches the
                    // report branch.
                    if (action == 2) {
                        deleteComment(comment);
                    }
                    if (action == 5) {
                        de.quatanor.funnyjokes.legacy.util.ReportHelper.showForComment(JokeDetailActivity.this, comment.id, null);
                    }
                }
            });
    }

    /**
     * After a delete, the whole list is reloaded from page 1, which also drops every loaded reply
     * and later page.
     */
    private void deleteComment(final de.quatanor.funnyjokes.legacy.model.Comment comment) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    apiClient.deleteComment(comment.id);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            reloadComments();
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            de.quatanor.funnyjokes.legacy.util.UiHelper.toast(JokeDetailActivity.this, getString(R.string.error_generic));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Goes through loadCommentsPage with replace, which requests page 1 and makes applyComments
     * reset all comment and reply state.
     */
    private void reloadComments() {
        nextCommentPage = 1;
        loadCommentsPage(true);
    }

    /**
     * Skips the call while a page is loading, or when appending with every comment already held; a
     * replace ignores the total, so it also works after the count drops.
     */
    private void loadCommentsPage(final boolean replace) {
        if (loadingComments) {
            return;
        }
        if (!replace && comments.size() >= commentTotal) {
            return;
        }
        loadingComments = true;
        final int page = replace ? 1 : nextCommentPage;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final de.quatanor.funnyjokes.legacy.proto.ProtoMessages.CommentListProtoMsg commentsMsg =
                        apiClient.getComments(jokeId, page);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            applyComments(commentsMsg, replace);
                            // The flag is cleared only after the page is applied, so a scroll
                            // check caused by the rebuild cannot start the same page a second
                            // time.
                            loadingComments = false;
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingComments = false;
                            de.quatanor.funnyjokes.legacy.util.UiHelper.toast(JokeDetailActivity.this, getString(R.string.error_generic));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Wraps the request in ensureLoggedIn; value is 1 for an up vote and -1 for a down vote, as
     * chosen in showCommentActions.
     */
    private void voteOnComment(final de.quatanor.funnyjokes.legacy.model.Comment comment, final int value) {
        ensureLoggedIn(new Runnable() {
            @Override
            public void run() {
                voteOnCommentLoggedIn(comment, value);
            }
        });
    }

    /**
     * The server's vote and score are written onto the comment object already in the list, and the
     * rows are rebuilt to show them.
     */
    private void voteOnCommentLoggedIn(final de.quatanor.funnyjokes.legacy.model.Comment comment, final int value) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    de.quatanor.funnyjokes.legacy.proto.ProtoMessages.VoteResponseProtoMsg response =
                        apiClient.voteComment(comment.id, value);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            comment.myVote = response.myVote;
                            comment.voteScore = response.voteScore;
                            updateCommentsUi();
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            de.quatanor.funnyjokes.legacy.util.UiHelper.toast(JokeDetailActivity.this, getString(R.string.error_generic));
                        }
                    });
                }
            }
        }).start();
    }

    private void shareJoke() {
        if (currentJoke == null) return;
        de.quatanor.funnyjokes.legacy.util.ShareHelper.shareJoke(this, currentJoke.content);
    }

    /**
     * The stars start at the user's earlier rating when there is one, and at 1 otherwise, and the
     * label follows each change.
     */
    private void showRateDialog() {
        android.view.View dialogView = getLayoutInflater().inflate(R.layout.dialog_rate_joke, null);
        final TextView labelText = (TextView) dialogView.findViewById(R.id.rating_label);
        final StarRatingBar starRating = (StarRatingBar) dialogView.findViewById(R.id.star_rating);
        int currentRating = (currentJoke != null && currentJoke.myRating > 0) ? currentJoke.myRating : 1;
        starRating.setRating(currentRating);
        updateRatingLabel(labelText, currentRating);
        starRating.setOnRatingChangeListener(new StarRatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChanged(int rating) {
                updateRatingLabel(labelText, rating);
            }
        });
        de.quatanor.funnyjokes.legacy.util.UiHelper.alertDialogBuilder(this)
            .setTitle(R.string.rate_this_joke)
            .setView(dialogView)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    rateJoke(starRating.getRating());
                }
            })
            .show();
    }

    /**
     * Ratings outside 1 to 5 clear the label instead of indexing outside RATING_LABELS.
     */
    private void updateRatingLabel(TextView labelText, int rating) {
        if (rating >= 1 && rating <= 5) {
            labelText.setText(RATING_LABELS[rating]);
        } else {
            labelText.setText("");
        }
    }

    /**
     * The local rating and the star icon change only after the server accepts the rating.
     */
    private void rateJoke(final int rating) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    apiClient.rateJoke(jokeId, rating);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (currentJoke != null) {
                                currentJoke.myRating = rating;
                            }
                            refreshActionButtons();
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            de.quatanor.funnyjokes.legacy.util.UiHelper.toast(JokeDetailActivity.this, getString(R.string.error_generic));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Adds or removes the favorite depending on the current flag; the flag is flipped locally only
     * after the call succeeds.
     */
    private void toggleFavorite() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isFav = currentJoke != null && currentJoke.isFavorited;
                    if (isFav) {
                        apiClient.removeFavorite(jokeId);
                    } else {
                        apiClient.addFavorite(jokeId);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (currentJoke != null) {
                                currentJoke.isFavorited = !isFav;
                            }
                            refreshActionButtons();
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            de.quatanor.funnyjokes.legacy.util.UiHelper.toast(JokeDetailActivity.this, getString(R.string.error_generic));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * A null replyTo writes a top-level comment; otherwise, the hint and title name the comment
     * being answered.
     */
    private void showCommentDialog(final de.quatanor.funnyjokes.legacy.model.Comment replyTo) {
        final EditText input = new EditText(this);
        if (replyTo != null) {
            String nickname = replyTo.nickname != null ? replyTo.nickname : getString(R.string.anonymous);
            input.setHint(getString(R.string.reply_to_hint, nickname));
        } else {
            input.setHint(R.string.comment_hint);
        }
        input.setBackgroundResource(R.drawable.modern_input_bg);
        // This padding is in raw pixels, while the container padding below is 16 dp converted with
        // the density.
        input.setPadding(24, 24, 24, 24);
        android.widget.LinearLayout container = new android.widget.LinearLayout(this);
        container.setOrientation(android.widget.LinearLayout.VERTICAL);
        int dialogPadding = (int) (16 * getResources().getDisplayMetrics().density);
        container.setPadding(dialogPadding, dialogPadding, dialogPadding, dialogPadding);
        container.addView(input);
        
        int titleRes = replyTo != null ? R.string.reply_action : R.string.add_comment;
        de.quatanor.funnyjokes.legacy.util.UiHelper.alertDialogBuilder(this)
            .setTitle(titleRes)
            .setView(container)
            .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The text is trimmed before sending, so whitespace-only input arrives empty
                    // and is dropped by postComment.
                    postComment(input.getText().toString().trim(), replyTo);
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    /**
     * Drops empty text, and rejects text the filter flags, before any request is made.
     */
    private void postComment(final String content, final de.quatanor.funnyjokes.legacy.model.Comment replyTo) {
        if (content.length() == 0) return;
        
        // Проверка на нецензурный контент
        if (de.quatanor.funnyjokes.legacy.util.BadWordFilter.contains(this, content)) {
            de.quatanor.funnyjokes.legacy.util.UiHelper.toast(this, getString(R.string.inappropriate_language));
            return;
        }
        
        // Replies always hang off a top-level comment: answering a reply with parentId 10 uses 10,
        // and answering top-level comment 10, whose parentId is 0, also uses 10. A null parentId
        // makes a top-level comment.
        final Integer parentId = replyTo != null ? Integer.valueOf(replyTo.parentId > 0 ? replyTo.parentId : replyTo.id) : null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    apiClient.addComment(jokeId, content, parentId);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // After a reply, only that parent's reply state is cleared, and its
                            // replies are reloaded from page 1 so the new reply shows; a top-level
                            // comment reloads the whole list.
                            if (parentId != null) {
                                replies.remove(parentId);
                                replyNextPage.remove(parentId);
                                replyTotals.remove(parentId);
                                loadingReplies.remove(parentId);
                                loadReplies(parentId);
                            } else {
                                reloadComments();
                            }
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            de.quatanor.funnyjokes.legacy.util.UiHelper.toast(JokeDetailActivity.this, getString(R.string.error_generic));
                        }
                    });
                }
            }
        }).start();
    }
}
