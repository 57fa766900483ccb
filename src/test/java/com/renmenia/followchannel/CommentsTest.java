/*
 * Drives the comments and replies dialogs end to end against the YouTubeStandInServer, the way a
 * user would. Each test starts an AppRun that follows AppRun.CHANNEL, taps a video to play it,
 * then opens its comments and, from a comment row, that comment's replies. The private helpers at
 * the bottom chain these steps, and every wait goes through AppRun.until so that the main looper
 * runs the loads. Both dialogs' adapters hold a header at index 0 and a footer at the last index,
 * which is why counts subtract 2.
 */
package com.renmenia.followchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Comment;
import com.google.api.services.youtube.model.CommentSnippet;
import com.renmenia.followchannel.preferences.CommentItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A video's comments and a comment's replies, reading and posting. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    private AppRun run;
    private ViewImage a;

    /** No account chooser is pending from an earlier test in this JVM. */
    @Before
    public void setUp() {
        ViewImage.accountPickerOpen = false;
    }

    @After
    public void tearDown() {
        // run is still null when a test fails before start, and then there is nothing to close.
        if (run != null) run.close();
    }

    // ---- comments

    @Test
    public void commentsButtonShowsThePlayingVideosCommentsAndShowMorePagesOn() throws Exception {
        start();
        play(2); // ccUpload001, "Episode 30: Grandma Plays Online", 27 comments
        ListView list = openComments();
        assertEquals("Episode 30: Grandma Plays Online", text(list, R.id.TextView_livenow));
        // Minus 2 leaves out the header and the footer, so 25 is one full first page of the 27
        // comments.
        assertEquals(25, list.getAdapter().getCount() - 2);
        // Row 1 holds comment #27, so the newest comment comes first.
        assertEquals("最高のエピソード (#27)", text(list.getChildAt(1), R.id.TextViewDescription));
        View footer = footer(list);
        assertEquals(a.getString(R.string.showmore), text(footer, R.id.TextViewFooter));

        footer.performClick();
        // Show more fetches the remaining 2 comments, which makes 27.
        AppRun.until(() -> list.getAdapter().getCount() - 2 == 27);
        // The last comment row, index 27, is the oldest comment, #1.
        assertEquals("¡Qué risa! 😂 (#1)", item(list, 27).getText());
        AppRun.until(() -> a.getString(R.string.nomoreresults).equals(text(footer, R.id.TextViewFooter)));
        // After the last page the footer is disabled, so it cannot ask for more.
        assertFalse(footer.isEnabled());
    }

    @Test
    public void videosWithCommentsOffOrWithoutCommentsSaySo() throws Exception {
        start();
        play(3); // ccUpload002: comments disabled
        // The button is tapped directly, not through openComments, because the expected result is
        // a message dialog and not a loaded list.
        a.findViewById(R.id.ButtonComments).performClick();
        AppRun.until(() -> AppRun.message().equals(a.getString(R.string.commentsdisabled)));

        play(4); // ccUpload003: no comments
        ListView list = openComments();
        // With no comments, the status text ends on nomoreresults instead of being hidden, and the
        // adapter holds only the header and the footer.
        AppRun.until(() -> a.getString(R.string.nomoreresults).equals(text(list, R.id.TextView_Info_Updating)));
        assertEquals(0, list.getAdapter().getCount() - 2);
    }

    // ---- replies

    @Test
    public void tappingACommentShowsItsRepliesWithTheAuthorsPictureShowMoreAndSort() throws Exception {
        start();
        addTwentyFiveReplies();
        play(2);
        ListView comments = openComments();
        ImageView rowPicture = (ImageView) row(comments, 2).findViewById(R.id.image);
        // The row's picture is awaited as a bitmap and then kept, so the header's picture can
        // later be told apart from it.
        AppRun.until(() -> rowPicture.getDrawable() instanceof BitmapDrawable);
        Drawable placeholder = rowPicture.getDrawable();
        ListView replies = openReplies(comments, 2); // UgxComment26 by Kenji
        // After addTwentyFiveReplies the comment has 26 replies, so the first page holds 25,
        // oldest first: row 1 is "More 1".
        assertEquals(25, replies.getAdapter().getCount() - 2);
        assertEquals("More 1", item(replies, 1).getText());
        // The big picture is the author's, loaded from its URL (not the row's picture left as placeholder).
        View header = replies.getChildAt(0);
        ImageView picture = (ImageView) header.findViewById(R.id.image);
        AppRun.until(() -> picture.getDrawable() instanceof BitmapDrawable && picture.getDrawable() != placeholder);

        View footer = footer(replies);
        assertEquals(a.getString(R.string.showmore), text(footer, R.id.TextViewFooter));
        footer.performClick();
        // The second page brings the one remaining reply, making 26.
        AppRun.until(() -> replies.getAdapter().getCount() - 2 == 26);
        // The older reply from the second page sorts before "More 1" because the list is oldest
        // first.
        assertEquals("Thanks!", item(replies, 1).getText());
        assertEquals(a.getString(R.string.nomoreresults), text(footer, R.id.TextViewFooter));

        TextView sort = (TextView) header.findViewById(R.id.Sort_Button);
        assertTrue(sort.getText().toString().endsWith(a.getString(R.string.dateaddedoldest)));
        sort.performClick();
        // This is checked right after the click with no wait, so sorting reorders the replies
        // already loaded and does not fetch them again.
        assertEquals("More 25", item(replies, 1).getText());
        assertTrue(sort.getText().toString().endsWith(a.getString(R.string.dateaddednewest)));
    }

    @Test
    public void repliesSortedNewestFirstKeepThatOrderAfterShowMore() throws Exception {
        start();
        addTwentyFiveReplies();
        play(2);
        ListView replies = openReplies(openComments(), 2);
        TextView sort = (TextView) replies.getChildAt(0).findViewById(R.id.Sort_Button);
        sort.performClick();
        assertEquals("More 25", item(replies, 1).getText());

        footer(replies).performClick();
        AppRun.until(() -> replies.getAdapter().getCount() - 2 == 26);
        // The newest-first order holds after loading more: the older reply is added at the end, at
        // row 26, not at the top.
        assertEquals("More 25", item(replies, 1).getText());
        assertEquals("Thanks!", item(replies, 26).getText());
        assertTrue(sort.getText().toString().endsWith(a.getString(R.string.dateaddednewest)));
    }

    /** Adds 25 replies to UgxComment26 through the API: it then has 26, two pages. */
    private void addTwentyFiveReplies() throws Exception {
        YouTube api = new YouTube.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(),
                r -> r.getHeaders().setAuthorization("Bearer standin:tester@example.com"))
                .setRootUrl(run.server.rootUrl()).setApplicationName("test").build();
        // Each insert with parentId UgxComment26 adds one reply: 25 on top of its existing reply
        // make 26, one more than a page holds.
        for (int i = 1; i <= 25; i++) {
            api.comments().insert("snippet", new Comment().setSnippet(new CommentSnippet()
                    .setParentId("UgxComment26").setTextOriginal("More " + i))).execute();
        }
    }

    // ---- post a comment

    @Test
    public void signedInCommentReachesTheServerAndShowsInTheList() throws Exception {
        start();
        play(2);
        signIn("tester@example.com");
        ListView list = openComments();
        // Child 0 is the header, which holds the account name, the input field and the publish
        // button.
        View header = list.getChildAt(0);
        // The account's channel name, known from signing in, stands in the header.
        AppRun.until(() -> "Test Viewer".equals(text(header, R.id.Acount_Name)));
        EditText input = (EditText) header.findViewById(R.id.editTextResult);
        input.setText("Posted from the app");
        header.findViewById(R.id.buttonPublish).performClick();
        // Both parts of the wait are needed, because the count is 25 before the post as well; only
        // the top row shows that the new comment has arrived.
        AppRun.until(() -> list.getAdapter().getCount() - 2 == 25 && "Posted from the app".equals(item(list, 1).getText()));
        assertEquals("Test Viewer", item(list, 1).getAuthorName());
        // Once the post succeeds, the input is cleared and publish is enabled again.
        assertEquals("", input.getText().toString());
        assertTrue(header.findViewById(R.id.buttonPublish).isEnabled());
    }

    @Test
    public void publishingACommentNeedsAnAccountSomeTextAndAnAccountThatMayComment() throws Exception {
        start();
        play(2);
        ListView list = openComments();
        // While signed out, the input field is hidden and publish shows the sign-in message
        // instead of posting.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.editTextResult).getVisibility());
        list.getChildAt(0).findViewById(R.id.buttonPublish).performClick();
        AppRun.until(() -> AppRun.message().equals(a.getString(R.string.sig_in_comment)));

        signIn("fan@example.com");
        // A new comments dialog is opened so that the header read below belongs to it and not to
        // the dialog from before sign-in.
        list = openComments();
        View header = list.getChildAt(0);
        EditText input = (EditText) header.findViewById(R.id.editTextResult);
        View publish = header.findViewById(R.id.buttonPublish);
        publish.performClick(); // no text: nothing is posted
        assertTrue(input.isEnabled() && publish.isEnabled());
        input.setText("Let me in");
        publish.performClick();
        // The server refuses this account; its error text is shown in the message dialog, and
        // publish stays enabled so the user can try again.
        AppRun.until(() -> AppRun.message().contains("must be merged with the user's Google account"));
        assertTrue(publish.isEnabled());
        // Nothing was added: the top row is still comment #27.
        assertEquals("最高のエピソード (#27)", item(list, 1).getText());
    }

    // ---- post a reply

    @Test
    public void signedInReplyReachesTheServerAndShowsUnderItsComment() throws Exception {
        start();
        play(2);
        signIn("tester@example.com");
        ListView replies = openReplies(openComments(), 3); // UgxComment25, no replies yet
        View header = replies.getChildAt(0);
        EditText input = (EditText) header.findViewById(R.id.editTextResult);
        input.setText("Replying from the app");
        header.findViewById(R.id.buttonPublish).performClick();
        // Header, the one new reply and footer make 3 rows.
        AppRun.until(() -> replies.getAdapter().getCount() == 3);
        assertEquals("Replying from the app", item(replies, 1).getText());
        assertEquals("Test Viewer", item(replies, 1).getAuthorName());
        assertEquals("", input.getText().toString());
    }

    @Test
    public void replyingAsksToSignInAndAnAccountLostMeanwhileLeavesTheInputUsable() throws Exception {
        start();
        // The account is on the device but has not been chosen, so the app is still signed out.
        shadowOf(AccountManager.get(a)).addAccount(new Account("tester@example.com", "com.google"));
        play(2);
        ListView replies = openReplies(openComments(), 3);
        // Signed out, opening the replies starts the account chooser, and the reply toggle asks to sign in.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        View header = replies.getChildAt(0);
        View toggle = header.findViewById(R.id.PlayOptions);
        View inputRow = header.findViewById(R.id.LayoutInsertReply);
        toggle.performClick();
        AppRun.until(() -> AppRun.message().equals(a.getString(R.string.sig_in_comment)));
        // While signed out, the toggle leaves the reply input row hidden.
        assertEquals(View.GONE, inputRow.getVisibility());

        // Answering the chooser that opening the replies started signs the account in, so the
        // toggle now shows the input row.
        choose(picker, "tester@example.com");
        toggle.performClick();
        assertEquals(View.VISIBLE, inputRow.getVisibility());
        EditText input = (EditText) header.findViewById(R.id.editTextResult);
        input.setText("Too late");
        // The chooser opened from the main screen is cancelled: signed out again.
        a.findViewById(R.id.TextViewNameBottom).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Cancelling the chooser clears accountName, so the publish below fails with
        // anerroroccurred, and the input and the button stay usable.
        assertEquals("", ViewImage.accountName);
        View publish = header.findViewById(R.id.buttonPublish);
        publish.performClick();
        AppRun.until(() -> AppRun.message().equals(a.getString(R.string.anerroroccurred)));
        assertTrue(input.isEnabled() && publish.isEnabled());
    }

    // ---- Helpers: the user's steps

    private void start() throws Exception {
        run = new AppRun().follow(AppRun.CHANNEL);
        a = run.launch();
        // Ready when the first page of 25 videos is in videoList and the list has drawn more than
        // its header rows.
        AppRun.until(() -> ViewImage.videoList.size() == 25 && a.listView.getChildCount() > 2);
    }

    /** Taps the thumbnail of the list row at position (0 is the header, 1 the live video). */
    private void play(int position) throws Exception {
        // Here position counts the header as 0 and the live video as 1, so position 2 is videoList
        // index 1.
        row(a.listView, position).findViewById(R.id.video_thumbnail).performClick();
        // Waits until ChannelInfoPanel reports the tapped video as current; position - 1 turns the
        // list position into a videoList index.
        AppRun.until(() -> ChannelInfoPanel.currentVideoId.equals(ViewImage.videoList.get(position - 1).getVideoId()));
        row(a.listView, 0); // back up to the playing video's row
    }

    /** Adds account to the device, taps "sign in" under the playing video and picks it in the chooser. */
    private void signIn(String account) throws Exception {
        shadowOf(AccountManager.get(a)).addAccount(new Account(account, "com.google"));
        a.findViewById(R.id.TextViewNameBottom).performClick();
        // The chooser started by the tap is answered with the given account.
        choose(shadowOf(a).getNextStartedActivityForResult().intent, account);
    }

    private void choose(Intent picker, String account) throws Exception {
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        // Sign-in counts as done once accountImageUrl contains "UC", that is, once the account's
        // channel has been looked up.
        AppRun.until(() -> ViewImage.accountImageUrl.contains("UC"));
    }

    private ListView openComments() throws Exception {
        a.findViewById(R.id.ButtonComments).performClick();
        // The comments dialog is the one shown last; its list and status view are looked up by id
        // inside it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.listView1);
        TextView status = (TextView) dialog.findViewById(R.id.TextView_Info_Updating);
        String loading = a.getString(R.string.loading);
        // Loaded once the "loading" text is hidden (comments came) or replaced (none, or an error).
        AppRun.until(() -> (status.getVisibility() == View.GONE || !loading.equals(status.getText().toString()))
                && list.getChildCount() > 0 && !list.isLayoutRequested());
        // The wait also needs rows on screen and no pending layout, so that getChildAt in the
        // caller returns the current rows.
        return list;
    }

    private ListView openReplies(ListView comments, int position) throws Exception {
        View row = row(comments, position);
        // Clicking the comment row with its own view and position opens the replies dialog for
        // that comment.
        comments.performItemClick(row, position, position);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        // The first page is the reply count capped at 25: 26 replies give 25, and no replies give
        // 0.
        long firstPage = Math.min(item(comments, position).getReplyCount(), 25);
        AppRun.until(() -> list.getAdapter().getCount() - 2 == firstPage && list.getChildCount() > 0);
        return list;
    }

    /** Brings the row at position on screen and returns its view. */
    private static View row(ListView list, int position) throws Exception {
        // Unlike AppRun.row, position here is an adapter position that already counts the header.
        list.setSelection(position);
        AppRun.until(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static View footer(ListView list) {
        // The footer is taken from the adapter and not from the list's children, so it is found
        // even while scrolled off screen.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** The comment or reply of the row at position (0 is the header). */
    private static CommentItem item(ListView list, int position) {
        // position must point at a comment row, from 1 to count - 2, for the cast to CommentItem.
        return (CommentItem) list.getAdapter().getItem(position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
