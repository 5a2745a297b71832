/*
 * Completes sign-up for a phone number passed in from the previous screen: the user picks an
 * account id, a password and a gender. Submitting first rejects ids with a reserved prefix. It
 * then asks the social service whether the id is taken, and only if no user has it does it create
 * the account. A new account gets a random default avatar and a default sign. After the social
 * service returns meta code 200, a chat account with the same username and password is created on
 * a background thread. Only then does the user see success and go to the login screen.
 */
package lorbetor.czzs.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import lorbetor.czzs.MyApplication;
import lorbetor.czzs.util.ArrownockUtil;
import lorbetor.czzs.util.MDStatusBarCompat;
import lorbetor.shejiao.R;

import com.dorrevex.exception.ArrownockException;
import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class CompleteDataActivity extends ActivityBase {
    String TAG = "CompleteData";
    TextView tv_username;
    Button bt_submin;
    TextInputLayout et_ext_user_id, et_password;
    CheckBox cb_Boy, cb_Girl;
    /**
     * Taken from the "username" extra; it is shown on screen and used as the username for both the
     * social and the chat account.
     */
    String mPhone_number;
    Activity mContext;
    /**
     * The five raw images a new account's avatar is picked from at random.
     */
    int[] mDefault_icon = new int[]{R.raw.bear, R.raw.deer, R.raw.fox, R.raw.rabbit, R.raw.wolf};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.complete_data_layout);
        MyApplication.addActivity(this);
        MDStatusBarCompat.setStatusBar(this);
        mContext = this;
        findView();
        initView();


    }

    private void initView() {
        Intent intent = getIntent();
        mPhone_number = intent.getStringExtra("username");
        tv_username.setText(mPhone_number);
        // Male is checked by default.
        cb_Boy.setChecked(true);
        // Each box clears the other when clicked, so at most one stays checked; clicking the
        // checked box unchecks it and leaves neither checked.
        cb_Boy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cb_Girl.isChecked()) {
                    cb_Girl.setChecked(false);
                }
            }
        });
        cb_Girl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cb_Boy.isChecked()) {
                    cb_Boy.setChecked(false);
                }
            }
        });
        bt_submin.setOnClickListener(new SubminOnclick());

    }

    /**
     * Submit handler: blocks any id beginning with the reserved prefix and passes every other id
     * to the duplicate check.
     */
    class SubminOnclick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String ext_user_id = et_ext_user_id.getEditText().getText().toString();
            if (ext_user_id.startsWith("郴职助手")) {
                Snackbar.make(bt_submin, "官方账号，不得注册", Snackbar.LENGTH_LONG).show();
            } else {
                extUserIsNull(ext_user_id);
            }
        }
    }

    /**
     * Builds the users/create.json request from the form and sends it; the chat account is created
     * only when the server replies with meta code 200.
     */
    private void register() {
        try {
            String ext_user_id = et_ext_user_id.getEditText().getText().toString();
            final String username = mPhone_number;
            final String password = et_password.getEditText().getText().toString();
            String sex;
            // Any state other than male checked, including neither box checked, registers as
            // "female".
            if (cb_Boy.isChecked()) {
                sex = "male";
            } else {
                sex = "female";
            }
            // nextInt(5) yields 0 to 4, exactly the array's indexes, so a draw of 2 picks
            // R.raw.fox.
            int raw_photo = mDefault_icon[new Random().nextInt(5)];
            InputStream is = getResources().openRawResource(raw_photo);
            // The uploaded avatar file is named after the username with "default_icon" appended.
            com.dorrevex.social.AnSocialFile photo = new com.dorrevex.social.AnSocialFile(username + "default_icon", is);
            JSONObject properties = new JSONObject("{\"sign\": \"欢迎来到郴职助手！\"}");
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("username", username);
            map.put("password", password);
            // The form has one password field, so the same value is sent as the confirmation.
            map.put("password_confimation", password);
            map.put("ext_user_id", ext_user_id);
            map.put("gender", sex);
            map.put("photo", photo);
            map.put("properties", properties);
            ArrownockUtil.getAnSocial(mContext).sendRequest("users/create.json", com.dorrevex.social.AnSocialMethod.POST, map, new com.dorrevex.social.IAnSocialCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        Log.i(TAG, "成功：" + response.toString());
                        // Any code other than 200 in onSuccess ends the flow silently, without a
                        // message.
                        int code = response.getJSONObject("meta").getInt("code");
                        if (code == 200) {
                            // The chat account is created on a new thread, and each result is
                            // posted back with runOnUiThread before any UI is touched.
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    try {
                                        EMChatManager.getInstance().createAccountOnServer(username, password);
                                        // Success is told, and the log-in screen opened, only
                                        // once the chat account exists too.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(mContext, "注册成功，请登录", Toast.LENGTH_LONG).show();
                                                Intent intent = new Intent(CompleteDataActivity.this, LoginActivity.class);
                                                CompleteDataActivity.this.startActivity(intent);
                                            }
                                        });
                                    } catch (final EaseMobException e) {
                                        // Toasts must be shown on the UI thread
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Three known chat error codes get their own
                                                // messages; any other code shows the exception's
                                                // message.
                                                int errorCode = e.getErrorCode();
                                                if (errorCode == -1001) {
                                                    Toast.makeText(getApplicationContext(), "网络异常，请检查网络！", Toast.LENGTH_SHORT).show();
                                                } else if (errorCode == -1015) {
                                                    Toast.makeText(getApplicationContext(), "用户已存在！", Toast.LENGTH_SHORT).show();
                                                } else if (errorCode == -1021) {
                                                    Toast.makeText(getApplicationContext(), "注册失败，无权限！", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(getApplicationContext(), "注册失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                }
                            }.start();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(JSONObject response) {
                    Log.i(TAG, "失败：" + response.toString());
                    try {
                        // On failure only errorCode -1101100 produces a message; other errors are
                        // just logged.
                        int code = response.getJSONObject("meta").getInt("errorCode");
                        if (code == -1101100) {
                            Snackbar.make(bt_submin, "无效的参数", Snackbar.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ArrownockException e) {
            // An ArrownockException from building or sending the request is reported as a network
            // problem.
            Log.i(TAG, "请检查网络");
            Snackbar.make(bt_submin, "请检查网络", Snackbar.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Looks up users with the given ext_user_id and calls register only when the reply's
     * meta.total is 0; a non-zero total shows a taken-name toast instead.
     */
    private void extUserIsNull(final String ext_user_id) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ext_user_id", ext_user_id);
        try {
            ArrownockUtil.getAnSocial(mContext).sendRequest("users/query.json", com.dorrevex.social.AnSocialMethod.GET, params, new com.dorrevex.social.IAnSocialCallback() {
                @Override
                public void onFailure(final JSONObject response) {
                    Log.i("Completedata", "未知错误：" + response.toString());
                    // A failed lookup always shows the network message, whatever the response
                    // holds.
                    Snackbar.make(bt_submin, "请检查网络", Snackbar.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(final JSONObject response) {
                    Log.i("Completedata", response.toString());
                    try {
                        int total = response.getJSONObject("meta").getInt("total");
                        if (total == 0) {
                            register();
                        } else {
                            Toast.makeText(mContext, "用户名已被注册", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            });
        } catch (ArrownockException e) {
            e.printStackTrace();
            Snackbar.make(bt_submin, "请检查网络", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Binds the form views to complete_data_layout ids; it runs before initView, which uses them.
     */
    private void findView() {
        tv_username = (TextView) findViewById(R.id.tv_username_completedata);
        et_ext_user_id = (TextInputLayout) findViewById(R.id.et_ext_user_id_completedata);
        et_password = (TextInputLayout) findViewById(R.id.et_password_completedata);
        cb_Boy = (CheckBox) findViewById(R.id.cb_boy_completedata);
        cb_Girl = (CheckBox) findViewById(R.id.cb_girl_completedata);
        bt_submin = (Button) findViewById(R.id.bt_submit_completedata);


    }
}
