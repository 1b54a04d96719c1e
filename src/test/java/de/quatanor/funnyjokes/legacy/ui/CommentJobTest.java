/*
 * Runs the comment features of the joke detail screen as seeded users. clara writes, replies to a
 * comment and to a reply, votes, and deletes her own comment. anna and admin each delete a comment
 * they did not write. Each action goes through the comment button or a row's action menu and waits
 * for the list to redraw. The result is then checked against the comment lists the client fetches
 * from the server.
 */
package de.quatanor.funnyjokes.legacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.quatanor.funnyjokes.legacy.R;
import de.quatanor.funnyjokes.legacy.proto.ProtoMessages;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Comment, reply, vote and delete comments on the joke detail screen. */
public class CommentJobTest extends JobSteps {

    private static String score(View row) {
        return ((TextView) row.findViewById(R.id.vote_score_text)).getText().toString();
    }

    /**
     * Joins contents in the order received with a trailing '|', so an empty list gives the empty
     * string.
     */
    private static String contents(ProtoMessages.CommentListProtoMsg list) {
        StringBuilder out = new StringBuilder();
        for (ProtoMessages.CommentProtoMsg comment : list.comments) {
            out.append(comment.content).append('|');
        }
        return out.toString();
    }

    @Test
    public void commentReplyToCommentAndReplyVoteAndDeleteOwn() throws Exception {
        signIn("clara");
        int huhu = jokeId("Huhu");
        JokeDetailActivity detail = openDetail(huhu);
        LinearLayout rows = detail.findViewById(R.id.comment_container);
        // The seeded comments must be loaded before any action can use their rows.
        waitUntil(() -> row(rows, "Finde ich auch!") != null);

        detail.findViewById(R.id.comment_button).performClick();
        typeAndConfirm("Das ist shit.");
        // A comment with a banned word is refused with a toast.
        waitUntil(() -> detail.getString(R.string.inappropriate_language).equals(ShadowToast.getTextOfLatestToast()));
        detail.findViewById(R.id.comment_button).performClick();
        typeAndConfirm("Huhu zurück!");
        waitUntil(() -> row(rows, "Huhu zurück!") != null);

        chooseOnRow(rows, "So flach", detail.getString(R.string.reply_action));
        typeAndConfirm("Antwort an Ben");
        waitUntil(() -> row(rows, "Antwort an Ben") != null);
        chooseOnRow(rows, "Finde ich auch!", detail.getString(R.string.reply_action));
        typeAndConfirm("Antwort auf die Antwort");
        waitUntil(() -> row(rows, "Antwort auf die Antwort") != null);
        // Both replies sit under the top-level comment on the server.
        ProtoMessages.CommentListProtoMsg top = client().getComments(huhu, 1);
        // Neither reply appears among the top-level comments; only the new comment does.
        assertEquals("So flach, dass er schon wieder gut ist.|Klassiker.|Huhu zurück!|", contents(top));
        // The reply to the reply lands in the same flat reply list as the direct reply, not one
        // level deeper.
        assertEquals("Finde ich auch!|Antwort an Ben|Antwort auf die Antwort|",
                contents(client().getReplies(top.comments.get(0).id, 1)));

        // Clara's earlier up vote is taken back, then turned down: the score shown is the server's.
        assertEquals("+2", score(row(rows, "So flach")));
        chooseOnRow(rows, "So flach", detail.getString(R.string.vote_up_action));
        // +2 already includes Clara's up vote, so voting up again withdraws it: +1.
        waitUntil(() -> score(row(rows, "So flach")).equals("+1"));
        chooseOnRow(rows, "So flach", detail.getString(R.string.vote_down_action));
        // Voting down from no vote takes one more: 0.
        waitUntil(() -> score(row(rows, "So flach")).equals("0"));

        chooseOnRow(rows, "Huhu zurück!", detail.getString(R.string.delete));
        waitUntil(() -> row(rows, "Huhu zurück!") == null);
        // Deleted on the server too, not just removed from the screen.
        assertEquals("So flach, dass er schon wieder gut ist.|Klassiker.|", contents(client().getComments(huhu, 1)));
    }

    @Test
    public void jokeOwnerAndAdminDeleteOthersComments() throws Exception {
        signIn("anna");
        int huhu = jokeId("Huhu");
        JokeDetailActivity own = openDetail(huhu);
        LinearLayout rows = own.findViewById(R.id.comment_container);
        waitUntil(() -> row(rows, "Klassiker.") != null);
        // anna deletes a comment on her own joke that someone else wrote.
        chooseOnRow(rows, "Klassiker.", own.getString(R.string.delete));
        waitUntil(() -> row(rows, "Klassiker.") == null);
        assertEquals("So flach, dass er schon wieder gut ist.|", contents(client().getComments(huhu, 1)));

        signIn("admin");
        int bulldozer = jokeId("bulldozer");
        JokeDetailActivity other = openDetail(bulldozer);
        LinearLayout otherRows = other.findViewById(R.id.comment_container);
        waitUntil(() -> row(otherRows, "Haha, a classic.") != null);
        chooseOnRow(otherRows, "Haha, a classic.", other.getString(R.string.delete));
        // The only comment is gone, so the screen shows its empty-state text.
        waitUntil(() -> other.findViewById(R.id.no_comments_text).getVisibility() == View.VISIBLE);
        assertTrue(contents(client().getComments(bulldozer, 1)).isEmpty());
    }
}
