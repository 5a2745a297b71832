/*
 * Log-in screen flow: onCreate inflates the layout, registers the screen with MyApplication, looks
 * up the views and wires two clicks. The log-in click checks both fields, saves them and then
 * calls login(). login() passes a callback to ArrownockUtil that either opens the main screen or
 * turns the failure body into a Snackbar message. The register text opens RegisterActivity on top
 * of this screen without closing it.
 */
package lorbetor.czzs.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import lorbetor.czzs.MyApplication;
import lorbetor.czzs.util.ArrownockResponse;
import lorbetor.czzs.util.ArrownockUtil;
import lorbetor.czzs.util.MDStatusBarCompat;
import lorbetor.shejiao.R;

import org.json.JSONObject;

/**
 * Log-in screen. The phone number and password are stored in the "user" preferences, where
 * ArrownockUtil.login reads them, and a successful login opens the main screen.
 */
public class LoginActivity extends ActivityBase {
    /**
     * This activity itself: the source of both Intents, and the context handed to ArrownockUtil
     * through getContext().
     */
    Activity mContext;
    TextInputLayout et_username;
    TextInputLayout et_password;
    Button bt_login;
    TextView tv_register;
    /**
     * The "user" preferences, opened in onCreate before any click can write to them.
     */
    SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        // Adding the screen lets MyApplication.exit() finish it along with the others.
        MyApplication.addActivity(LoginActivity.this);
        MDStatusBarCompat.setStatusBar(this);
        mContext = LoginActivity.this;
        sp = getSharedPreferences("user", MODE_PRIVATE);
        // findView must run after setContentView, or the lookups find nothing. initView must run
        // after findView, since it sets listeners on the views found there.
        findView();
        initView();
    }

    private void findView() {
        et_username = (TextInputLayout) findViewById(R.id.et_username_login);
        et_password = (TextInputLayout) findViewById(R.id.et_password_login);
        bt_login = (Button) findViewById(R.id.bt_login_login);
        tv_register = (TextView) findViewById(R.id.tv_register_login);
    }

    private void initView() {
        bt_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = et_username.getEditText().getText().toString();
                String password = et_password.getEditText().getText().toString();
                // Only empty text is refused, so a value made of spaces passes and is saved. On
                // refusal nothing is written and no login starts.
                if (username.equals("") || password.equals("")) {
                    Snackbar.make(bt_login, "请输入手机号和密码", Snackbar.LENGTH_SHORT).show();
                    return;
                }
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("username", username);
                editor.putString("password", password);
                // commit returns only after the write, so login() on the next line starts with the
                // new values already stored.
                editor.commit();
                login();
            }
        });
        tv_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, RegisterActivity.class);
                startActivity(intent);
            }
        });
    }

    private void login() {
        ArrownockUtil.login(new ArrownockResponse() {
            @Override
            public void success(JSONObject jsonObject) {
                Intent intent = new Intent(mContext, MainActivity.class);
                startActivity(intent);
                // Finishing removes the log-in screen, so Back from the main screen does not come
                // here.
                finish();
            }

            @Override
            public void failure(JSONObject jsonObject) {
                Log.i("Login", jsonObject.toString());
                String message;
                // Checks run in this order: a "flag" key wins, then meta.errorCode. A body with
                // neither, like the failure AnSocialTest gets when nothing answers, gets the
                // network message.
                if (jsonObject.has("flag")) {
                    //聊天账号异常
                    message = jsonObject.optString("flag");
                } else if (jsonObject.has("meta")) {
                    // optInt gives 0 when meta has no errorCode, and 0 falls to the general
                    // failure message.
                    int errorcode = jsonObject.optJSONObject("meta").optInt("errorCode");
                    if (errorcode == -101202) {
                        message = "用户不存在";
                    } else if (errorcode == -101203) {
                        message = "密码错误";
                    } else {
                        message = "登录失败";
                    }
                } else {
                    message = "请检查网络";
                }
                Snackbar.make(bt_login, message, Snackbar.LENGTH_LONG).show();
            }

            @Override
            public Context getContext() {
                return mContext;
            }
        });
    }
}
