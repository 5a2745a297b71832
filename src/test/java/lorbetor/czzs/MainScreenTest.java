/*
 * Checks the main screen after an account has logged in. The navigation drawer header must show
 * the account's name, sign and avatar. Each drawer section must switch the toolbar title, the
 * single visible fragment and the floating action button, while the other items start activities
 * or log out. The select and back helpers call onNavigationItemSelected and onKeyDown directly,
 * then idle the main looper, so the effects of a selection or key press have run before the next
 * assertion.
 */
package lorbetor.czzs;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import lorbetor.czzs.Fragment.CircleFragment;
import lorbetor.czzs.Fragment.CourseTableFragment;
import lorbetor.czzs.activity.LoginActivity;
import lorbetor.czzs.activity.MainActivity;
import lorbetor.czzs.activity.OtherActivity;
import lorbetor.czzs.activity.UserInfoActivity;
import lorbetor.czzs.util.ShreadData;
import lorbetor.shejiao.R;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestCase {

    // Drawer header, the five sections with titles and fab, 其他 and the avatar.
    @Test
    public void drawerShowsUserAndSwitchesSections() throws Exception {
        MainActivity main = loggedInMain();
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("小明", ((TextView) header.findViewById(R.id.tv_name_app_bar_main)).getText().toString());
        assertEquals("签名小明", ((TextView) header.findViewById(R.id.tv_sign_app_bar_main)).getText().toString());
        ImageView avatar = (ImageView) header.findViewById(R.id.iv_touxiang_app_bar_main);
        // This is the same ARGB value LoginTest reads from the saved icon.png, so the header is
        // showing the stored avatar.
        assertEquals(0xff3366cc, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(0, 0));
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar_main);
        FloatingActionButton fab = (FloatingActionButton) main.findViewById(R.id.fab_main);
        assertEquals("课程表", toolbar.getTitle().toString());
        assertTrue(shown(main) instanceof CourseTableFragment);
        // Each row holds a menu item id, the expected toolbar title and whether the fab shows;
        // only the circle and course-table rows show the fab, and the others use a plain fragment
        // whose text equals the title.
        Object[][] sections = {{R.id.meun_life, "生活", false}, {R.id.meun_circle, "校友圈", true},
                {R.id.meun_score, "成绩查询", false}, {R.id.meun_store, "好货铺子", false}, {R.id.meun_coursetable, "课程表", true}};
        for (Object[] s : sections) {
            select(main, (Integer) s[0]);
            // This parses as (visibility == VISIBLE) == expected, so the wait ends once the fab
            // agrees with the row, whether that means visible or hidden.
            waitFor((String) s[1], () -> fab.getVisibility() == View.VISIBLE == (Boolean) s[2]);
            assertEquals(s[1], toolbar.getTitle().toString());
            Fragment f = shown(main);
            if ((Boolean) s[2]) {
                // With two fab-bearing sections, the title alone decides between CircleFragment
                // and CourseTableFragment.
                assertEquals(s[1].equals("校友圈") ? CircleFragment.class : CourseTableFragment.class, f.getClass());
            } else {
                assertEquals(s[1], ((TextView) f.getView().findViewById(R.id.tv_content_plainfragment)).getText().toString());
            }
        }
        // nav_other starts OtherActivity instead of switching fragments.
        select(main, R.id.nav_other);
        assertEquals(OtherActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Only checks that OtherActivity opens from a plain intent; the avatar click that follows
        // still acts on main's header.
        open(OtherActivity.class, intent(OtherActivity.class));
        avatar.performClick();
        assertEquals(UserInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(main.isFinishing());
    }

    // Back once shows the hint only, twice exits; 退出登录 clears the account.
    @Test
    public void backTwiceExitsAndQuitLogsOut() throws Exception {
        // A LoginActivity is kept below main, so the test can show that the second back press
        // finishes it as well as main.
        LoginActivity below = open(LoginActivity.class, intent(LoginActivity.class));
        MainActivity main = loggedInMain();
        back(main);
        // The first back press only shows the hint and finishes nothing.
        assertTrue(LoginTest.snackbar(main.getWindow().getDecorView(), "再按一次返回退出应用"));
        assertFalse(main.isFinishing() || below.isFinishing());
        back(main);
        assertTrue(main.isFinishing() && below.isFinishing());

        // A new MainActivity is needed because the previous one has finished; settle lets its
        // start-up work run before quitting.
        MainActivity again = open(MainActivity.class, intent(MainActivity.class));
        settle();
        select(again, R.id.nav_quit);
        // Quitting must empty the "user" preferences completely, not just the username, and must
        // reset the first-start flag.
        assertEquals(0, context.getSharedPreferences("user", Context.MODE_PRIVATE).getAll().size());
        assertTrue(new ShreadData(context).decideIsFirstStart());
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    /**
     * Creates the account and logs in before opening main, then settles so the drawer header is
     * filled before callers read it.
     */
    private MainActivity loggedInMain() throws Exception {
        createUser("13800000001", "小明", "pw1");
        login("13800000001", "pw1");
        MainActivity main = open(MainActivity.class, intent(MainActivity.class));
        settle();
        return main;
    }

    private void select(MainActivity main, int id) {
        // Passes the drawer menu's real MenuItem straight to the activity's listener; idling the
        // main looper then runs any posted fragment transactions.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the only visible fragment, or null when none is visible; the inner assert fails the
     * test if two fragments are visible at once.
     */
    private static Fragment shown(MainActivity main) {
        Fragment shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                assertEquals(null, shown);
                shown = f;
            }
        }
        return shown;
    }

    private static void back(MainActivity main) {
        // Sends only an ACTION_DOWN event, which is what onKeyDown receives; no key-up is sent.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
