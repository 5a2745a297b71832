/*
 * Drives the log-in screen for accounts the test creates first. Each attempt types a phone and a
 * password into the two input layouts, taps the log-in button, and then polls for an outcome. A
 * success must start the main screen, finish the log-in activity, and leave the account, profile
 * fields and avatar in the "user" preferences and the files dir. Each failure must show its own
 * snackbar text and start nothing. MainScreenTest reuses the recursive snackbar helper.
 */
package lorbetor.czzs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrevex.social.AnSocialFile;
import com.dorrevex.social.AnSocialMethod;
import com.easemob.chat.EMChatManager;

import lorbetor.czzs.activity.LoginActivity;
import lorbetor.czzs.activity.MainActivity;
import lorbetor.czzs.util.ShreadData;
import lorbetor.shejiao.R;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestCase {

    // A known account logs in, its data and avatar are saved and the main screen opens.
    @Test
    public void logInSavesUserAndOpensMain() throws Exception {
        String id = createUser("13800000002", "小红", "pw2");
        LoginActivity login = logIn("13800000002", "pw2");
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it
        // with getNextStartedActivity.
        waitFor("main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        SharedPreferences sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        assertEquals("13800000002", sp.getString("username", null));
        assertEquals("pw2", sp.getString("password", null));
        assertEquals(id, sp.getString("id", null));
        assertEquals("小红", sp.getString("extUserId", null));
        assertEquals("签名小红", sp.getString("sign", null));
        // The saved icon.png must carry the same ARGB value at 0,0 that MainScreenTest expects on
        // the drawer avatar.
        assertEquals(0xff3366cc, BitmapFactory.decodeFile(new File(context.getFilesDir(), "icon.png").getPath()).getPixel(0, 0));
        // After a completed log-in the first-start flag reads false; MainScreenTest checks that
        // quitting turns it back to true.
        assertFalse(new ShreadData(context).decideIsFirstStart());
    }

    // Errors: unknown user, wrong password, no chat account, no sign, a picture that can't be had, empty fields.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes only real pictures
    public void failuresTellTheUser() throws Exception {
        // The accounts set up here are each meant to fail at a different step; 13800000004 is
        // created without a photo and gets no chat account.
        createUser("13800000003", "小刚", "pw3");
        Map<String, Object> params = new HashMap<>();
        params.put("username", "13800000004");
        params.put("password", "pw4");
        params.put("password_confimation", "pw4");
        params.put("ext_user_id", "无聊天");
        request("users/create.json", AnSocialMethod.POST, params);
        // Reusing the map creates 13800000005 with the same password and ext_user_id plus a photo,
        // and unlike 13800000004 it also gets a chat account below.
        params.put("username", "13800000005");
        params.put("photo", new AnSocialFile("a.png", new ByteArrayInputStream(png())));
        request("users/create.json", AnSocialMethod.POST, params);
        EMChatManager.getInstance().createAccountOnServer("13800000005", "pw4");
        // These photo bytes are plain UTF-8 text, not an image, so decoding the avatar fails; the
        // NATIVE graphics mode on this test makes that decoding real.
        createUser("13800000006", "坏图", "pw6", "不是图片".getBytes("UTF-8"));
        // Each row holds a phone, a password and the exact snackbar text expected, from an unknown
        // phone through a wrong password to accounts broken at later steps.
        String[][] cases = {{"13800000009", "pw3", "用户不存在"}, {"13800000003", "bad", "密码错误"},
                {"13800000004", "pw4", "环信账号异常"}, {"13800000005", "pw4", "登录失败"}, {"13800000006", "pw6", "请检查网络"}};
        for (String[] c : cases) {
            LoginActivity login = logIn(c[0], c[1]);
            // The lambda captures this iteration's login and c, so each wait looks only at the
            // activity just opened.
            waitFor(c[2], () -> snackbar(login.getWindow().getDecorView(), c[2]));
            assertNull(shadowOf(login).getNextStartedActivity());
            assertFalse(login.isFinishing());
        }
        // Clears any saved account, so the final check proves that the empty-password attempt
        // saved nothing.
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().commit();
        LoginActivity login = logIn("13800000003", "");
        waitFor("hint", () -> snackbar(login.getWindow().getDecorView(), "请输入手机号和密码"));
        // Lets late callbacks run before asserting that no screen started and that the existing
        // account's wrong-password snackbar never appeared after the hint.
        settle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(snackbar(login.getWindow().getDecorView(), "密码错误"));
        assertFalse(context.getSharedPreferences("user", Context.MODE_PRIVATE).contains("username"));
    }

    /**
     * Opens a fresh LoginActivity on each call, so text and snackbars from earlier attempts do not
     * carry over; the EditTexts are reached through their TextInputLayout wrappers.
     */
    private LoginActivity logIn(String phone, String password) {
        LoginActivity login = open(LoginActivity.class, intent(LoginActivity.class));
        ((TextInputLayout) login.findViewById(R.id.et_username_login)).getEditText().setText(phone);
        ((TextInputLayout) login.findViewById(R.id.et_password_login)).getEditText().setText(password);
        click(login, R.id.bt_login_login);
        return login;
    }

    /**
     * Depth-first search of the view tree for a view with the design library's snackbar_text id
     * whose text equals the argument exactly; it returns false when nothing matches, including
     * when no snackbar is showing.
     */
    static boolean snackbar(View view, String text) {
        // The id is tested first, so the cast to TextView only runs on the snackbar's text view.
        if (view.getId() == android.support.design.R.id.snackbar_text && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (snackbar(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
