/*
 * Tests FriendListActivity, opened from UserInfoActivity's follow count or follower count. `user`
 * creates accounts with a sign property and a PNG photo, and `follow` posts to `friends/add.json`
 * so that `user_id` follows `target_user_id`. `openFrom` opens the list while holding the server
 * lock and idles the main looper for 100 ms, so the first load is still pending while the screen
 * settles. Row text is read through `ProfileTest.row`, and the footer row's text shows the paging
 * state.
 */
package lorbetor.czzs;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.dorrevex.social.AnSocialFile;
import com.dorrevex.social.AnSocialMethod;

import lorbetor.czzs.activity.FriendListActivity;
import lorbetor.czzs.activity.OtherUserActivity;
import lorbetor.czzs.activity.UserInfoActivity;
import lorbetor.shejiao.R;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FriendListTest extends AppTestCase {

    /**
     * Returns the new user's server id; every user made here shares the password "pw".
     */
    String user(String phone, String name) throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("username", phone);
        p.put("password", "pw");
        p.put("password_confimation", "pw");
        p.put("ext_user_id", name);
        p.put("properties", new JSONObject().put("sign", "签名" + name));
        p.put("photo", new AnSocialFile("a.png", new ByteArrayInputStream(png())));
        return request("users/create.json", AnSocialMethod.POST, p)
                .getJSONObject("response").getJSONObject("user").getString("id");
    }

    void follow(String from, String to) throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("user_id", from);
        p.put("target_user_id", to);
        request("friends/add.json", AnSocialMethod.POST, p);
    }

    /**
     * Clicks the given count on the logged-in user's own profile and opens the intent it started.
     */
    FriendListActivity openFrom(int countView) {
        UserInfoActivity info = open(UserInfoActivity.class, intent(UserInfoActivity.class));
        click(info, countView);
        // While the lock is held the server can't answer, so the 100 ms of idling passes before
        // any rows can arrive.
        synchronized (server) {
            FriendListActivity a = open(FriendListActivity.class, shadowOf(info).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return a;
        }
    }

    String name(FriendListActivity a, int pos) {
        return ProfileTest.row(a, R.id.recyclerview_friendlist, pos, R.id.tv_username_frientitem).getText().toString();
    }

    // "我的关注" from the profile lists followed users; tapping a row opens that user.
    @Test
    public void followingListOpensUser() throws Exception {
        String me = createUser("13800000001", "小明", "pw1");
        String red = user("13800000002", "小红");
        String gang = user("13800000003", "小刚");
        follow(me, red);
        follow(me, gang);
        // Her following back must not add her to the list a second time: only the two users that
        // ME follows are listed.
        follow(red, me);
        login("13800000001", "pw1");
        final FriendListActivity a = openFrom(R.id.tv_follow_count_userinfolayout);
        final RecyclerView rv = (RecyclerView) a.findViewById(R.id.recyclerview_friendlist);
        // Two followed users plus the footer row.
        waitFor("rows", () -> rv.getAdapter().getItemCount() == 3);
        // Rows appear in the order in which the follows were made.
        assertEquals("小红", name(a, 0));
        assertEquals("小刚", name(a, 1));
        assertEquals("已加载全部", ProfileTest.row(a, R.id.recyclerview_friendlist, 2, R.id.tv_prompt_foot).getText().toString());
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(gang, next.getStringExtra("userid"));
    }

    // A row bound again to another user keeps that avatar; a list that can't come stops its spinner.
    @Test
    public void lateAvatarAndFailedList() throws Exception {
        String me = createUser("13800000001", "小明", "pw1");
        follow(me, user("13800000002", "小红"));
        follow(me, user("13800000003", "小刚"));
        login("13800000001", "pw1");
        FriendListActivity a = openFrom(R.id.tv_follow_count_userinfolayout);
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recyclerview_friendlist);
        waitFor("rows", () -> rv.getAdapter().getItemCount() == 3);
        assertEquals(0xff3366cc, pictureAfterLateAnswer(rv, R.id.iv_usericon_frientitem, "photourl"));

        // The follower list is opened next, and the server is stopped while the lock is still
        // held, so its request can't be answered.
        UserInfoActivity info = open(UserInfoActivity.class, intent(UserInfoActivity.class));
        click(info, R.id.tv_followers_count_userinfolayout);
        synchronized (server) {
            a = open(FriendListActivity.class, shadowOf(info).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            server.stop();
        }
        SwipeRefreshLayout spinner = (SwipeRefreshLayout) a.findViewById(R.id.srl_friendlist);
        waitFor("spinner stops", () -> !spinner.isRefreshing());
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
    }

    // "粉丝" pages 25 at a time; scrolling to the end loads the rest.
    @Test
    public void followersPageByScrolling() throws Exception {
        String me = createUser("13800000001", "小明", "pw1");
        List<String> fans = new ArrayList<>();
        // 27 followers with phones 13900000010 to 13900000036, named 粉丝0 to 粉丝26 in creation
        // order.
        for (int i = 0; i < 27; i++) {
            fans.add(user("139000000" + (10 + i), "粉丝" + i));
            follow(fans.get(i), me);
        }
        login("13800000001", "pw1");
        final FriendListActivity a = openFrom(R.id.tv_followers_count_userinfolayout);
        final RecyclerView rv = (RecyclerView) a.findViewById(R.id.recyclerview_friendlist);
        // The first page holds 25 followers plus the footer, which still reads 加载中....
        waitFor("first page", () -> rv.getAdapter().getItemCount() == 26);
        assertEquals("粉丝0", name(a, 0));
        assertEquals("加载中...", ProfileTest.row(a, R.id.recyclerview_friendlist, 25, R.id.tv_prompt_foot).getText().toString());
        // Bringing the footer into view triggers the second page: 27 followers plus the footer
        // gives 28.
        rv.scrollToPosition(25);
        waitFor("second page", () -> rv.getAdapter().getItemCount() == 28);
        assertEquals("粉丝26", name(a, 26));
        assertEquals("已加载全部", ProfileTest.row(a, R.id.recyclerview_friendlist, 27, R.id.tv_prompt_foot).getText().toString());
        rv.findViewHolderForAdapterPosition(26).itemView.performClick();
        // Row 26 is the 27th follower, so the started profile must carry that follower's id.
        assertEquals(fans.get(26), shadowOf(a).getNextStartedActivity().getStringExtra("userid"));
    }
}
