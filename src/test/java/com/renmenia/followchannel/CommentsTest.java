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

/** Jobs 11-14: a video's comments and a comment's replies, reading and posting. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    private AppRun run;
    private ViewImage a;

    /** A new process: no stored videos or statics left by an earlier test in this JVM. */
    @Before
    public void setUp() throws Exception {
        java.lang.reflect.Field helper = com.renmenia.followchannel.adapters.VideoDatabase.class.getDeclaredField("helper");
        helper.setAccessible(true);
        helper.set(null, null);
        ViewImage.videoList = new java.util.ArrayList<>();
        ChannelInfoPanel.currentVideoId = "";
        ViewImage.pendingFlag = false;
    }

    @After
    public void tearDown() {
        if (run != null) run.close();
    }

    // ---- Job 11: comments

    @Test
    public void commentsButtonShowsThePlayingVideosCommentsAndShowMorePagesOn() throws Exception {
        start();
        play(2); // ccUpload001, "Episode 30: Grandma Plays Online", 27 comments
        ListView list = openComments();
        assertEquals("Episode 30: Grandma Plays Online", text(list, R.id.TextView_livenow));
        assertEquals(25, list.getAdapter().getCount() - 2);
        assertEquals("最高のエピソード (#27)", text(list.getChildAt(1), R.id.TextViewDescription));
        View footer = footer(list);
        assertEquals(a.getString(R.string.showmore), text(footer, R.id.TextViewFooter));

        footer.performClick();
        AppRun.until(() -> list.getAdapter().getCount() - 2 == 27);
        assertEquals("¡Qué risa! 😂 (#1)", comment(list, 27).getText());
        AppRun.until(() -> a.getString(R.string.nomoreresults).equals(text(footer, R.id.TextViewFooter)));
        assertFalse(footer.isEnabled());
    }

    // ---- Job 12: replies

    @Test
    public void tappingACommentShowsItsRepliesWithTheAuthorsPictureAndSortsThem() throws Exception {
        start();
        play(2);
        ListView comments = openComments();
        ImageView rowPicture = (ImageView) comments.getChildAt(1).findViewById(R.id.image);
        AppRun.until(() -> rowPicture.getDrawable() instanceof BitmapDrawable);
        Drawable placeholder = rowPicture.getDrawable();
        ListView replies = openReplies(comments, 1); // UgxComment27 by Test Viewer, 3 replies
        assertEquals("Test Viewer", text(replies, R.id.TextViewDescription));
        assertEquals("Reply 1\nsecond line", reply(replies, 1).getText());
        assertEquals("Reply 3\nsecond line", reply(replies, 3).getText());
        // The big picture is the author's, loaded from its URL (not the row's picture left as placeholder).
        ImageView picture = (ImageView) replies.getChildAt(0).findViewById(R.id.image);
        AppRun.until(() -> picture.getDrawable() instanceof BitmapDrawable && picture.getDrawable() != placeholder);

        TextView sort = (TextView) replies.getChildAt(0).findViewById(R.id.Sort_Button);
        assertEquals(View.VISIBLE, sort.getVisibility());
        assertTrue(sort.getText().toString().endsWith(a.getString(R.string.dateaddedoldest)));
        sort.performClick();
        assertEquals("Reply 3\nsecond line", reply(replies, 1).getText());
        assertTrue(sort.getText().toString().endsWith(a.getString(R.string.dateaddednewest)));
    }

    // ---- Helpers: the user's steps

    private void start() throws Exception {
        run = new AppRun().follow(AppRun.CHANNEL);
        a = run.launch();
        AppRun.until(() -> ViewImage.videoList.size() == 25 && a.listView.getChildCount() > 2);
    }

    /** Taps the thumbnail of the list row at position (0 is the header, 1 the live video). */
    private void play(int position) throws Exception {
        row(a.listView, position).findViewById(R.id.video_thumbnail).performClick();
        AppRun.until(() -> ChannelInfoPanel.currentVideoId.equals(ViewImage.videoList.get(position - 1).getStatus()));
    }

    private ListView openComments() throws Exception {
        a.findViewById(R.id.ButtonComments).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.listView1);
        AppRun.until(() -> list.getAdapter().getCount() > 2 && list.getChildCount() > 1);
        return list;
    }

    private ListView openReplies(ListView comments, int position) throws Exception {
        View row = row(comments, position);
        comments.performItemClick(row, position, position);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        AppRun.until(() -> list.getAdapter().getCount() > 2 && list.getChildCount() > 1);
        return list;
    }

    /** Brings the row at position on screen and returns its view. */
    private static View row(ListView list, int position) throws Exception {
        list.setSelection(position);
        AppRun.until(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static View footer(ListView list) {
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    private static CommentItem comment(ListView list, int position) {
        return (CommentItem) list.getAdapter().getItem(position);
    }

    private static CommentItem reply(ListView list, int position) {
        return (CommentItem) list.getAdapter().getItem(position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
