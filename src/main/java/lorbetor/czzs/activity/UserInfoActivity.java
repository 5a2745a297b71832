/*
 * Shows the signed-in user's profile from the "user" preferences, lists that user's posts page by
 * page from a search request, and lets the user change avatar, background, sign and gender.
 * onCreate binds the views, wires the listeners and the list, and fills the header from
 * preferences. It then asks for the first page of posts at once and for the follower and followed
 * counts after 500 ms. Paging state lives in mCirclepage, nowCirclepage and isLoading, which
 * getData, downloadData, the scroll listener and pull to refresh all read and write. Picture
 * changes run through onActivityResult by request code, and each successful profile update calls
 * ArrownockUtil.login and then setData to redraw the header.
 */
package lorbetor.czzs.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import lorbetor.czzs.Beam.CircleItem;
import lorbetor.czzs.MyApplication;
import lorbetor.czzs.adapter.CircleAdapter;
import lorbetor.czzs.util.ArrownockResponse;
import lorbetor.czzs.util.ArrownockUtil;
import lorbetor.czzs.util.DataUtil;
import lorbetor.czzs.util.ImageUtil;
import lorbetor.shejiao.R;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.social.AnSocialFile;
import com.dorrevex.social.AnSocialMethod;
import com.dorrevex.social.IAnSocialCallback;
import com.easemob.chat.EMChatManager;
import com.jauker.widget.BadgeView;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.CacheMode;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.SimpleResponseListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class UserInfoActivity extends ActivityBase {
    private ImageView iv_touxiang;
    private TextView tv_name;
    private TextView tv_sign;
    private ImageView iv_sex;
    private ImageView iv_message;
    private ImageView iv_background;
    private TextView tv_updata;
    private TextView tv_follow_count;
    private TextView tv_followers_count;

    private CollapsingToolbarLayout mCollapsingToolbar;
    /**
     * Bound to the same view id as iv_background in findView, so both fields refer to one
     * ImageView.
     */
    private ImageView mImageView;
    private Toolbar mToolbar;
    private AppBarLayout mAppBarLayout;
    private CoordinatorLayout mCoordinatorLayout;
    SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    CircleAdapter mAdapter;
    /**
     * Posts shown by the list. Downloads append to it, pull to refresh clears it, and item clicks
     * index into it by adapter position.
     */
    private List<CircleItem> mData = new ArrayList<>();
    LinearLayoutManager mLayoutManager;
    /**
     * Stays zero until an answer with a positive total sets it. getData treats zero as "no page
     * count known yet" and sends nowCirclepage without advancing it.
     */
    private int mCirclepage;//圈子帖子总页数
    private int mCircleTotal;//圈子帖子总条数
    BadgeView badgeView;

    private Activity mContext;
    /**
     * Crop output target for the avatar. Both the avatar choice and the background choice
     * overwrite it, and only the crop result (request 2) reads it.
     */
    private Uri imageUri;
    /**
     * The "user" preferences: the source of the id, name, sign, gender, photo url and background
     * url used throughout.
     */
    private SharedPreferences sp;
    /**
     * Main-thread handler behind the delayed counts fetch, the delayed refresh and the delayed
     * next-page load.
     */
    private Handler handler = new Handler();
    /**
     * The 1-based page last asked for. getData pre-increments it before each later page, so it
     * ends equal to mCirclepage.
     */
    private int nowCirclepage = 1;//当前页数
    /**
     * True while a page request is pending or scheduled; the scroll listener starts a new load
     * only while it is false.
     */
    boolean isLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_LAYOUT_NO_LIMITS lets the window layout extend beyond the screen bounds.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.user_info_layout);
        mContext = this;
        sp = getSharedPreferences("user", MODE_PRIVATE);
        // Order matters: findView fills the view fields the later steps use, and initView creates
        // badgeView before setData calls setBadgeView.
        findView();
        initView();
        setData();
        // The follower and followed counts wait half a second, while the first page of posts is
        // asked for straight after.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initData();
            }
        }, 500);
        // mCirclepage is still zero here, so this sends page 1.
        getData();
    }

    /**
     * Both counts are array lengths from two requests for the stored user id: response.followers
     * and response.friends. A failed request or an unparsable answer leaves the text view as it
     * was.
     */
    private void initData() {
        try {
            ArrownockUtil.getFollowers(sp.getString("id", ""), new ArrownockResponse() {
                @Override
                public void success(JSONObject jsonObject) {
                    Log.i("OtherUser", "跟随者；" + jsonObject.toString());
                    try {
                        JSONArray followers = jsonObject.getJSONObject("response").
                                getJSONArray("followers");
                        // The count is the number of entries in the returned array, not a separate
                        // total field.
                        tv_followers_count.setText("" + followers.length());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(JSONObject jsonObject) {

                }

                @Override
                public Context getContext() {
                    return mContext;
                }
            });
            ArrownockUtil.getFriendList(sp.getString("id", ""), new ArrownockResponse() {
                @Override
                public void success(JSONObject jsonObject) {
                    Log.i("OtherUser", "关注列表；" + jsonObject.toString());
                    try {
                        JSONArray friendsArray = jsonObject.getJSONObject("response").
                                getJSONArray("friends");
                        // Errors from parsing this answer are swallowed without logging, unlike
                        // the followers answer above.
                        tv_follow_count.setText("" + friendsArray.length());
                    } catch (Exception e) {
                    }
                }

                @Override
                public void failure(JSONObject jsonObject) {

                }

                @Override
                public Context getContext() {
                    return mContext;
                }
            });

        } catch (ArrownockException e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        // Attached to the message icon; setBadgeView later sets its count and visibility.
        badgeView = new BadgeView(mContext);
        badgeView.setTargetView(iv_message);
        //设置工具栏
        setSupportActionBar(mToolbar);
        // The up arrow and the navigation click both simply close this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mCollapsingToolbar.setTitle("个人资料 ");
        //通过CollapsingToolbarLayout修改字体颜色
        mCollapsingToolbar.setExpandedTitleColor(Color.argb(0, 0, 0, 0));//设置还没收缩时状态下字体颜色
        mCollapsingToolbar.setCollapsedTitleTextColor(Color.WHITE);//设置收缩后Toolbar上字体的颜色

        iv_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, MessageActivity.class);
                startActivity(intent);
            }
        });

        // Both count views open FriendListActivity and differ only in the nowpage extra they pass.
        tv_followers_count.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, FriendListActivity.class);
                intent.putExtra("nowpage", "粉丝");
                startActivity(intent);
            }
        });
        tv_follow_count.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, FriendListActivity.class);
                intent.putExtra("nowpage", "我的关注");
                startActivity(intent);
            }
        });
        iv_background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        UserInfoActivity.this);
                // With a single entry, any choice starts a gallery pick with request code 3.
                builder.setItems(new String[]{"更换背景"}, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An existing temp file is deleted and recreated empty, and imageUri is
                        // pointed at it. Case 3 of onActivityResult still reads the picked file
                        // from the result Intent, not from imageUri.
                        final File file = new File(Environment
                                .getExternalStorageDirectory()
                                + "/interim_background.jpg");
                        if (file.exists()) {
                            file.delete();
                            try {
                                file.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        imageUri = Uri.fromFile(file);
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(intent, 3);
                    }
                });
                builder.show();
            }
        });

        iv_touxiang.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        UserInfoActivity.this);
                builder.setItems(new String[]{"查看头像", "更换头像"},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Entry 0 opens the current avatar from the stored photourl. Any
                                // other entry prepares interim_icon.jpg as the crop target and
                                // picks an image with request code 1.
                                if (which == 0) {
                                    Intent intent = new Intent(UserInfoActivity.this, ImgActyvity.class);
                                    intent.putExtra("imgpath", sp.getString("photourl", ""));
                                    startActivity(intent);
                                } else {
                                    final File file = new File(Environment
                                            .getExternalStorageDirectory()
                                            + "/interim_icon.jpg");
                                    if (file.exists()) {
                                        file.delete();
                                        try {
                                            file.createNewFile();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Case 2 of onActivityResult compresses from this path after
                                    // the crop, so it must be set before the pick starts.
                                    imageUri = Uri.fromFile(file);
                                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                    intent.setType("image/*");
                                    startActivityForResult(intent, 1);
                                }

                            }
                        });
                builder.show();
            }
        });
        // Only the primary colour is given, so the spinner uses that one colour.
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.colorPrimary);

        //在acivity一出来就显示SwipeRefreshLayout的Progress
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posted to the view's queue so it runs after the view is attached. It stays on
                // until downloadData parses a total or gets a failure answer.
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After two seconds the list is rebuilt from scratch: mData cleared, a fresh
                // adapter, and paging reset. The reset sets mCirclepage to 0 and nowCirclepage to
                // 1 so getData sends page 1 again.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mData.clear();
                        mAdapter = new CircleAdapter(mContext, mData, "UserInfoActivity");
                        // setAdapterClick binds to the adapter instance, so each new adapter needs
                        // its listener set again.
                        setAdapterClick();
                        mRecyclerView.setAdapter(mAdapter);
                        mCirclepage = 0;
                        nowCirclepage = 1;
                        getData();
                    }
                }, 2000);
            }
        });

        //初始化LayoutManager
        mLayoutManager = new LinearLayoutManager(mContext);
        //设置布局管理器
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Built over mData; the same construction is repeated on each pull refresh.
        mAdapter = new CircleAdapter(mContext, mData, "UserInfoActivity");
        //设置Adapter
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.d("test", "StateChanged = " + newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                Log.d("test", "onScrolled");
                // The end of the list is reached when the last visible position plus one equals
                // the item count. With 10 items, position 9 plus 1 matches the count 10.
                int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
                if (lastVisibleItemPosition + 1 == mAdapter.getItemCount()) {
                    boolean isRefreshing = mSwipeRefreshLayout.isRefreshing();
                    // While a pull refresh is running, no page is requested.
                    if (isRefreshing) {
                        mAdapter.notifyItemRemoved(mAdapter.getItemCount());
                        return;
                    }
                    if (!isLoading) {
                        // Set at once so further scroll events in the next second schedule nothing
                        // more.
                        isLoading = true;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared before getData, which holds it again until the answer
                                // of the page it sends arrives.
                                isLoading = false;
                                getData();
                                Log.d("test", "load more completed");
                            }
                        }, 1000);
                    }
                }
            }
        });
        //设置Item点击事件
        setAdapterClick();
    }

    public void setAdapterClick() {
        mAdapter.setOnItemClickListener(new CircleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Reads mData at click time by adapter position. The item goes to
                // CircleDetailActivity as a Serializable extra, together with this activity's
                // name.
                CircleItem item = mData.get(position);
                Log.i("Circle", item.userid + " " + sp.getString("id", ""));
                Intent intent = new Intent(mContext, CircleDetailActivity.class);
                intent.putExtra("activity_name", "UserInfoActivity");
                Bundle bundle = new Bundle();
                bundle.putSerializable("circle", item);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    private void getData() {
        Map<String, Object> params = new HashMap<>();
        // The first-page branch sends nowCirclepage unchanged; later calls advance it first and
        // stop once it reaches mCirclepage. With 23 posts mCirclepage becomes 3, so pages 2 and 3
        // are asked for. Then 3 < 3 fails and nothing more is sent.
        if (mCirclepage == 0) {
            params.put("user_id", sp.getString("id", ""));
            params.put("sort", "-created_at");
            // Every request carries the same fixed wall_id and a page size of 10, which the page
            // count in downloadData also assumes.
            params.put("wall_id", "5796b4298a797b836843d224");
            params.put("like_user_id", sp.getString("id", ""));
            params.put("page", nowCirclepage);
            params.put("limit", 10);
            downloadData(params);
        } else {
            // When the last page is already loaded, no request goes out and isLoading stays as the
            // caller left it.
            if (nowCirclepage < mCirclepage) {
                params.put("user_id", sp.getString("id", ""));
                params.put("sort", "-created_at");
                params.put("wall_id", "5796b4298a797b836843d224");
                params.put("like_user_id", sp.getString("id", ""));
                params.put("page", ++nowCirclepage);
                params.put("limit", 10);
                downloadData(params);
            }
        }
    }

    /**
     * Appends the parsed posts and recomputes paging from meta.total. The spinner is cleared when
     * meta.total parses, and on a failure response, which also tells the user.
     */
    private void downloadData(Map<String, Object> params) {
        try {
            ArrownockUtil.getAnSocial(mContext).sendRequest("posts/search.json",
                    AnSocialMethod.GET, params, new IAnSocialCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // Cleared before parsing, so a parse failure does not block later
                            // loads.
                            isLoading = false;
                            //计算总页数
                            try {
                                // The list returned by DataUtil.addParseCircles becomes mData, and
                                // the adapter is notified once the total is read.
                                mData = DataUtil.addParseCircles(mData, response);
                                int total = response.getJSONObject("meta")
                                        .getInt("total");
                                mAdapter.setCircleTotal(total);
                                mAdapter.notifyDataSetChanged();
                                // The page count is total divided by 10, rounded up. A total of 23
                                // gives 2, and the remainder 3 adds one page for 3; a total of 20
                                // stays at 2.
                                mCirclepage = total / 10;
                                mCircleTotal = total;

                                mSwipeRefreshLayout.setRefreshing(false);
                                // A total of 0 leaves mCirclepage at 0, so the next getData takes
                                // the first-page branch again.
                                if (total % 10 >= 1) {
                                    mCirclepage = mCirclepage + 1;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(JSONObject response) {
                            // Cleared on failure too, so the next scroll to the end can try again.
                            isLoading = false;
                            mSwipeRefreshLayout.setRefreshing(false);
                            Toast.makeText(mContext, "加载失败", Toast.LENGTH_SHORT).show();
                            Log.i("UserInfo", "失败：" + response.toString());
                        }
                    });
            // Held until the answer arrives, so a scroll meanwhile asks for no other page.
            isLoading = true;
        } catch (ArrownockException e1) {
            // When sendRequest throws, isLoading is left as it was, the spinner keeps running and
            // no message is shown.
            Log.i("UserInfo", "请检查网络");
        }
    }

    private void setData() {
        // Everything shown is read from the preferences and from icon.png in the app's internal
        // files directory. Because setData rereads them, it is called again after each successful
        // update and login.
        String name = sp.getString("extUserId", "");
        String sign = sp.getString("sign", "");
        String iconPath = getFilesDir().getPath() + "/icon.png";
        Bitmap bitmap = ImageUtil.getBitmapInMemory(iconPath);
        iv_touxiang.setImageBitmap(bitmap);
        tv_name.setText(name);
        tv_sign.setText(sign);
        // Any gender other than "male", including an empty one, shows icon_sex_woman.
        if (sp.getString("gender", "").equals("male")) {
            iv_sex.setImageResource(R.mipmap.icon_sex_man);
        } else {
            iv_sex.setImageResource(R.mipmap.icon_sex_woman);
        }
        // The background is fetched only when a url is stored. NONE_CACHE_REQUEST_NETWORK skips
        // the NoHttp cache and goes to the network, and a failed fetch leaves the current image
        // unchanged.
        if (!sp.getString("background", "").equals("")) {
            String background = sp.getString("background", "");
            Request<Bitmap> request = NoHttp.createImageRequest(background, RequestMethod.GET);
            request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
            MyApplication.getRequestQueue().add(1, request, new SimpleResponseListener<Bitmap>() {

                @Override
                public void onSucceed(int what, Response<Bitmap> response) {
                    iv_background.setImageBitmap(response.get());
                }

                @Override
                public void onFailed(int what, String url, Object tag, Exception
                        exception, int responseCode, long networkMillis) {
                }
            });
        }
        // Needs badgeView, which initView creates before this first runs.
        setBadgeView();
    }

    private void findView() {
        iv_touxiang = (ImageView) findViewById(R.id.iv_touxiang_userinfolayout);
        tv_name = (TextView) findViewById(R.id.tv_name_userinfolayout);
        tv_sign = (TextView) findViewById(R.id.tv_sign_userinfolayout);
        iv_sex = (ImageView) findViewById(R.id.iv_sex_userinfolayout);
        iv_message = (ImageView) findViewById(R.id.iv_message_userinfolayout);
        iv_background = (ImageView) findViewById(R.id.iv_background_userinfolayout);
        tv_follow_count = (TextView) findViewById(R.id.tv_follow_count_userinfolayout);
        tv_followers_count = (TextView) findViewById(R.id.tv_followers_count_userinfolayout);
        mCollapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_userinfolayout);
        mImageView = (ImageView) findViewById(R.id.iv_background_userinfolayout);
        mToolbar = (Toolbar) findViewById(R.id.toolbar_userinfolayout);
        mAppBarLayout = (AppBarLayout) findViewById(R.id.appbarlayout_userinfolayout);
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorlayout_userinfolayout);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_userinfolayout);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview_userinfolayout);
    }

    /**
     * Request codes: 1 is the avatar pick, which then starts a crop; 2 is the crop result, which
     * is compressed and uploaded only when the crop ended with RESULT_OK; 3 is the background
     * pick. Only cases 1 and 3 check for a null data Intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (data != null) {
                    // The gallery result is turned into a file path, and the crop action is handed
                    // that file as an image Uri.
                    String imageFilePath = ImageUtil.getFilePathFromGallery(this, data);
                    File file = new File(imageFilePath);
                    Uri uri = Uri.fromFile(file);
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(uri, "image/*");
                    // The crop asks for a 1:1 square scaled to 800 by 800. It is written to
                    // imageUri rather than returned in the Intent, since return-data is false, and
                    // its result comes back as request 2.
                    intent.putExtra("crop", "true");// crop＝true是设置在开启的intent中设置显示的view可以剪裁
                    intent.putExtra("scale", true);
                    intent.putExtra("scaleUpIfNeeded", true);
                    // aspectX aspectY 是宽高的比例
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    // outputX outputY 是裁剪图片宽高
                    intent.putExtra("outputX", 800);
                    intent.putExtra("outputY", 800);
                    intent.putExtra("scale", true);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    intent.putExtra("return-data", false);
                    startActivityForResult(intent, 2);

                } else {
                    Log.i("TAG", "用户没有选择图片");
                }
                break;
            // 压缩并上传头像
            case 2:
                // A cancelled crop, or a screen rebuilt meanwhile (imageUri lost), uploads nothing.
                if (resultCode != RESULT_OK || imageUri == null) {
                    break;
                }
                // Luban compresses the cropped file at imageUri. The result is sent in a
                // users/update.json POST for the stored id, as the photo field named
                // interim_icon.png.
                Luban.get(mContext)
                        .load(new File(imageUri.getPath()))
                        .setCompressListener(new OnCompressListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess(File file) {
                                AnSocialFile anSocialFile = null;
                                try {
                                    anSocialFile = new AnSocialFile("interim_icon.png", new FileInputStream(
                                            file));
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                                Map<String, Object> map = new HashMap<>();
                                map.put("user_id", sp.getString("id", ""));
                                map.put("photo", anSocialFile);
                                try {
                                    ArrownockUtil.getAnSocial(mContext).sendRequest("users/update.json",
                                            AnSocialMethod.POST, map, new IAnSocialCallback() {
                                                @Override
                                                public void onSuccess(JSONObject jsonObject) {
                                                    Snackbar.make(iv_touxiang, "更换成功", Snackbar.LENGTH_LONG)
                                                            .show();
                                                    // After the update, login runs and its success
                                                    // redraws the header through setData.
                                                    ArrownockUtil.login(new ArrownockResponse() {

                                                        @Override
                                                        public void success(JSONObject jsonObject) {
                                                            setData();
                                                        }

                                                        @Override
                                                        public void failure(JSONObject jsonObject) {

                                                        }

                                                        @Override
                                                        public Context getContext() {
                                                            return mContext;
                                                        }
                                                    });
                                                    Log.i("TAG", jsonObject.toString());
                                                }

                                                @Override
                                                public void onFailure(JSONObject jsonObject) {
                                                    // Any failure answer from the update shows this
                                                    // network message.
                                                    Snackbar.make(iv_touxiang,
                                                            "请检查网络", Snackbar.LENGTH_LONG).show();

                                                    Log.i("TAG", jsonObject.toString());
                                                }
                                            });
                                } catch (ArrownockException e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onError(Throwable e) {
                                // Only compression errors land here; upload failures show their
                                // own message in onFailure.
                                Snackbar.make(iv_touxiang, "更换失败", Snackbar.LENGTH_LONG).show();

                            }
                        }).launch();
                break;
            case 3:
                if (data != null) {
                    // Unlike the avatar, the background is not cropped: the picked file goes up as
                    // is or after compression.
                    String imageFilePath = ImageUtil.getFilePathFromGallery(this, data);
                    File file = new File(imageFilePath);
                    // The size is in whole KiB after integer division. 819,200 bytes gives 800 and
                    // goes up uncompressed; 820,224 bytes gives 801 and is compressed first.
                    if (file.length() / 1024 > 800) {
                        Luban.get(mContext)
                                .load(file)
                                .setCompressListener(new OnCompressListener() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onSuccess(File file) {
                                        replaceBackground(file);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Snackbar.make(mToolbar, "图片上传失败", Snackbar.LENGTH_SHORT)
                                                .show();

                                    }
                                }).launch();
                    } else {
                        replaceBackground(file);
                    }
                } else {
                    Log.i("TAG", "用户没有选择图片");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Uploads the image stream for the stored user id. On success, the url at response.photo.url
     * is passed to upBackground, which stores it on the profile in a second request.
     */
    public void replaceBackground(File file) {
        try {
            InputStream is = new FileInputStream(file);
            ArrownockUtil.uploadImage(new ArrownockResponse() {
                @Override
                public void success(JSONObject jsonObject) {
                    Snackbar.make(mToolbar, "图片上传成功", Snackbar.LENGTH_SHORT)
                            .show();
                    try {
                        String backgroundUrl = jsonObject.getJSONObject("response")
                                .getJSONObject("photo").getString("url");
                        upBackground(backgroundUrl);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(JSONObject jsonObject) {
                    Snackbar.make(mToolbar, "图片上传失败", Snackbar.LENGTH_SHORT)
                            .show();
                }

                @Override
                public Context getContext() {
                    return mContext;
                }
            }, is, sp.getString("id", ""));

        } catch (FileNotFoundException e) {
            // A missing file is only logged; no message is shown.
            e.printStackTrace();
        } catch (ArrownockException e) {
            // Thrown when the upload cannot be sent; shown as a network message.
            Snackbar.make(mToolbar, "请检查网络", Snackbar.LENGTH_SHORT)
                    .show();
            e.printStackTrace();
        }
    }

    /**
     * Stores the url under background in the user's properties with a users/update.json POST. On
     * success, login and setData fetch and show the new background.
     */
    public void upBackground(String url) {
        JSONObject jSign = null;
        try {
            jSign = new JSONObject();
            jSign.put("background", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, Object> map = new HashMap<>();
        map.put("user_id", sp.getString("id", ""));
        // A failed JSON put leaves jSign as an empty object, which is still sent as the
        // properties.
        map.put("properties", jSign);
        try {
            ArrownockUtil.getAnSocial(mContext).sendRequest("users/update.json", AnSocialMethod.POST, map,
                    new IAnSocialCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            Toast.makeText(mContext, "修改成功", Toast.LENGTH_LONG).show();
                            ArrownockUtil.login(new ArrownockResponse() {

                                @Override
                                public void success(JSONObject jsonObject) {
                                    setData();
                                }

                                @Override
                                public void failure(JSONObject jsonObject) {

                                }

                                @Override
                                public Context getContext() {
                                    return mContext;
                                }
                            });
                        }

                        @Override
                        public void onFailure(JSONObject jsonObject) {
                            Toast.makeText(mContext, "修改失败", Toast.LENGTH_LONG).show();
                        }
                    });
        } catch (ArrownockException e) {
            Toast.makeText(mContext, "请检查网络", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 标题栏上菜单的添加：
        MenuItem item = menu.add("修改资料");
        // 设置菜单的图标
        item.setIcon(R.mipmap.icon_upuser_data);
        // 将菜单始终显示在Toolbar上面
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The dialog collects a new sign and gender and sends both in one users/update.json POST
        // for the stored id.
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                View view = View.inflate(mContext, R.layout.up_userdata_dialog, null);
                final TextInputLayout et_sign = (TextInputLayout) view.findViewById(R.id.et_newsign_upuser_dialog);
                final CheckBox cb_boy = (CheckBox) view.findViewById(R.id.cb_boy_upuser_dialog);
                final CheckBox cb_girl = (CheckBox) view.findViewById(R.id.cb_girl_upuser_dialog);
                // Each box unchecks the other on click, so at most one is checked. With neither
                // checked, submit sends female.
                cb_boy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cb_girl.isChecked()) {
                            cb_girl.setChecked(false);
                        }
                    }
                });
                cb_girl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cb_boy.isChecked()) {
                            cb_boy.setChecked(false);
                        }
                    }
                });
                builder.setView(view);
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton("提交", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String sex;
                        // Only a checked boy box gives "male"; every other state gives "female".
                        if (cb_boy.isChecked()) {
                            sex = "male";
                        } else {
                            sex = "female";
                        }
                        // An empty field sends an empty sign, which replaces the stored one.
                        String sign = et_sign.getEditText().getText().toString();
                        if (sign == null) {
                            sign = "";
                        }
                        JSONObject jSign = null;
                        try {
                            jSign = new JSONObject();
                            jSign.put("sign", sign);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Map<String, Object> map = new HashMap<>();
                        map.put("user_id", sp.getString("id", ""));
                        // The sign travels inside properties, while gender is a top-level field of
                        // the request.
                        map.put("properties", jSign);
                        map.put("gender", sex);
                        try {
                            ArrownockUtil.getAnSocial(mContext).sendRequest("users/update.json",
                                    AnSocialMethod.POST, map, new IAnSocialCallback() {
                                        @Override
                                        public void onSuccess(JSONObject jsonObject) {
                                            Toast.makeText(mContext, "修改成功", Toast.LENGTH_LONG).show();
                                            // As with the other updates, the header is redrawn
                                            // only after login succeeds; a login failure leaves it
                                            // showing the old values.
                                            ArrownockUtil.login(new ArrownockResponse() {

                                                @Override
                                                public void success(JSONObject jsonObject) {
                                                    setData();
                                                }

                                                @Override
                                                public void failure(JSONObject jsonObject) {

                                                }

                                                @Override
                                                public Context getContext() {
                                                    return mContext;
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFailure(JSONObject jsonObject) {
                                            Toast.makeText(mContext, "修改失败", Toast.LENGTH_LONG).show();
                                        }
                                    });
                        } catch (ArrownockException e) {
                            Toast.makeText(mContext, "请检查网络", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                builder.show();
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);

    }

    public void setBadgeView() {
        // Reads the unread message count from the chat manager. A positive count is shown at the
        // right of the message icon; zero or less hides the badge.
        int count = EMChatManager.getInstance().getUnreadMsgsCount();
        if (count > 0) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setBadgeGravity(Gravity.RIGHT);
            badgeView.setBadgeCount(count);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recounted on each return to this screen, such as after reading messages in
        // MessageActivity.
        setBadgeView();
    }


}
