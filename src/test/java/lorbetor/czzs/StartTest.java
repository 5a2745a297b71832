/*
 * Opens the launcher activity in two states and checks which screen it starts next, then that the
 * main screen refreshes from a fresh log-in.
 */
package lorbetor.czzs;

import android.content.Context;
import android.content.Intent;

import lorbetor.czzs.activity.LoginActivity;
import lorbetor.czzs.activity.MainActivity;
import lorbetor.czzs.activity.StartActivity;
import lorbetor.czzs.util.ShreadData;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher sends a first start to log in and a returning user to the main screen. */
public class StartTest extends AppTestCase {

    @Test
    public void firstStartOpensLogIn() {
        // No log-in has happened, so this is a first start.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The launcher finishes itself after handing over.
        assertTrue(start.isFinishing());
    }

    @Test
    public void returningUserOpensMainWhichLogsInAgain() throws Exception {
        createUser("13800000001", "小明", "pw1");
        login("13800000001", "pw1");
        // Writes an old sign into the preferences so the test can see it replaced by the new
        // log-in.
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("sign", "旧").commit();
        // The log-in above must already have cleared the first-start flag.
        assertTrue(!new ShreadData(context).decideIsFirstStart());
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = open(MainActivity.class, next);
        // The header must come to show the server's sign, not the old one written above.
        waitFor("header from the new log-in", () -> "签名小明".equals(text(main, lorbetor.shejiao.R.id.tv_sign_app_bar_main)));
        assertEquals("小明", text(main, lorbetor.shejiao.R.id.tv_name_app_bar_main));
    }
}
