/*
 * Shows the comments on one object, the one whose id comes as the "postid" extra and whose type
 * comes as the "object_type" extra, in a RecyclerView. The comments are fetched 25 per page,
 * newest first, from comments/query.json. Pulling to refresh and posting a new comment both empty
 * the list, install a fresh adapter and start again from page 1. Scrolling to the last row asks
 * for the next page. The fields mCommentpage, nowCommentpage and isLoading are shared by these
 * paths and keep the page requests in order. Tapping a row opens a bottom sheet that deletes the
 * user's own comment or replies to someone else's.
 */
package lorbetor.czzs.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import lorbetor.czzs.Beam.CommentItem;
import lorbetor.czzs.adapter.CommentAdapter;
import lorbetor.czzs.util.ArrownockResponse;
import lorbetor.czzs.util.ArrownockUtil;
import lorbetor.czzs.util.DataUtil;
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

public class CircleCommentActivity extends ActivityBase {
    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    LinearLayoutManager mLayoutManager;
    private Activity mContext;
    /**
     * Id of the object whose comments are listed, read from the "postid" extra; it is sent as
     * object_id in every query and in new top-level comments.
     */
    private String mPostid;
    /**
     * Server's total comment count from the last query; the delete path lowers it by one so the
     * adapter's shown total follows the removal.
     */
    private int mCommentTotal;
    /**
     * Number of pages the server holds, rounded up from the last total; 0 means no answer yet, and
     * getData() then asks for page 1 instead of the next one.
     */
    private int mCommentpage;
    /**
     * Last page number that was requested; the refresh and new-comment paths reset it to 1
     * together with mCommentpage = 0.
     */
    private int nowCommentpage = 1;
    private SharedPreferences sp;
    private List<CommentItem> mData = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Handler handler = new Handler();
    CommentAdapter mAdapter;
    /**
     * Type sent with each query; onCreateOptionsMenu only offers the new-comment action when it is
     * "Post".
     */
    String object_type;
    /**
     * True while a page request is scheduled or waiting for its answer; the scroll listener checks
     * it so a burst of scroll events schedules at most one load.
     */
    boolean isLoading;

    /**
     * The order matters. init() reads the extras and preferences, findView() binds the views that
     * initView() configures, and initData() runs last because it sets the first adapter on the
     * RecyclerView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.circle_comment_layout);
        init();
        findView();
        initView();
        initData();
    }

    /**
     * Runs before the other setup steps because the user id in the "user" preferences and both
     * extras are read by the later queries and by the click handlers.
     */
    private void init() {
        mContext = this;
        sp = getSharedPreferences("user", Context.MODE_PRIVATE);
        mPostid = getIntent().getStringExtra("postid");
        object_type = getIntent().getStringExtra("object_type");
    }

    /**
     * The click listener lives on the adapter, so setAdapterClick() must run on every new
     * CommentAdapter; the refresh and new-comment paths repeat these same steps.
     */
    private void initData() {
        mAdapter = new CommentAdapter(mContext, mData);
        setAdapterClick();
        mRecyclerView.setAdapter(mAdapter);
        getData();

    }

