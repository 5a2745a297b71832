/*
 * Walks a new user through registration and checks each refusal the flow can give. The register
 * screen takes a phone number and starts CompleteDataActivity, which creates the social user and
 * the chat account and then starts LoginActivity. Each step is followed by waiting for the next
 * started activity, which the next screen is opened with. Server state is checked through
 * users/query.json and the chat login path, so refusals must leave no user behind.
 */
package lorbetor.czzs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrevex.social.AnSocialMethod;
import com.easemob.chat.EMChatManager;

import lorbetor.czzs.activity.CompleteDataActivity;
import lorbetor.czzs.activity.LoginActivity;
import lorbetor.czzs.activity.MainActivity;
import lorbetor.czzs.activity.RegisterActivity;
import lorbetor.shejiao.R;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends AppTestCase {

    /** Phone -> complete data -> log-in screen; the new user then logs in (social and chat). */
    @Test
    public void registerThenLogIn() throws Exception {
        RegisterActivity register = open(RegisterActivity.class, intent(RegisterActivity.class));
        ((EditText) register.findViewById(R.id.et_phonenumber_register)).setText("13912345678");
        click(register, R.id.bt_submit_register);
        // The next screen is started only after the number check with the server, so it is polled
        // for.
        Intent next = waitForStart(register);
        assertEquals(CompleteDataActivity.class.getName(), next.getComponent().getClassName());

        // The started intent carries the phone number, which the screen shows as the username.
        CompleteDataActivity data = open(CompleteDataActivity.class, next);
        assertEquals("13912345678", text(data, R.id.tv_username_completedata));
        fill(data, R.id.et_ext_user_id_completedata, "小红");
        fill(data, R.id.et_password_completedata, "secret");
        click(data, R.id.cb_girl_completedata);
        click(data, R.id.bt_submit_completedata);
        next = waitForStart(data);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        JSONObject user = users("username", "13912345678").getJSONArray("users").getJSONObject(0);
        assertEquals("小红", user.getString("extUserId"));
        assertEquals("female", user.getString("gender"));
        // Downloads the avatar the server holds for the new user.
        byte[] avatar = new URL(user.getJSONObject("photo").getString("url")).openStream().readAllBytes();
        boolean isDefault = false;
        // The avatar counts as a default only if its bytes match one of these five raw images.
        for (int raw : new int[]{R.raw.bear, R.raw.deer, R.raw.fox, R.raw.rabbit, R.raw.wolf}) {
            isDefault |= Arrays.equals(avatar, context.getResources().openRawResource(raw).readAllBytes());
        }
        assertTrue("avatar is one of res/raw", isDefault);
        // The chat account may be created after the log-in screen starts, so a 200 from the chat
        // login is polled for.
        waitFor("chat account", () -> chatLogin("13912345678", "secret") == 200);

        LoginActivity login = open(LoginActivity.class, next);
        fill(login, R.id.et_username_login, "13912345678");
        fill(login, R.id.et_password_login, "secret");
        click(login, R.id.bt_login_login);
        next = waitForStart(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A log-in stores the server's user id in the "user" preferences.
        assertEquals(user.getString("id"), context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("id", ""));
    }

    /** Errors: short number, number taken, reserved prefix, id taken, invalid parameters, chat account refused. */
    @Test
    public void registerErrors() throws Exception {
        createUser("13800000001", "小明", "pw1");
        RegisterActivity register = open(RegisterActivity.class, intent(RegisterActivity.class));
        EditText phone = register.findViewById(R.id.et_phonenumber_register);
        // Ten digits, one short of an eleven-digit mobile number, gives the too-short message.
        phone.setText("1380000000");
        click(register, R.id.bt_submit_register);
        waitForSnackbar(register, "本宝宝没见过这么短的手机号！！");
        // This number belongs to the user made at the start of the test.
        phone.setText("13800000001");
        click(register, R.id.bt_submit_register);
        waitForSnackbar(register, "该手机号已经注册");
        settle();
        // Neither refusal may start the next screen.
        assertNull(shadowOf(register).getNextStartedActivity());

        // Opened directly with a username extra, which takes the place of the register screen's
        // handoff.
        CompleteDataActivity data = open(CompleteDataActivity.class,
                intent(CompleteDataActivity.class).putExtra("username", "13900000002"));
        fill(data, R.id.et_password_completedata, "pw2");
        // A reserved name is refused on the device with a snackbar.
        fill(data, R.id.et_ext_user_id_completedata, "郴职助手小号");
        click(data, R.id.bt_submit_completedata);
        waitForSnackbar(data, "官方账号，不得注册");
        // A name taken on the server is reported in a toast, not a snackbar.
        fill(data, R.id.et_ext_user_id_completedata, "小明");
        click(data, R.id.bt_submit_completedata);
        waitFor("toast", () -> "用户名已被注册".equals(ShadowToast.getTextOfLatestToast()));
        fill(data, R.id.et_ext_user_id_completedata, "小刚");
        // An empty password with a free name gives 无效的参数.
        fill(data, R.id.et_password_completedata, "");
        click(data, R.id.bt_submit_completedata);
        waitForSnackbar(data, "无效的参数");
        settle();
        assertNull(shadowOf(data).getNextStartedActivity());
        // None of the refused attempts may have created a user for this number.
        assertEquals(0, users("username", "13900000002").getJSONArray("users").length());

        // A chat account with this name is made beforehand, so the chat step of registration is
        // refused with 用户已存在！.
        EMChatManager.getInstance().createAccountOnServer("13900000003", "other");
        data = open(CompleteDataActivity.class, intent(CompleteDataActivity.class).putExtra("username", "13900000003"));
        fill(data, R.id.et_password_completedata, "pw3");
        fill(data, R.id.et_ext_user_id_completedata, "小丽");
        click(data, R.id.bt_submit_completedata);
        waitFor("chat refusal", () -> "用户已存在！".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        // Checked again after settling so that no later toast has replaced the refusal.
        assertEquals("用户已存在！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(data).getNextStartedActivity());
        // The reserved name must never have reached the server as an ext_user_id.
        assertEquals(0, users("ext_user_id", "郴职助手小号").getJSONArray("users").length());
    }

    /**
     * Polls until the activity has started another one and returns that intent; the one-element
     * array lets the lambda hand the value out.
     */
    private Intent waitForStart(Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor("next screen", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * These field ids name TextInputLayouts, so the text goes into the EditText each one wraps.
     */
    private void fill(Activity activity, int id, String value) {
        ((TextInputLayout) activity.findViewById(id)).getEditText().setText(value);
    }

    /**
     * Polls the window for the design library's snackbar text view until it shows exactly this
     * message.
     */
    private void waitForSnackbar(Activity activity, String message) throws Exception {
        waitFor("snackbar " + message, () -> {
            TextView bar = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
            return bar != null && message.equals(bar.getText().toString());
        });
    }

    /**
     * Queries users by one field and returns the whole response object.
     */
    private JSONObject users(String key, String value) throws Exception {
        return request("users/query.json", AnSocialMethod.GET, Collections.singletonMap(key, (Object) value))
                .getJSONObject("response");
    }

    /**
     * Posts a form-encoded username and password to the server's chat log-in path and returns the
     * HTTP status without reading the body.
     */
    private int chatLogin(String user, String password) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.getUrl() + "/chat/login").openConnection();
        conn.setDoOutput(true);
        conn.getOutputStream().write(("username=" + user + "&password=" + password).getBytes("UTF-8"));
        return conn.getResponseCode();
    }
}
