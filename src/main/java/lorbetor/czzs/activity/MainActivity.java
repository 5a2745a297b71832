/*
 * Hosts the app's main screen: a navigation drawer whose header shows the signed-in user, and a
 * frame that holds one of five lazily created fragments at a time. onCreate binds the views, shows
 * the course table, then logs in through ArrownockUtil. On success it refreshes the header and
 * registers a receiver for new chat messages; on failure it clears the "user" preferences, opens
 * LoginActivity, or shows a hint, depending on the response. Each incoming message posts a
 * notification and calls update on every Observer in the static list that other screens join
 * through Attach and leave through Detach. The Back key closes the drawer first, and exits the app
 * only on a second press within two seconds.
 */
package lorbetor.czzs.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import lorbetor.czzs.Fragment.CircleFragment;
import lorbetor.czzs.Fragment.CourseTableFragment;
import lorbetor.czzs.Fragment.LifeFragment;
import lorbetor.czzs.Fragment.ScoreFragment;
import lorbetor.czzs.Fragment.StoreFragment;
import lorbetor.czzs.MyApplication;
import lorbetor.czzs.util.ArrownockResponse;
import lorbetor.czzs.util.ArrownockUtil;
import lorbetor.czzs.util.ImageUtil;
import lorbetor.czzs.util.MDStatusBarCompat;
import lorbetor.czzs.util.Observer;
import lorbetor.czzs.util.ShreadData;
import lorbetor.shejiao.R;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.CacheMode;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.SimpleResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActivityBase
        implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * The five indices only select a branch in showFragment; their values carry no other meaning.
     */
    public static final int FRAGMENT_CIRCLE = 0;
    public static final int FRAGMENT_COURSE_TABLE = 1;
    public static final int FRAGMENT_LIFE = 2;
    public static final int FRAGMENT_SCORE = 3;
    public static final int FRAGMENT_STORE = 4;


    private CoordinatorLayout mCoordinatorLayout;
    private FrameLayout mFrameLayout;
    private Toolbar toolbar;
    private NavigationView navigationView;
    private DrawerLayout drawer;
    private Context mContext;
    private TextView tv_sign;
    private TextView tv_user_name;
    private ImageView iv_user_icon;
    private ImageView iv_background;

    //Fragment
    private CourseTableFragment mCourseTableFragment;
    private CircleFragment mCircleFragment;
    private LifeFragment mLifeFragment;
    private ScoreFragment mScoreFragment;
    private StoreFragment mStoreFragment;
    private Fragment mFragment;


    /**
     * Backed by the "user" preferences file. setData reads the displayed profile fields from it,
     * and logout or the two handled login errors clear it entirely.
     */
    private SharedPreferences sp;

    //Back Tip
    private long exitTime = 0;

    /**
     * One button is shared by every fragment; showFragment hands it to whichever fragment becomes
     * visible so that fragment can set its click action.
     */
    FloatingActionButton mFab;

    //Observer模式
    public static List<Observer> mObservers = new ArrayList<>();
    // Registered after a successful login, unregistered in onDestroy.
    private NewMessageBroadcastReceiver msgReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MyApplication.addActivity(this);

        // init must run first because the login callbacks use mContext and sp. findView must run
        // before initView, which configures the toolbar and drawer that findView looks up.
        init();
        findView();
        initView();
        setOclick();
        navigationView.setCheckedItem(R.id.meun_coursetable);
        // fragmentManager has to be set before showFragment, which opens its transaction on it.
        fragmentManager = getSupportFragmentManager();
        showFragment(FRAGMENT_COURSE_TABLE);
        // Login starts last, once the header views exist, because setData writes into them.
        login();

    }

    private void login()
    {
        // Shows the cached profile straight away, before the server replies; the success callback
        // calls setData again.
        setData();
        ArrownockUtil.login(new ArrownockResponse()
        {

            @Override
            public void success(JSONObject reponse)
            {
                setData();
                //注册——》1.广播接受者
                msgReceiver = new NewMessageBroadcastReceiver();
                final IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance()
                        .getNewMessageBroadcastAction());
                // Sets this receiver's priority against other receivers of the same broadcast
                // action.
                intentFilter.setPriority(3);
                registerReceiver(msgReceiver, intentFilter);


            }

            @Override
            public void failure(JSONObject reponse)
            {
                // A response without "flag" is treated as a login error and its meta block is
                // inspected. A response that carries "flag" goes to the else branch, which always
                // opens LoginActivity.
                if (reponse.isNull("flag"))
                {
                    Log.i("login", reponse.toString());
                    //没有flag,说明登录失败
                    //进入LoginActivity

                    try
                    {
                        reponse = reponse.getJSONObject("meta");
                        // Only meta code 400 is examined, and only the two error codes below act.
                        // Any other code leaves the user on this screen with no message.
                        if (reponse.getInt("code") == 400)
                        {
                            int errorcode = reponse.getInt("errorCode");
                            switch (errorcode)
                            {
                                case -101202:
                                    Toast.makeText(mContext, "用户不存在，请重新登陆", Toast.LENGTH_LONG)
                                            .show();
                                    // Both cases clear the saved profile with a synchronous
                                    // commit, so the old account is gone before LoginActivity
                                    // starts.
                                    sp.edit().clear().commit();
                                    Log.i("Start", "用户不存在，请重新登陆");
                                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    break;
                                case -101203:
                                    Toast.makeText(mContext, "密码已更改，重新登陆", Toast.LENGTH_LONG)
                                            .show();
                                    sp.edit().clear().commit();
                                    Log.i("Start", "密码已更改，即将进入登陆界面");
                                    intent = new Intent(MainActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    break;
                            }
                        }


                    } catch (JSONException e)
                    {
                        // A missing "meta", "code" or "errorCode" field lands here and shows a
                        // network hint instead of redirecting.
                        Snackbar.make(toolbar,"请检查网络",Snackbar.LENGTH_SHORT).show();
                    }

                } else
                {
                    //账号异常，进入LoginActivity
                    Toast.makeText(mContext, "账号异常（在线中），稍后请重新登陆", Toast.LENGTH_LONG)
                            .show();
                    // Unlike the error branch, this one leaves the preferences untouched. No
                    // failure branch finishes this activity, so it stays in the back stack.
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                }

            }

            @Override
            public Context getContext()
            {
                // ArrownockUtil receives the activity as its context through this callback.
                return mContext;
            }

        });
    }

    private void setOclick()
    {
        // Tapping the avatar opens UserInfoActivity. When the user returns, onResume calls setData
        // and reloads the header.
        iv_user_icon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(MainActivity.this, UserInfoActivity.class);
                startActivity(intent);
            }
        });
    }

    private void findView()
    {
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // All four header views come from the navigation view's first header, so the drawer layout
        // must declare that header.
        tv_sign = (TextView) navigationView.getHeaderView(0).findViewById(R.id.tv_sign_app_bar_main);
        iv_user_icon = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.iv_touxiang_app_bar_main);
        tv_user_name = (TextView) navigationView.getHeaderView(0).findViewById(R.id.tv_name_app_bar_main);
        iv_background = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.iv_background_navheader);
        mFrameLayout = (FrameLayout) findViewById(R.id.frmeLayout_main);
        mFab = (FloatingActionButton) findViewById(R.id.fab_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorlayout_main);
    }

    private void init()
    {
        mContext = this;
        // Every read and write of profile data in this class goes through this "user" preferences
        // file.
        sp = getSharedPreferences("user", MODE_PRIVATE);

    }

    public void initView()
    {
        // The initial title matches the course table that onCreate shows first.
        toolbar.setTitle("课程表");
        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle ties the toolbar's menu icon to the drawer; syncState sets the icon to match
        // the drawer's current open or closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
        MDStatusBarCompat.setDrawerToolbarTabLayout(this, mCoordinatorLayout);
    }

    @Override
    public void onBackPressed()
    {
        // With the drawer open, Back only closes it; the activity is left only when the drawer is
        // already closed.
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        } else
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each of the five content entries sets the toolbar title and swaps the visible fragment;
        // the other two entries leave the fragment alone.
        if (id == R.id.meun_circle)
        {
            toolbar.setTitle("校友圈");
            showFragment(FRAGMENT_CIRCLE);
        } else if (id == R.id.meun_coursetable)
        {
            toolbar.setTitle("课程表");
            showFragment(FRAGMENT_COURSE_TABLE);
        } else if (id == R.id.meun_life)
        {
            toolbar.setTitle("生活");
            showFragment(FRAGMENT_LIFE);
        } else if (id == R.id.meun_score)
        {
            toolbar.setTitle("成绩查询");
            showFragment(FRAGMENT_SCORE);
        } else if (id == R.id.meun_store)
        {
            toolbar.setTitle("好货铺子");
            showFragment(FRAGMENT_STORE);
        } else if (id == R.id.nav_other)
        {
            Intent intent = new Intent(mContext, OtherActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_quit)
        {
            quitLogin();
        }

        // The drawer closes after any entry, including quit, even though quit has already finished
        // the activity. Returning true lets NavigationView show the item as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void quitLogin()
    {
        //清除用户数据
        SharedPreferences.Editor editor = sp.edit();
        // clear followed by commit writes the emptied file synchronously before LoginActivity
        // starts.
        editor.clear();

        editor.commit();
        new ShreadData(mContext).alterVersion(ShreadData.QUIT);
        //跳转
        Intent intent = new Intent(mContext, LoginActivity.class);
        startActivity(intent);
        // finish removes the main screen, so Back from the login screen does not return to it.
        finish();
    }

    //*************************显示Fragment******************************************
    public FragmentManager fragmentManager;

    public void showFragment(int index)
    {
        // A single transaction hides whatever is showing and then shows or adds the target.
        // Example: the first switch from the course table to the store hides the course table
        // fragment, adds a new StoreFragment to frmeLayout_main, and commits both steps together.
        // An index outside the five constants hides every fragment and shows none.
        FragmentTransaction ft = fragmentManager.beginTransaction();

        hideFragment(ft);

        switch (index)
        {
            case FRAGMENT_COURSE_TABLE:
                // A fragment is created and added only the first time it is selected. Later
                // selections show the same instance, so its state survives switching.
                if (mCourseTableFragment == null)
                {
                    mCourseTableFragment = new CourseTableFragment();
                    ft.add(R.id.frmeLayout_main, mCourseTableFragment);
                    // The FAB is rebound on every switch, whether the fragment is new or reused,
                    // so its click always follows the visible fragment.
                    mCourseTableFragment.setFabOnClick(mFab);
                } else
                {
                    ft.show(mCourseTableFragment);
                    mCourseTableFragment.setFabOnClick(mFab);
                }
                break;
            case FRAGMENT_CIRCLE:
                if (mCircleFragment == null)
                {
                    mCircleFragment = new CircleFragment();
                    ft.add(R.id.frmeLayout_main, mCircleFragment);
                    mCircleFragment.setFabOnClick(mFab);
                } else
                {
                    ft.show(mCircleFragment);
                    mCircleFragment.setFabOnClick(mFab);
                }
                break;
            case FRAGMENT_LIFE:
                if (mLifeFragment == null)
                {
                    mLifeFragment = new LifeFragment();
                    ft.add(R.id.frmeLayout_main, mLifeFragment);
                    mLifeFragment.setFabOnClick(mFab);
                } else
                {
                    ft.show(mLifeFragment);
                    mLifeFragment.setFabOnClick(mFab);
                }
                break;
            case FRAGMENT_SCORE:
                if (mScoreFragment == null)
                {
                    mScoreFragment = new ScoreFragment();
                    ft.add(R.id.frmeLayout_main, mScoreFragment);
                    mScoreFragment.setFabOnClick(mFab);
                } else
                {
                    ft.show(mScoreFragment);
                    mScoreFragment.setFabOnClick(mFab);
                }
                break;
            case FRAGMENT_STORE:
                if (mStoreFragment == null)
                {
                    mStoreFragment = new StoreFragment();
                    ft.add(R.id.frmeLayout_main, mStoreFragment);
                    mStoreFragment.setFabOnClick(mFab);
                } else
                {
                    ft.show(mStoreFragment);
                    mStoreFragment.setFabOnClick(mFab);
                }
                break;


        }


        ft.commit();
    }

    public void hideFragment(FragmentTransaction ft)
    {
        // Hides every fragment created so far, including the one about to be shown; the later show
        // call in the same transaction makes that one visible again.
        if (mCircleFragment != null)
        {
            ft.hide(mCircleFragment);
        }

        if (mCourseTableFragment != null)
        {
            ft.hide(mCourseTableFragment);
        }
        if (mLifeFragment != null)
        {
            ft.hide(mLifeFragment);
        }
        if (mScoreFragment != null)
        {
            ft.hide(mScoreFragment);
        }
        if (mStoreFragment != null)
        {
            ft.hide(mStoreFragment);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // With the drawer open, any key closes it and then falls through to the default handling
        // at the end.
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
        {
            // Two Back presses less than 2000 ms apart exit the app. Example: a press at 10000 ms
            // with exitTime 0 gives 10000 > 2000, so the hint shows and exitTime becomes 10000. A
            // press at 11500 ms then gives 1500, so MyApplication.exit runs. A gap of exactly 2000
            // ms also exits.
            if ((System.currentTimeMillis() - exitTime) > 2000)
            {
                Snackbar.make(navigationView, "再按一次返回退出应用", Snackbar.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else
            {
                MyApplication.exit();
            }
            // Returning true consumes the Back key, so neither the default handling nor
            // onBackPressed runs for it.
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    private void setData()
    {
        // Missing preferences show as empty text rather than causing an error.
        tv_user_name.setText(sp.getString("extUserId", ""));
        tv_sign.setText(sp.getString("sign", ""));

        //加载头像图片
        String iconpath = getFilesDir().getPath() + "/" + "icon.png";
        // The avatar is read from icon.png in the app's files directory; if no bitmap comes back,
        // the current image is kept.
        Bitmap bitmap = ImageUtil.getBitmapInMemory(iconpath);
        if (bitmap != null)
        {
            iv_user_icon.setImageBitmap(bitmap);
        }
        // The background is fetched only when a URL is stored. The request joins the shared
        // application queue with the what value 1, and a failed load leaves the current background
        // in place.
        if (!sp.getString("background", "").equals(""))
        {
            String background = sp.getString("background", "");
            Request<Bitmap> request = NoHttp.createImageRequest(background, RequestMethod.GET);
            // This NoHttp cache mode makes the request go to the network instead of being served
            // from the cache.
            request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
            MyApplication.getRequestQueue().add(1, request, new SimpleResponseListener<Bitmap>()
            {
                @Override
                public void onSucceed(int what, Response<Bitmap> response)
                {
                    iv_background.setImageBitmap(response.get());
                }

                @Override
                public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis)
                {

                }
            });
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloads the header from preferences each time the activity returns to the front.
        setData();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The receiver is registered only after a successful login, and unregistering a receiver
        // that was never registered throws, hence the check.
        if (msgReceiver != null)
        {
            unregisterReceiver(msgReceiver);
        }
    }


    /**
     * Runs for each new-message broadcast while registered, and uses the outer activity's
     * notification service.
     */
    private class NewMessageBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i("main", "收到新消息");
            //创建Notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.mipmap.icon_message);
            builder.setContentTitle("郴职助手");
            builder.setContentText("您有新的未读消息");
            builder.setAutoCancel(true);
            builder.setTicker("您有新的未读消息");
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            Intent messageIntent = new Intent(context, MessageActivity.class);
            // FLAG_UPDATE_CURRENT reuses any matching pending intent and replaces its extras with
            // this intent's.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 means each new message replaces the previous notification instead of
            // adding another one.
            manager.notify(1, builder.build());

            //振动
            EMChatOptions options = EMChatManager.getInstance().getChatOptions();
            // These chat options are set again on every message received.
            options.setNotifyBySoundAndVibrate(true);
            options.setUseSpeaker(true);
            options.setNoticedByVibrate(true);
            options.setShowNotificationInBackgroud(true);

            //调用观察者
            for (Observer o : mObservers)
            {
                o.update();
            }


        }
    }

    //******************观察者模式
    public static void Attach(Observer o)
    {
        // The list is static, so it is shared across MainActivity instances. An observer added
        // twice is notified twice, and one Detach call removes only the first matching entry.
        mObservers.add(o);
    }

    public static void Detach(Observer o)
    {
        mObservers.remove(o);
    }
}
