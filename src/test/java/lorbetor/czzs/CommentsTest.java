/*
 * Exercises CircleCommentActivity, which lists the comments of the object named by its "postid"
 * and "object_type" extras, where the type is either "Post" or "Comment". Data is seeded with
 * `request` calls to `comments/create.json` and checked with `comments/query.json`, whose reply
 * holds "response.comments" and "meta.total". The screen is driven through the toolbar menu, the
 * bottom sheet shown when a row is clicked (reply or delete), and the AlertDialog text input.
 * `row` forces a layout so the RecyclerView creates view holders. Holding the server's lock delays
 * its answers, which lets spinner and failure cases be staged.
 */
package lorbetor.czzs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.dorrevex.social.AnSocialMethod;

import lorbetor.czzs.activity.CircleCommentActivity;
import lorbetor.shejiao.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CommentsTest extends AppTestCase {

    /** 25 a page newest first; 评论 posts and reloads; one's own comment is deleted; a like counts. */
    @Test
    public void listCommentDeleteAndLike() throws Exception {
        // With 26 comments and 25 to a page, the first page runs from 评论26 down to 评论2; the count
        // of 26 is those 25 rows plus one footer row.
        String postId = postWithComments(26);
        createUser("13800000002", "小红", "pw2");
        login("13800000002", "pw2");
        CircleCommentActivity list = open(CircleCommentActivity.class, comments(postId, "Post"));
        waitForRow(list, 0, "评论26");
        assertEquals("评论25", content(list, 1));
        assertEquals(26, rv(list).getAdapter().getItemCount());

        // Calling `invoke()` on the MenuItemImpl runs the item's action as a tap would; `answer`
        // then fills and confirms the dialog it opens.
        menuItem(list, "评论").invoke();
        answer("沙发");
        waitForRow(list, 0, "沙发");
        assertEquals("小红", ((TextView) row(list, 0).findViewById(R.id.tv_username_commentitem)).getText().toString());
        // The server total is 27: the 26 seeded comments plus 沙发.
        assertEquals(27, query("Post", postId).getJSONObject("meta").getInt("total"));

        // After 沙发 took row 0, row 1 holds 评论26, so the like lands on that comment.
        row(list, 1).findViewById(R.id.ib_like_commentitem).performClick();
        assertEquals("1", ((TextView) row(list, 1).findViewById(R.id.tv_like_count_commentitem)).getText().toString());
        // Row 0 is the logged-in user's own comment, so the sheet hides reply and offers delete.
        row(list, 0).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, sheet.findViewById(R.id.tv_revert_bottomdialog).getVisibility());
        sheet.findViewById(R.id.tv_delete_bottomdialog).performClick();
        waitFor("deleted", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("评论26", content(list, 0));
        // With 沙发 deleted, the query's first comment is 评论26, the one liked in the list.
        waitFor("like on the server", () -> query("Post", postId).getJSONObject("response")
                .getJSONArray("comments").getJSONObject(0).getInt("likeCount") == 1);
        assertEquals(26, query("Post", postId).getJSONObject("meta").getInt("total"));
    }

    /** Scrolling to the end adds page 2 below page 1. */
    @Test
    public void loadMoreKeepsEarlierPages() throws Exception {
        // 27 comments fill one page of 25 plus two more, so the count after page 2 is 27 rows plus
        // the footer, 28.
        String postId = postWithComments(27);
        CircleCommentActivity list;
        synchronized (server) { // a network delay, so the first page comes after the spinner is shown
            list = open(CircleCommentActivity.class, comments(postId, "Post"));
            // Idling 100 ms while the lock is held lets the activity start its request and show
            // the spinner before the server can answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        waitForRow(list, 0, "评论27");
        RecyclerView rv = rv(list);
        // A 300 px tall viewport is shorter than the rows, so `scrollBy` reaches the end of the
        // list and triggers the next page.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 300);
        rv.scrollBy(0, 100000);
        waitFor("page 2", () -> rv.getAdapter().getItemCount() == 28);
        rv.scrollToPosition(26);
        assertEquals("评论1", content(list, 26));
        // Scrolling back to the top checks that page 1 was kept rather than replaced by page 2.
        rv.scrollToPosition(0);
        assertEquals("评论27", content(list, 0));
    }

    /** A row bound again to another comment keeps that avatar; a list that can't come stops its spinner. */
    @Test
    public void lateAvatarAndFailedLoad() throws Exception {
        String postId = postWithComments(2);
        CircleCommentActivity list = open(CircleCommentActivity.class, comments(postId, "Post"));
        // Two comments, newest first, so row 1 is 评论1.
        waitForRow(list, 1, "评论1");
        assertEquals(0xff3366cc, pictureAfterLateAnswer(rv(list), R.id.iv_usericon_commentitem, "photo_url"));

        synchronized (server) {
            list = open(CircleCommentActivity.class, comments(postId, "Post"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Stopping the server before the lock is released means the pending request can't be
            // answered, so the load must fail.
            server.stop();
        }
        SwipeRefreshLayout spinner = list.findViewById(R.id.srl_circlecomment);
        waitFor("spinner stops", () -> !spinner.isRefreshing());
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
    }

    /** Replying to a comment and to a reply; the detail link lists the replies with the 回复 prefix. */
    @Test
    public void repliesAndDetail() throws Exception {
        String a = createUser("13800000001", "小明", "pw1");
        String postId = post(a, "圈子", null);
        String first = comment(a, "Post", postId, "第一条");
        String b = createUser("13800000002", "小红", "pw2");
        login("13800000002", "pw2");
        CircleCommentActivity list = open(CircleCommentActivity.class, comments(postId, "Post"));
        waitForRow(list, 0, "第一条");
        // The detail link stays hidden while the comment has no replies.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.tv_commentdetail_commentitem).getVisibility());
        reply(list, "我来回复");
        // The reply is stored as a comment on the Comment object `first`, and it has no
        // "replyUser" because it answers the comment itself.
        JSONObject replyJson = query("Comment", first).getJSONObject("response").getJSONArray("comments").getJSONObject(0);
        assertEquals("我来回复", replyJson.getString("content"));
        assertEquals(b, replyJson.getJSONObject("user").getString("id"));
        assertFalse(replyJson.has("replyUser"));

        // The author logs back in and reopens the list; the link now appears because the comment
        // has a reply.
        login("13800000001", "pw1");
        list = open(CircleCommentActivity.class, comments(postId, "Post"));
        waitForRow(list, 0, "第一条");
        View link = row(list, 0).findViewById(R.id.tv_commentdetail_commentitem);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        // The link reopens the same activity on the comment: its id becomes "postid" and the type
        // becomes "Comment".
        assertEquals(first, next.getStringExtra("postid"));
        assertEquals("Comment", next.getStringExtra("object_type"));
        CircleCommentActivity replies = open(CircleCommentActivity.class, next);
        waitForRow(replies, 0, "我来回复");
        // The reply list has no 评论 menu item, so `menuItem` returns null.
        assertNull(menuItem(replies, "评论"));
        reply(replies, "再回复");
        JSONArray thread = query("Comment", first).getJSONObject("response").getJSONArray("comments");
        // The thread holds two replies, newest first; index 0 is 再回复, which answers her reply and
        // so names her as replyUser.
        assertEquals(2, thread.length());
        assertEquals(b, thread.getJSONObject(0).getJSONObject("replyUser").getString("id"));
        // A reply to a reply is shown with the "回复 <name> 的评论：" prefix ahead of its content.
        waitForRow(open(CircleCommentActivity.class, next), 0, "回复 小红 的评论：再回复");
    }

    private void reply(CircleCommentActivity list, String text) throws Exception {
        row(list, 0).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The first row is another user's comment here, so delete is hidden and reply is offered.
        assertEquals(View.GONE, sheet.findViewById(R.id.tv_delete_bottomdialog).getVisibility());
        sheet.findViewById(R.id.tv_revert_bottomdialog).performClick();
        answer(text);
        waitFor("reply", () -> "回复成功".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the latest toast keeps the next reply's wait for 回复成功 from being met by this
        // one.
        ShadowToast.reset();
    }

    private void answer(String text) {
        // Fills the EditText of the most recent AlertDialog's TextInputLayout and presses its
        // positive button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextInputLayout) dialog.findViewById(R.id.til_content_edittextlayout)).getEditText().setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private MenuItemImpl menuItem(CircleCommentActivity activity, String title) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar_circlecomment)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Titles are compared after trimming; when no item matches, null is returned.
            if (title.equals(menu.getItem(i).getTitle().toString().trim())) {
                return (MenuItemImpl) menu.getItem(i);
            }
        }
        return null;
    }

    private RecyclerView rv(CircleCommentActivity activity) {
        return activity.findViewById(R.id.recyclerview_circlecomment);
    }

    private View row(CircleCommentActivity activity, int position) {
        RecyclerView rv = rv(activity);
        // Measuring and laying out at 1000 by 2000 px makes the RecyclerView bind holders for
        // every row that fits.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        // Returns null for a position that has not been laid out.
        return holder == null ? null : holder.itemView;
    }

    private String content(CircleCommentActivity activity, int position) {
        View row = row(activity, position);
        // A missing row yields null, so `waitForRow` keeps waiting instead of failing.
        return row == null ? null : ((TextView) row.findViewById(R.id.tv_content_commentitem)).getText().toString();
    }

    private void waitForRow(CircleCommentActivity activity, int position, String text) throws Exception {
        // The item count is checked first, so `content` is never asked for a position beyond the
        // adapter's data.
        waitFor("row " + text, () -> rv(activity).getAdapter().getItemCount() > position
                && text.equals(content(activity, position)));
    }

    private Intent comments(String id, String type) {
        return intent(CircleCommentActivity.class).putExtra("postid", id).putExtra("object_type", type);
    }

    /** 小明's post with comments 评论1 to 评论count, oldest first. */
    private String postWithComments(int count) throws Exception {
        // Comments are created in ascending order, so "评论" followed by `count` is the newest and
        // is listed first.
        String a = createUser("13800000001", "小明", "pw1");
        String postId = post(a, "圈子", null);
        for (int i = 1; i <= count; i++) {
            comment(a, "Post", postId, "评论" + i);
        }
        return postId;
    }

    private String comment(String userId, String type, String objectId, String content) throws Exception {
        // `Map.of` rejects null keys and values, so every argument must be non-null; the new
        // comment's id is taken from "response.comment.id".
        return request("comments/create.json", AnSocialMethod.POST, new HashMap<>(Map.of("object_type", type,
                "object_id", objectId, "user_id", userId, "content", content)))
                .getJSONObject("response").getJSONObject("comment").getString("id");
    }

    private JSONObject query(String type, String objectId) throws Exception {
        return request("comments/query.json", AnSocialMethod.GET,
                new HashMap<>(Map.of("object_type", type, "object_id", objectId)));
    }
}
