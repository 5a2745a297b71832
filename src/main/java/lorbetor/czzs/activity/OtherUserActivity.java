/*
 * Shows another user's profile screen: a collapsing header with name, sign, gender icon, avatar,
 * background image, follower and following counts, a follow toggle and a chat button, above that
 * user's posts, loaded ten per page. onCreate binds the views, sets up the toolbar,
 * pull-to-refresh and list, then asks for the first page of posts at once and sends the profile
 * requests half a second later. getData picks the page to request from nowCirclepage and
 * mCirclepage, and the posts callback appends the results and recomputes the page count from the
 * server's total. The isLoading flag, shared by the scroll listener and the posts callbacks, keeps
 * scrolling from starting another page load while one is pending, and the follow button's text
 * doubles as the follow state.
 */
package lorbetor.czzs.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import lorbetor.czzs.Beam.CircleItem;
import lorbetor.czzs.Beam.User;
import lorbetor.czzs.MyApplication;
import lorbetor.czzs.adapter.CircleAdapter;
import lorbetor.czzs.util.ArrownockResponse;
import lorbetor.czzs.util.ArrownockUtil;
import lorbetor.czzs.util.DataUtil;
import lorbetor.shejiao.R;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.social.AnSocialMethod;
import com.dorrevex.social.IAnSocialCallback;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.CacheMode;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.SimpleResponseListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherUserActivity extends ActivityBase {
    private RecyclerView mRecyclerView;
    Toolbar mToolbar;
    SwipeRefreshLayout mSwipeRefreshLayout;
    CollapsingToolbarLayout mCollapsingToolbar;

    CircleImageView iv_touxiang;
    TextView tv_username;
    TextView tv_sign;
    ImageView iv_sex;
    ImageView iv_background;
    TextView tv_follow_count;
    TextView tv_followers_count;
    Button bt_follow;
    Button bt_talk;

    LinearLayoutManager mLayoutManager;
    CircleAdapter mAdapter;
    /**
     * Backs the adapter. The posts callback appends to it, a refresh clears it, and item clicks
     * index into it by adapter position.
     */
    private List<CircleItem> mData = new ArrayList<>();
    /**
     * Created with the activity, so the delayed runnables below run on the thread that created the
     * activity and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Number of the last page requested. It starts at 1 so the first request asks for page 1.
     */
    private int nowCirclepage = 1;
    /**
     * Page count from the last posts answer. It stays 0 until an answer arrives, and getData
     * treats 0 as "request page nowCirclepage without advancing".
     */
    private int mCirclepage;
    private int mCircleTotal;

    Activity mContext;
    /**
     * Its "id" entry is sent as the acting user in follow, relation and like queries. It defaults
     * to "" when absent.
     */
    SharedPreferences sp;
    /**
     * Id of the profile being shown, taken from the "userid" intent extra. It is null if the extra
     * is missing.
     */
    String mUserId;
    User mUser;
    /**
     * Set while a page of posts is pending, and read by the scroll listener before it schedules
     * another page.
     */
    boolean isLoading;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the window extend outside the screen bounds, so the header can draw behind the
        // status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.other_user_layout);

        mContext = this;
        sp = getSharedPreferences("user", Context.MODE_PRIVATE);

        mUserId = getIntent().getStringExtra("userid");

        // findView must run first, because initData and initView dereference the bound views and
        // initData creates mAdapter before any posts answer uses it.
        findView();
        initData();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                downloadData();
            }
        },500);
        initView();
        // On the first call mCirclepage is still 0, so this requests page 1.
        getData();

    }

    private void initView(){
        bt_follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's label is the only record of the follow state. It is set from the
                // relation query and after each successful add or delete.
                if(bt_follow.getText().toString().equals("已关注")){
                    try {
                        // Removes the relation from the current user (sp "id") to mUserId, and
                        // flips the button to the unfollowed look only once the server confirms.
                        ArrownockUtil.deleteFriend(sp.getString("id",""), mUserId, new ArrownockResponse() {
                            @Override
                            public void success(JSONObject jsonObject) {
                                bt_follow.setText("关注");
                                bt_follow.setBackgroundResource(R.color.colorMintDark);
                            }

                            // A failure response leaves the button as it was, so the label still
                            // matches the last confirmed state.
                            @Override
                            public void failure(JSONObject jsonObject) {

                            }

                            @Override
                            public Context getContext() {
                                return mContext;
                            }
                        });
                    } catch (ArrownockException e) {
                        Log.i("OtherUser","网络异常");
                        e.printStackTrace();
                    }
                }else{
                    try {
                        // Adds the relation from the current user to mUserId, and switches to the
                        // followed label and gray background only on success.
                        ArrownockUtil.addFriend(sp.getString("id",""), mUserId, new ArrownockResponse() {
                            @Override
                            public void success(JSONObject jsonObject) {
                                bt_follow.setText("已关注");
                                bt_follow.setBackgroundColor(Color.GRAY);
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
                        Log.i("OtherUser","网络异常");
                        e.printStackTrace();
                    }
                }
            }
        });

        bt_talk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mUser is set only after the getUser response arrives; before that the tap does
                // nothing.
                if (mUser == null) {
                    return;
                }
                // Opens the chat screen with the other user's id and the username parsed from the
                // profile response.
                Intent intent = new Intent(mContext,CoseActivity.class);
                intent.putExtra("otherUserId",mUserId);
                intent.putExtra("username",mUser.username);
                startActivity(intent);

            }
        });

        iv_touxiang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser == null) {
                    return;
                }
                // Shows the avatar full screen using the photo URL from the profile.
                Intent intent = new Intent(mContext, ImgActyvity.class);
                intent.putExtra("imgpath",mUser.photourl);
                startActivity(intent);
            }
        });
    }

    private void initData(){
        // The toolbar must be the support action bar before getSupportActionBar() is called,
        // otherwise that call returns null.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mCollapsingToolbar.setTitle("个人资料 ");
        //通过CollapsingToolbarLayout修改字体颜色
        mCollapsingToolbar.setExpandedTitleColor(Color.argb(0,0,0,0));//透明部分会露出AppBarLayout的背景色 setExpandedTitleColor
        mCollapsingToolbar.setCollapsedTitleTextColor(Color.WHITE);

        /*
        下拉刷新
         */
        // 设置下拉进度的主题颜色
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // Posted rather than called directly so the spinner is turned on after the layout has been
        // measured, and it shows during the first load.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After 2 seconds the list is rebuilt from scratch: data cleared, a fresh adapter,
                // and paging reset so getData requests page 1 again.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mData.clear();
                        mAdapter = new CircleAdapter(mContext,mData,"OtherUserActivity");
                        // The click listener belongs to the adapter instance, so each new adapter
                        // must have it attached again or item taps would do nothing.
                        setAdapterClick();
                        mRecyclerView.setAdapter(mAdapter);
                        // Resetting to 0 sends getData down its first branch, which requests
                        // nowCirclepage (1) without incrementing it.
                        mCirclepage = 0;
                        nowCirclepage = 1;
                        getData();
                    }
                },2000);
            }
        });

        /*
        上拉加载
         */
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new CircleAdapter(mContext,mData,"OtherUserActivity");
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

                // Fires when the last adapter position is visible. For example, with 10 items and
                // last visible index 9, 9 + 1 == 10 triggers a load.
                int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
                if (lastVisibleItemPosition + 1 == mAdapter.getItemCount()) {
                    boolean isRefreshing = mSwipeRefreshLayout.isRefreshing();
                    if (isRefreshing) {
                        // While a pull-to-refresh is running, reaching the bottom starts no load.
                        mAdapter.notifyItemRemoved(mAdapter.getItemCount());
                    } else {
                        // Only one delayed load is scheduled at a time. Further scroll events
                        // during the 1-second wait are ignored because isLoading is already true.
                        if (!isLoading) {
                            isLoading = true;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Cleared before getData, which holds it again until the
                                    // answer of the page it sends arrives.
                                    isLoading = false;
                                    getData();
                                    Log.d("test", "load more completed");
                                }
                            }, 1000);
                        }
                    }
                }
            }
        });

        // Attaches the item click listener to the first adapter. The refresh path re-attaches it
        // for each replacement adapter.
        setAdapterClick();//接口
    }

    /**
     * Sends four independent requests (profile, followers, following, relation), and each callback
     * fills only its own views. They all share one try block, so if any send throws
     * ArrownockException, the requests after it are not sent.
     */
    private void downloadData(){
        try {
            ArrownockUtil.getUser(mUserId, new ArrownockResponse() {
                @Override
                public void success(JSONObject jsonObject) {
                    Log.i("OtherUser","用户数据；"+jsonObject.toString());
                    try {
                        // Takes the first entry of response.users. An empty array raises
                        // JSONException, which is caught below and leaves the header unfilled and
                        // mUser null.
                        JSONObject juser = (JSONObject) jsonObject.getJSONObject("response").getJSONArray("users").get(0);
                        mUser = DataUtil.parseUser(juser);

                        tv_username.setText(mUser.extUserId);
                        tv_sign.setText(mUser.sign);
                        // Only the exact value "male" gets the man icon. Any other gender string
                        // shows the woman icon.
                        if (mUser.gender.equals("male")) {
                            iv_sex.setImageResource(R.mipmap.icon_sex_man);
                        } else {
                            iv_sex.setImageResource(R.mipmap.icon_sex_woman);
                        }

                        // One listener serves both image requests. The what code passed to add()
                        // tells it whether the bitmap goes to the avatar (1) or the background
                        // (2).
                        SimpleResponseListener srl = new SimpleResponseListener<Bitmap>() {
                            @Override
                            public void onSucceed(int what, Response<Bitmap> response) {
                                switch (what) {
                                    case 1:
                                        iv_touxiang.setImageBitmap(response.get());
                                        break;
                                    case 2:
                                        iv_background.setImageBitmap(response.get());
                                        break;
                                    default:
                                        break;
                                }
                            }

                            @Override
                            public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
                            }
                        };

                        Request<Bitmap> request = NoHttp.createImageRequest(mUser.photourl, RequestMethod.GET);
                        request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);//先从服务器下载数据
                        // The what value 1 routes this bitmap to the avatar view in the shared
                        // listener.
                        MyApplication.getRequestQueue().add(1, request, srl);

                        // The background image is requested only when the profile has one.
                        // Otherwise the layout's default background stays.
                        if (mUser.background != null) {
                            Request<Bitmap> request1 = NoHttp.createImageRequest(mUser.background, RequestMethod.GET);
                            request1.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);//先从服务器下载数据
                            MyApplication.getRequestQueue().add(2, request1, srl);

                        }

                        mCollapsingToolbar.setTitle(mUser.extUserId);
                    } catch (JSONException e) {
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

            // The follower count shown is the length of response.followers, for example 5 entries
            // gives "5". Parse errors leave the count unchanged.
            ArrownockUtil.getFollowers(mUserId, new ArrownockResponse() {
                @Override
                public void success(JSONObject jsonObject) {
                    Log.i("OtherUser","跟随者；"+jsonObject.toString());
                    try {
                        JSONArray followers = jsonObject.getJSONObject("response").getJSONArray("followers");
                        tv_followers_count.setText(followers.length()+"");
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

            // The following count is the length of response.friends. Any exception in parsing is
            // swallowed and leaves the view as it was.
            ArrownockUtil.getFriendList(mUserId, new ArrownockResponse() {
                @Override
                public void success(JSONObject jsonObject) {
                    Log.i("OtherUser","关注列表；"+jsonObject.toString());
                    try {
                        JSONArray friendsArray =  jsonObject.getJSONObject("response").getJSONArray("friends");
                        tv_follow_count.setText(friendsArray.length()+"");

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

            // Asks for the relation between the current user and mUserId. The answer keys the
            // relation by mUserId inside response.relations.
            Map<String,Object> params = new HashMap<>();
            params.put("user_id",sp.getString("id",""));
            params.put("target_user_id",mUserId);
            ArrownockUtil.getAnSocial(mContext).sendRequest("friends/relation.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
                @Override
                public void onFailure(JSONObject jsonObject) {

                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        JSONObject relationJson = jsonObject.getJSONObject("response").getJSONObject("relations");
                        // "following" and "mutual" mean the current user already follows the
                        // target, so the button shows the followed state. "none" and "followed"
                        // show the follow action. Any other value, or a parse error, leaves the
                        // button as the layout defines it.
                        if(relationJson.getString(mUserId).equals("following")){
                            bt_follow.setText("已关注");
                            bt_follow.setBackgroundColor(Color.GRAY);
                        }else if(relationJson.getString(mUserId).equals("none")){
                            bt_follow.setText("关注");
                            bt_follow.setBackgroundResource(R.color.colorMintDark);
                        }else if(relationJson.getString(mUserId).equals("followed")){
                            bt_follow.setText("关注");
                            bt_follow.setBackgroundResource(R.color.colorMintDark);
                        }else if(relationJson.getString(mUserId).equals("mutual")){
                            bt_follow.setText("已关注");
                            bt_follow.setBackgroundColor(Color.GRAY);
                        }
                    } catch (Exception e) {}
                }
            });
        } catch (ArrownockException e) {
            Log.i("OtherUser","请检查网络");
            e.printStackTrace();
        }
    }

    private void findView(){
        mToolbar = (Toolbar)findViewById(R.id.toolbar_otheruser);
        mRecyclerView = (RecyclerView)findViewById(R.id.recyclerview_otheruser);
        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.srl_otheruser);
        mCollapsingToolbar = (CollapsingToolbarLayout)findViewById(R.id.collapsing_toolbar_otheruser);
        iv_touxiang = (CircleImageView) findViewById(R.id.iv_touxiang_otheruser);
        tv_username = (TextView) findViewById(R.id.tv_name_otheruser);
        tv_sign = (TextView) findViewById(R.id.tv_sign_otheruser);
        iv_sex = (ImageView) findViewById(R.id.iv_sex_otheruser);
        iv_background = (ImageView) findViewById(R.id.iv_background_otheruser);
        tv_follow_count = (TextView) findViewById(R.id.tv_follow_count_otheruser);
        tv_followers_count = (TextView) findViewById(R.id.tv_followers_count_otheruser);
        bt_follow = (Button) findViewById(R.id.bt_follow_otheruser);
        bt_talk = (Button) findViewById(R.id.bt_talk_otheruser);

    }

    /**
     * 点击适配器子项
     */
    public void setAdapterClick(){
        // Opens the post detail screen for the tapped post, passing the CircleItem as a
        // Serializable under "circle" plus the source activity name.
        mAdapter.setOnItemClickListener(new CircleAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // The position comes from the adapter and must match the order of mData, which is
                // the order in which pages were appended.
                CircleItem item = mData.get(position);

                Log.i("Circle",item.userid+" "+sp.getString("id",""));

                Intent intent = new Intent(mContext,CircleDetailActivity.class);

                intent.putExtra("activity_name","OtherUserActivity");
                Bundle bundle = new Bundle();
                bundle.putSerializable("circle",item);  //序列化
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }


    private void getData(){
        Map<String,Object> params = new HashMap<>();
        // There are three cases. Before any answer (mCirclepage 0) it requests page nowCirclepage
        // as is. While more pages remain it advances and requests the next one. Once nowCirclepage
        // reaches mCirclepage it sends nothing. For example, with total 25 there are 3 pages: page
        // 1, then 2, then 3, then nothing.
        if(mCirclepage==0){
            params.put("user_id",mUserId);
            params.put("sort","-created_at");
            params.put("wall_id","5796b4298a797b836843d224");
            params.put("like_user_id",sp.getString("id",""));

            params.put("page",nowCirclepage);
            params.put("limit",10);

            downloadData(params);
        }else if(nowCirclepage<mCirclepage){
            params.put("user_id",mUserId);
            params.put("sort","-created_at");
            params.put("wall_id","5796b4298a797b836843d224");
            params.put("like_user_id",sp.getString("id",""));

            // The pre-increment advances the page before it is sent, so nowCirclepage always names
            // the most recently requested page.
            params.put("page",++nowCirclepage);
            params.put("limit",10);

            downloadData(params);
        }

    }

    /**
     * Fetches one page of the user's posts. Each answer appends to the list and replaces the page
     * count with the total reported by the server.
     */
    private void downloadData(Map<String,Object> params){
        try {
            /*
            获取朋友圈
             */
            ArrownockUtil.getAnSocial(mContext).sendRequest("posts/search.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    isLoading = false;
                    try {
                        // mData is reassigned to the list the parser returns, and later clicks and
                        // refreshes work on that list.
                        mData = DataUtil.addParseCircles(mData,jsonObject);
                        int total = jsonObject.getJSONObject("meta").getInt("total");
                        mAdapter.setCircleTotal(total);
                        mAdapter.notifyDataSetChanged();
                        // The page count is the total divided by the page size of 10, rounded up.
                        // For example, total 23 gives 23/10 = 2 plus 1 for the remainder 3, so 3
                        // pages. Total 0 gives 0, so the next getData call requests page 1 again.
                        mCirclepage = total/10;
                        mCircleTotal = total;
                        // The refresh indicator is turned off here and on a failure response. A
                        // JSON error leaves it spinning.
                        mSwipeRefreshLayout.setRefreshing(false);
                        // For a non-negative total this is the same as a non-zero remainder,
                        // meaning a final partial page exists.
                        if(total%10>=1){
                            mCirclepage++;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(JSONObject jsonObject) {
                    // On failure the flag is cleared, so a later scroll can retry. The page number
                    // has already been advanced, so the retry asks for the following page.
                    isLoading = false;
                    mSwipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(mContext, "加载失败", Toast.LENGTH_SHORT).show();
                    Log.i("OtherUser","失败："+jsonObject.toString());
                }
            });
            // Held until the answer arrives, so a scroll meanwhile asks for no other page.
            isLoading = true;
        } catch (ArrownockException e) {
            Log.i("OtherUser","请检查网络");
        }
    }

}