    /**
     * Sets up the toolbar, the pull-to-refresh handling and the layout manager that the scroll
     * listener reads to detect the end of the list.
     */
    private void initView() {

        //toolbar
        mToolbar.setTitle("评论");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mToolbar.setTitleTextColor(0xFFFFFFFF);
        //下拉刷新
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // Posted rather than called directly so the spinner is turned on after the layout has been
        // measured; it shows while the first page from initData() loads, and downloadData() turns
        // it off.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After a 2000 ms delay the list starts over: the rows are dropped, a new adapter
                // gets the click listener, and both page counters are reset so getData() takes its
                // first-page branch.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mData.clear();
                        mAdapter = new CommentAdapter(mContext, mData);
                        setAdapterClick();
                        mRecyclerView.setAdapter(mAdapter);
                        mCommentpage = 0;
                        nowCommentpage = 1;
                        getData();
                    }
                }, 2000);
            }
        });
        //上拉加载
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);

        //RecyclerView滚动事件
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
                // Position of the lowest row on screen; it is compared with the adapter's count,
                // not with mData, so any extra rows the adapter adds are included.
                int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();

                // True when the last row is on screen. mAdapter is already set here because
                // initData() sets it before any scroll.
                if (lastVisibleItemPosition + 1 == mAdapter.getItemCount()) {
                    boolean isRefreshing = mSwipeRefreshLayout.isRefreshing();
                    // While a refresh is running no next page is requested, because the refresh is
                    // about to replace the whole list.
                    if (isRefreshing) {
                        mAdapter.notifyItemRemoved(mAdapter.getItemCount());
                    } else if (!isLoading) {
                        // Set before the 1000 ms delay so that further onScrolled calls in that
                        // second do not schedule a second load.
                        isLoading = true;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared before getData(), which holds it again until the answer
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
    }

    /**
     * Attaches the row-tap behaviour to the current mAdapter. A row whose user_id matches the
     * stored user id gets a delete option, and any other row gets a reply option. Both options are
     * shown in the same bottom_dialog layout.
     */
    private void setAdapterClick() {
        mAdapter.setOnItemClickListener(new CommentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                final CommentItem item = mData.get(position);
                //删除留言
                if (item.user_id.equals(sp.getString("id", ""))) {
                    View view = getLayoutInflater().inflate(R.layout.bottom_dialog, null);
                    final TextView tv_delete = (TextView) view.findViewById(R.id.tv_delete_bottomdialog);
                    tv_delete.setVisibility(View.VISIBLE);
                    final Dialog mBottomSheetDialog = new Dialog(mContext,
                            R.style.MaterialDialogSheet);
                    mBottomSheetDialog.setContentView(view);
                    mBottomSheetDialog.setCancelable(true);
                    mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
                    mBottomSheetDialog.show();
                    tv_delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The sheet is dismissed right after the request is sent, without
                                // waiting; the row is only removed in success(), using the
                                // position captured when the row was tapped.
                                ArrownockUtil.deleteComment(item.comment_id, new ArrownockResponse() {
                                    @Override
                                    public void success(JSONObject jsonObject) {
                                        Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
                                        // Removes the row locally instead of reloading, and lowers
                                        // mCommentTotal so the adapter's count matches; e.g. a
                                        // total of 26 becomes 25.
                                        mData.remove(position);
                                        mAdapter.setCircleTotal(--mCommentTotal);
                                        mAdapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void failure(JSONObject jsonObject) {
                                        Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public Context getContext() {
                                        return null;
                                    }
                                });
                            } catch (ArrownockException e) {
                                Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                            mBottomSheetDialog.dismiss();
                        }
                    });
                }
                //回复留言
                else{
                    View view = getLayoutInflater().inflate(R.layout.bottom_dialog, null);
                    final TextView tv_revert = (TextView) view.findViewById(R.id.tv_revert_bottomdialog);
                    tv_revert.setVisibility(View.VISIBLE);
                    final Dialog mBottomSheetDialog = new Dialog(mContext,
                            R.style.MaterialDialogSheet);
                    mBottomSheetDialog.setContentView(view);
                    mBottomSheetDialog.setCancelable(true);
                    mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
                    mBottomSheetDialog.show();
                    tv_revert.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens a text-input dialog whose hint names the user being answered;
                            // nothing is sent until its positive button is pressed.
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            View et_layout = LayoutInflater.from(mContext).inflate(R.layout.edittext_layout, null, false);
                            final TextInputLayout til = (TextInputLayout) et_layout.findViewById(R.id.til_content_edittextlayout);
                            til.setHint("回复 " + item.user_extUserId);
                            builder.setView(et_layout);
                            builder.setPositiveButton("回复", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Map<String, Object> params = new HashMap<>();
                                    //如果回复的是留言
                                    if (item.parentType.equals("Comment")){
                                        params.put("object_type", "Comment");
                                        params.put("object_id", item.parentId);
                                        params.put("reply_user_id",item.user_id);
                                        params.put("user_id", sp.getString("id", ""));
                                        params.put("content", til.getEditText().getText().toString());
                                    }
                                    //如果回复的是评论
                                    else {
                                        params.put("object_type", "Comment");
                                        params.put("object_id", item.comment_id );
                                        params.put("user_id", sp.getString("id", ""));
                                        params.put("content", til.getEditText().getText().toString());
                                    }
                                    try {
                                        // On success only a toast is shown; the list is not
                                        // reloaded, so the new reply appears only after a later
                                        // refresh.
                                        ArrownockUtil.getAnSocial(mContext).sendRequest("comments/create.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
                                            @Override
                                            public void onFailure(JSONObject response) {
                                                Toast.makeText(mContext, "回复失败", Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onSuccess(JSONObject response) {
                                                Toast.makeText(mContext, "回复成功", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } catch (ArrownockException e) {
                                        Toast.makeText(mContext, "回复失败", Toast.LENGTH_SHORT).show();
                                        e.printStackTrace();
                                    }
                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            builder.show();
                            mBottomSheetDialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Binds the three views that initView() configures; it must run before initView() and
     * initData().
     */
    private void findView() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar_circlecomment);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_circlecomment);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview_circlecomment);
    }

    /**
     * Builds the query for the next page, or for none. With mCommentpage 0 it requests
     * nowCommentpage (1 after a reset) without advancing it. Otherwise it advances only while
     * pages remain. Example: a total of 60 gives 3 pages, so later calls ask for page 2, then page
     * 3, and after that send nothing.
     */
    private void getData() {
        Map<String, Object> params = new HashMap<>();
        if (mCommentpage == 0) {
            params.put("object_type", object_type);
            params.put("object_id", mPostid);
            params.put("sort", "-created_at");
            params.put("page", nowCommentpage);
            params.put("like_user_id", sp.getString("id", ""));
            // Page size 25 must match the divisor in downloadData(), which turns the server's
            // total into a page count.
            params.put("limit", 25);
            downloadData(params);

        } else if (nowCommentpage < mCommentpage) {
            params.put("object_type", object_type);
            params.put("object_id", mPostid);
            params.put("sort", "-created_at");
            // Pre-increment: the counter moves to the page being requested, so it always holds the
            // last page sent.
            params.put("page", ++nowCommentpage);
            params.put("like_user_id", sp.getString("id", ""));
            params.put("limit", 25);
            downloadData(params);

        }

    }

    /**
     * Each response is added below the rows already in mData. The paths that start over (refresh,
     * a new comment) empty mData and install a fresh adapter before getData().
     */
    private void downloadData(Map<String, Object> params) {
        try {
            // On failure mCommentpage keeps its previous value; the spinner stops and a toast tells
            // the user.
            ArrownockUtil.getAnSocial(mContext).sendRequest("comments/query.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
                @Override
                public void onFailure(JSONObject response) {
                    isLoading = false;
                    mSwipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(mContext, "加载失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(JSONObject response) {
                    isLoading = false;
                    // The response text is logged as two halves, split at length / 2, under the
                    // same tag.
                    String log = response.toString();
                    Log.i("Main", "成功：" + log.substring(0, log.length() / 2));
                    Log.i("Main", "成功：" + log.substring(log.length() / 2, log.length()));

                    try {
                        // The parsed rows are appended, so mData keeps the earlier pages; the row
                        // count then used by the scroll listener comes from the adapter.
                        mData = DataUtil.addParseComments(mData, response);
                        int total = response.getJSONObject("meta").getInt("total");

                        // The adapter receives the server total, which may be larger than the rows
                        // loaded so far.
                        mAdapter.setCircleTotal(total);
                        mAdapter.notifyDataSetChanged();
                        mAdapter.notifyItemRemoved(mAdapter.getItemCount());
                        // Rounds up total / 25 to a page count: 60 gives 60 / 25 = 2, then the
                        // remainder 10 adds one page to make 3. A total of 50 stays at 2, and a
                        // total of 0 leaves mCommentpage at 0.
                        mCommentpage = total / 25;
                        mCommentTotal = total;
                        mSwipeRefreshLayout.setRefreshing(false);

                        if (total % 25 >= 1) {
                            mCommentpage += 1;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
            // Held until the answer arrives, so a scroll meanwhile sends no other page.
            isLoading = true;
        } catch (ArrownockException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the new-comment action only when listing comments on a post; comments on a comment
        // are added through the reply path in setAdapterClick().
        if (object_type.equals("Post")) {
            MenuItem menuItem = menu.add("评论 ");
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    View et_layout = LayoutInflater.from(mContext).inflate(R.layout.edittext_layout, null, false);
                    final TextInputLayout til = (TextInputLayout) et_layout.findViewById(R.id.til_content_edittextlayout);
                    til.setHint("发表评论");
                    builder.setView(et_layout);
                    builder.setPositiveButton("发表", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Map<String, Object> params = new HashMap<>();
                            // A new top-level comment is attached to the listed post and to the
                            // user id from preferences.
                            params.put("object_type", "Post");
                            params.put("object_id", mPostid);
                            params.put("content", til.getEditText().getText().toString());
                            params.put("user_id", sp.getString("id", ""));
                            try {
                                ArrownockUtil.getAnSocial(mContext).sendRequest("comments/create.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
                                    @Override
                                    public void onFailure(JSONObject response) {
                                        Log.i("CirleComment", "评论失败：" + response.toString());
                                        Toast.makeText(mContext, "评论失败", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onSuccess(JSONObject response) {
                                        Toast.makeText(mContext, "评论成功", Toast.LENGTH_SHORT).show();
                                        // Reloads from page 1 because the query sorts by newest
                                        // first, so the new comment lands at the top; the steps
                                        // are the same as in the pull-to-refresh handler.
                                        mData.clear();
                                        mAdapter = new CommentAdapter(mContext, mData);
                                        setAdapterClick();
                                        mRecyclerView.setAdapter(mAdapter);
                                        mCommentpage = 0;
                                        nowCommentpage = 1;
                                        getData();
                                    }
                                });
                            } catch (ArrownockException e) {
                                Toast.makeText(mContext, "评论失败", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                    // Returning false leaves the click unconsumed, so normal menu item handling
                    // still follows the dialog.
                    return false;
                }
            });
        }
      return super.onCreateOptionsMenu(menu);
    }
}
