/*
 * Shows a paged list of users: either those the current user follows or that user's followers,
 * chosen by the "nowpage" extra, which also becomes the toolbar title. getData decides which page
 * to request, and downloadData picks the endpoint from the same extra and appends the parsed users
 * to mData. The response's meta.total sets how many pages exist. Pull-to-refresh resets the paging
 * state and builds a new FriendAdapter, and scrolling to the last item asks for the next page
 * after a one-second delay. isLoading, mCommentpage and nowCommentpage are shared between these
 * paths.
 */
package lorbetor.czzs.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import lorbetor.czzs.Beam.User;
import lorbetor.czzs.adapter.FriendAdapter;
import lorbetor.czzs.util.ArrownockUtil;
import lorbetor.czzs.util.DataUtil;
import lorbetor.czzs.util.MDStatusBarCompat;
import lorbetor.shejiao.R;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.social.AnSocialMethod;
import com.dorrevex.social.IAnSocialCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendListActivity extends ActivityBase {

    private Toolbar mToolbar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private SharedPreferences sp;
    private Activity mContext;
    /**
     * Must equal FOLLOW or FOLLOWERS; any other value leaves the request path empty and neither
     * parser runs.
     */
    private String mNowPage;
    /**
     * The 1-based number of the page most recently requested.
     */
    private int nowCommentpage = 1;
    /**
     * The page count from the last response; 0 means it is not yet known, which makes getData
     * request nowCommentpage unchanged.
     */
    private int mCommentpage;
    /**
     * Stored from each response but not read in this class.
     */
    private int mCommentTotal;
    private List<User> mData = new ArrayList<>();
    LinearLayoutManager mLayoutManager;
    FriendAdapter mAdapter;
    private Handler handler = new Handler();
    boolean isLoading;

    /**
     * Matched against the intent extra with equals, so callers must pass exactly these strings.
     */
    public static final String FOLLOW = "我的关注";
    public static final String FOLLOWERS = "粉丝";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_list_layout);
        init();
        findView();
        initView();
        getData();
    }

    private void init() {
        MDStatusBarCompat.setStatusBar(this);
        mContext = this;
        sp = getSharedPreferences("user",MODE_PRIVATE);
        mNowPage = getIntent().getStringExtra("nowpage");
    }

    private void findView() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar_friendlist);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_friendlist);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview_friendlist);
    }

    private void initView() {
        mToolbar.setTitle(mNowPage);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mToolbar.setTitleTextColor(Color.WHITE);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // Shows the spinner while the first page loads; downloadData's callbacks turn it off.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //如果没有这个延时刷新会非常块，快到你看不到效果
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Refresh builds a new adapter over the cleared list, so the click
                        // listener must be set again. Zeroing mCommentpage and resetting
                        // nowCommentpage to 1 makes getData request the first page again.
                        mData.clear();
                        mAdapter = new FriendAdapter(mContext, mData);
                        setAdapterClick();
                        mRecyclerView.setAdapter(mAdapter);
                        mCommentpage = 0;
                        nowCommentpage = 1;
                        getData();
                    }
                }, 2000);
            }
        });
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new FriendAdapter(mContext, mData);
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

                //判断是否滚动到底部
                int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
                // The last position is getItemCount() - 1, so with 25 items a last visible index
                // of 24 means the bottom row is on screen.
                if (lastVisibleItemPosition + 1 == mAdapter.getItemCount()) {
                    boolean isRefreshing = mSwipeRefreshLayout.isRefreshing();
                    if (isRefreshing) {
                        mAdapter.notifyItemRemoved(mAdapter.getItemCount());
                        return;
                    }
                    // isLoading blocks repeats during the 1 s delay, and downloadData holds it until
                    // the page's response arrives.
                    if (!isLoading) {
                        isLoading = true;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared just before getData; downloadData sets it again right
                                // after sending the request.
                                isLoading = false;
                                getData();
                                Log.d("test", "load more completed");
                            }
                        }, 1000);
                    }
                }
            }
        });
        setAdapterClick();
    }

    private void setAdapterClick() {
        mAdapter.setOnItemClickListener(new FriendAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The position indexes mData directly, so the adapter's rows must line up with
                // mData.
                User user = mData.get(position);
                Intent intent = new Intent(mContext,OtherUserActivity.class);
                intent.putExtra("userid",user.id);
                startActivity(intent);
            }
        });
    }

    /**
     * While the page count is unknown it re-requests nowCommentpage; otherwise it increments the
     * page and sends only while pages remain. Example: a total of 60 gives 3 pages; after page 1,
     * later scrolls request pages 2 and 3, and once nowCommentpage is 3 nothing is sent.
     */
    public void getData() {
        Map<String, Object> params = new HashMap<>();
        if (mCommentpage==0){
            // The current user's id from the "user" preferences, or an empty string if none is
            // stored.
            params.put("user_id",sp.getString("id",""));
            params.put("page",nowCommentpage);
            params.put("limit",25);
            downloadData(params);
        }
        else if (nowCommentpage<mCommentpage){
            params.put("user_id",sp.getString("id",""));
            params.put("page",++nowCommentpage);
            params.put("limit",25);
            downloadData(params);
        }
    }

    private void downloadData(Map<String, Object> params) {
        String requstURL = "";
        if (mNowPage.equals(FOLLOW))
            requstURL = "friends/list.json";
        else if (mNowPage.equals(FOLLOWERS)){
            requstURL = "friends/followers.json";
        }
        try {
            ArrownockUtil.getAnSocial(mContext).sendRequest(requstURL, AnSocialMethod.GET, params,
                    new IAnSocialCallback() {
                        @Override
                        public void onFailure(JSONObject jsonObject) {
                            isLoading = false;
                            mSwipeRefreshLayout.setRefreshing(false);
                            Toast.makeText(mContext, "加载失败", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            isLoading = false;
                            Log.i("Friend","成功："+jsonObject.toString());
                            try {
                                if (mNowPage.equals(FOLLOW)){
                                    mData = DataUtil.addParseFriends(mData,jsonObject);
                                    Log.i("Friend","总条目:"+mData.size());
                                }
                                else if (mNowPage.equals(FOLLOWERS)){
                                    mData = DataUtil.addParseFollowers(mData,jsonObject);
                                    Log.i("Friend","总条目:"+mData.size());
                                }
                                // meta.total counts users across all pages; if it is missing, the
                                // JSONException is caught below and the paging state is not
                                // updated.
                                int total = jsonObject.getJSONObject("meta").getInt("total");
                                mAdapter.setCircleTotal(total);
                                Log.i("Friend","总total:"+total);
                                mAdapter.notifyDataSetChanged();
                                mAdapter.notifyItemRemoved(mAdapter.getItemCount());
                                // Ceiling division by the page size of 25: a total of 60 gives
                                // 60/25 = 2, plus one for the remainder of 10, so 3 pages, while a
                                // total of 50 stays at 2.
                                mCommentpage = total/25;
                                mCommentTotal = total;
                                mSwipeRefreshLayout.setRefreshing(false);
                                if (total%25>=1) mCommentpage++;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
            // Held until the answer arrives, so a scroll meanwhile asks for no other page.
            isLoading = true;
        } catch (ArrownockException e) {
            e.printStackTrace();
        }
    }
}
