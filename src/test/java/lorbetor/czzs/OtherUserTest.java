/*
 * Opens another user's profile in OtherUserActivity and checks what it shows and does, against
 * follow relations the test builds through the friends endpoints. pair builds the user_id and
 * target_user_id map that those endpoints take. relation reads back the relation from the first
 * user toward the second, such as following, followed or none. show opens a profile, waits until
 * its name is filled, then settles so callers can read every field. The paging test holds the
 * server's lock so that a page request stays on its way while it scrolls.
 */
package lorbetor.czzs;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorrevex.social.AnSocialMethod;

import lorbetor.czzs.activity.CoseActivity;
import lorbetor.czzs.activity.ImgActyvity;
import lorbetor.czzs.activity.OtherUserActivity;
import lorbetor.shejiao.R;
import org.junit.Test;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class OtherUserTest extends AppTestCase {

    Map<String, Object> pair(String from, String to) {
        Map<String, Object> p = new HashMap<>();
        p.put("user_id", from);
        p.put("target_user_id", to);
        return p;
    }

    /**
     * The relations object is keyed by the target id, so the value read is the relation from
     * "from" toward "to".
     */
    String relation(String from, String to) throws Exception {
        return request("friends/relation.json", AnSocialMethod.GET, pair(from, to))
                .getJSONObject("response").getJSONObject("relations").getString(to);
    }

    OtherUserActivity show(String userId) throws Exception {
        final OtherUserActivity a = open(OtherUserActivity.class, intent(OtherUserActivity.class).putExtra("userid", userId));
        // Waits on the name alone, then settles so the counts and follow state are in place too.
        waitFor("profile", () -> !text(a, R.id.tv_name_otheruser).isEmpty());
        settle();
        return a;
    }

    // Profile, counts, posts, follow/unfollow, chat and avatar of another user.
    @Test
    public void otherUserProfileFollowChatAndAvatar() throws Exception {
        String me = createUser("13800000001", "小明", "pw1");
        String red = createUser("13800000002", "小红", "pw2");
        String gang = createUser("13800000003", "小刚", "pw3");
        String li = createUser("13800000004", "小李", "pw4");
        // red follows gang and li and is followed by gang, so red's profile shows 2 follows and 1
        // follower.
        request("friends/add.json", AnSocialMethod.POST, pair(red, gang));
        request("friends/add.json", AnSocialMethod.POST, pair(red, li));
        request("friends/add.json", AnSocialMethod.POST, pair(gang, red));
        post(red, "小红的帖子", null);
        post(gang, "小刚的帖子", null);
        login("13800000001", "pw1");
        final OtherUserActivity a = show(red);
        assertEquals("小红", text(a, R.id.tv_name_otheruser));
        assertEquals("签名小红", text(a, R.id.tv_sign_otheruser));
        assertEquals(R.mipmap.icon_sex_man, ProfileTest.icon(a, R.id.iv_sex_otheruser));
        assertEquals("2", text(a, R.id.tv_follow_count_otheruser));
        assertEquals("1", text(a, R.id.tv_followers_count_otheruser));
        final RecyclerView rv = (RecyclerView) a.findViewById(R.id.recyclerview_otheruser);
        // Item counts run one above the number of posts: one post gives 2, and in the paging test
        // 25 posts give 26.
        waitFor("posts", () -> rv.getAdapter().getItemCount() == 2);
        assertEquals("小红的帖子", ProfileTest.row(a, R.id.recyclerview_otheruser, 0, R.id.tv_content_circle_item).getText().toString());

        assertEquals("关注", text(a, R.id.bt_follow_otheruser));
        // Each tap toggles the follow state; the server relation is read after each one, so the
        // label and the server are shown to agree.
        click(a, R.id.bt_follow_otheruser);
        waitFor("followed", () -> "已关注".equals(text(a, R.id.bt_follow_otheruser)));
        assertEquals("following", relation(me, red));
        click(a, R.id.bt_follow_otheruser);
        waitFor("unfollowed", () -> "关注".equals(text(a, R.id.bt_follow_otheruser)));
        assertEquals("none", relation(me, red));

        // The chat extra is the profile's phone, not its user id.
        click(a, R.id.bt_talk_otheruser);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(CoseActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("13800000002", chat.getStringExtra("username"));
        click(a, R.id.iv_touxiang_otheruser);
        Intent img = shadowOf(a).getNextStartedActivity();
        assertEquals(ImgActyvity.class.getName(), img.getComponent().getClassName());
        // The expected path is red's photo url from users/get.json, so the full-size viewer
        // receives the server's url.
        String url = request("users/get.json", AnSocialMethod.GET, java.util.Collections.<String, Object>singletonMap("user_ids", red))
                .getJSONObject("response").getJSONArray("users").getJSONObject(0).getJSONObject("photo").getString("url");
        assertEquals(url, img.getStringExtra("imgpath"));
    }

    // Chat and avatar taps before the profile has come do nothing.
    @Test
    public void tapsBeforeTheProfileDoNothing() throws Exception {
        createUser("13800000001", "小明", "pw1");
        String red = createUser("13800000002", "小红", "pw2");
        login("13800000001", "pw1");
        // Nothing waits here: both taps come right after opening, before the profile has loaded,
        // and must start no activity.
        OtherUserActivity a = open(OtherUserActivity.class, intent(OtherUserActivity.class).putExtra("userid", red));
        click(a, R.id.bt_talk_otheruser);
        click(a, R.id.iv_touxiang_otheruser);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // Reaching the end again while a page of posts is on its way asks for no other page.
    @Test
    public void onePageOnItsWayAtATime() throws Exception {
        createUser("13800000001", "小明", "pw1");
        String red = createUser("13800000002", "小红", "pw2");
        // With pages of ten, 25 posts arrive as 10, 10 and 5, so the item counts go 11, 21 and 26.
        for (int i = 1; i <= 25; i++) {
            post(red, "帖子" + i, null);
        }
        login("13800000001", "pw1");
        OtherUserActivity a;
        // Holding the server's lock while opening and idling 100 ms lets the first request start
        // but holds its answer until the block ends.
        synchronized (server) {
            a = open(OtherUserActivity.class, intent(OtherUserActivity.class).putExtra("userid", red));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recyclerview_otheruser);
        waitFor("page 1", () -> rv.getAdapter().getItemCount() == 11);
        synchronized (server) { // page 2 stays on its way
            // The first scroll to the end asks for page 2; scrolling up and back to the end while
            // that page is still held must not ask for another page.
            scroll(rv, 100000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            scroll(rv, -100000);
            scroll(rv, 100000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        }
        // After release exactly one page has been added (21, not 31), and settle then shows that
        // no extra page follows late.
        waitFor("page 2", () -> rv.getAdapter().getItemCount() == 21);
        settle();
        assertEquals(21, rv.getAdapter().getItemCount());
        scroll(rv, 100000);
        waitFor("page 3", () -> rv.getAdapter().getItemCount() == 26);
        // Position 24 holds the first post made, so posts are listed newest first, with the extra
        // row after them.
        assertEquals("帖子1", ProfileTest.row(a, R.id.recyclerview_otheruser, 24, R.id.tv_content_circle_item).getText().toString());
    }

    /**
     * A 300 pixel viewport is shorter than the list, so scrollBy can reach the end; 100000 is
     * larger than any list here.
     */
    private static void scroll(RecyclerView rv, int dy) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 300);
        rv.scrollBy(0, dy);
    }

    // "mutual" shows 已关注 and tapping unfollows to "followed", which shows 关注.
    @Test
    public void mutualAndFollowedStates() throws Exception {
        // Both directions are added, so the relation starts as mutual.
        String me = createUser("13800000001", "小明", "pw1");
        String red = createUser("13800000002", "小红", "pw2");
        request("friends/add.json", AnSocialMethod.POST, pair(red, me));
        request("friends/add.json", AnSocialMethod.POST, pair(me, red));
        login("13800000001", "pw1");
        final OtherUserActivity a = show(red);
        assertEquals("已关注", text(a, R.id.bt_follow_otheruser));
        click(a, R.id.bt_follow_otheruser);
        waitFor("unfollowed", () -> "关注".equals(text(a, R.id.bt_follow_otheruser)));
        // Unfollowing from mutual leaves "followed", since red still follows; reopening the
        // profile must show 关注 as well.
        assertEquals("followed", relation(me, red));
        assertEquals("关注", text(show(red), R.id.bt_follow_otheruser));
    }
}
