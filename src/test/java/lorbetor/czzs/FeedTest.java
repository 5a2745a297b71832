/*
 * Exercises the circle feed inside MainActivity, reached by selecting the navigation item
 * `meun_circle`. `openFeed` seeds 12 posts, only the newest by the logged-in user, and waits for
 * the first page. It fills the shared fields `me`, `other`, `main` and `rv` that the tests and
 * `row` use. `row` scrolls and lays out the RecyclerView so a holder exists for the requested
 * position. The tests cover paging with a footer row, likes, pull to refresh, and which activity
 * each tap starts.
 */
package lorbetor.czzs;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import lorbetor.czzs.Beam.CircleItem;
import lorbetor.czzs.activity.CircleDetailActivity;
import lorbetor.czzs.activity.MainActivity;
import lorbetor.czzs.activity.OtherUserActivity;
import lorbetor.czzs.activity.SendCircleActivity;
import lorbetor.czzs.activity.UserInfoActivity;
import lorbetor.shejiao.R;
import org.junit.Test;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FeedTest extends AppTestCase {
    /**
     * Server ids of the logged-in user and of the author of the other posts, set in `openFeed`.
     */
    private String me;
    private String other;
    private MainActivity main;
    /**
     * Assigned inside `openFeed`'s wait condition, because the feed's RecyclerView can't be found
     * until the navigation choice has been handled.
     */
    private RecyclerView rv;

    // Newest first, 10 a page, the end loads the rest, a like counts, pull to refresh reloads from the server.
    @Test
    public void feedPagesLikesAndRefreshes() throws Exception {
        openFeed();
        // Newest first: row 0 is post 12, the user's own post, and row 9 is post 3, the last of
        // the ten on page 1.
        assertEquals("帖子12", text(row(0), R.id.tv_content_circle_item));
        assertEquals("小明", text(row(0), R.id.tv_username_circle_item));
        assertEquals("帖子3", text(row(9), R.id.tv_content_circle_item));
        assertEquals("加载中...", text(row(10), R.id.tv_prompt_foot));
        // Binding the footer at row 10 brings in the second page: 12 posts plus the footer gives
        // 13, and the footer then reports that everything is loaded.
        waitFor("second page", () -> rv.getAdapter().getItemCount() == 13);
        assertEquals("帖子1", text(row(11), R.id.tv_content_circle_item));
        assertEquals("已加载全部", text(row(12), R.id.tv_prompt_foot));

        row(1).findViewById(R.id.ib_like_circle_item).performClick();
        assertLiked(row(1), "1");
        // The new post exists only on the server; `row(0)` scrolls back to the top, because
        // SwipeRefreshLayout starts a pull only when its child can't scroll up.
        post(other, "新帖", null);
        row(0);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swiperefreshlayout_circle);
        // Drags down from y 50 to 800 and releases, as a user's pull would.
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 400, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, 800, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100, 800, 0));
        // Animations don't advance on their own here, so the protected `View.onAnimationEnd` is
        // invoked by reflection on child 1 of the swipe layout to let the refresh proceed.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(swipe.getChildAt(1));
        waitFor("reload", () -> rv.getAdapter().getItemCount() > 0 && "新帖".equals(text(row(0), R.id.tv_content_circle_item)));
        // After the reload, 新帖 is row 0, post 12 row 1 and post 11 row 2; post 11 is still liked,
        // which shows the like was stored on the server.
        assertEquals("帖子11", text(row(2), R.id.tv_content_circle_item));
        assertLiked(row(2), "1");
    }

    // A post opens its detail, avatars open the own or the other's page, the fab opens the editor.
    @Test
    public void tapsOpenTheRightScreens() throws Exception {
        openFeed();
        row(0).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(CircleDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("CircleFragment", detail.getStringExtra("activity_name"));
        // The clicked post travels as a serialised CircleItem, together with "CircleFragment" as
        // the caller's name.
        assertEquals("帖子12", ((CircleItem) detail.getSerializableExtra("circle")).content);
        // Row 0 is the user's own post, so its avatar opens UserInfoActivity; row 1 is the other
        // user's and opens OtherUserActivity with that user's id.
        row(0).findViewById(R.id.iv_usericon_circle_item).performClick();
        assertEquals(UserInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        row(1).findViewById(R.id.iv_usericon_circle_item).performClick();
        Intent user = shadowOf(main).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(other, user.getStringExtra("userid"));
        click(main, R.id.fab_main);
        assertEquals(SendCircleActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // A row bound again to another post keeps that post's avatar when the earlier one's answer comes late.
    @Test
    public void lateAvatarAnswerLeavesReboundRow() throws Exception {
        openFeed();
        assertEquals(0xff3366cc, pictureAfterLateAnswer(rv, R.id.iv_usericon_circle_item, "userphoto"));
    }

    private void openFeed() throws Exception {
        me = createUser("13800000001", "小明", "pw1");
        other = createUser("13800000002", "小李", "pw2");
        for (int i = 1; i <= 12; i++) {
            // Only post 12 belongs to `me`, so it alone appears as the user's own.
            post(i == 12 ? me : other, "帖子" + i, null);
        }
        login("13800000001", "pw1");
        main = open(MainActivity.class, intent(MainActivity.class));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.meun_circle));
        // 11 items: ten posts on the first page plus the footer.
        waitFor("first page", () -> (rv = (RecyclerView) main.findViewById(R.id.recyclerview_circle)) != null
                && rv.getAdapter().getItemCount() == 11);
    }

    private void assertLiked(View row, String count) {
        assertEquals(count, text(row, R.id.tv_like_count_circle_item));
        // The liked state shows as the `icon_like_1` background as well as the count.
        assertEquals(R.mipmap.icon_like_1, shadowOf(row.findViewById(R.id.ib_like_circle_item).getBackground()).getCreatedFromResId());
    }

    private View row(int position) {
        // Scrolling first lets positions beyond the 2000 px viewport, such as the footer, be bound
        // before the holder is looked up.
        rv.scrollToPosition(position);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
