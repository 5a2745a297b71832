package lorbetor.czzs.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import lorbetor.czzs.Beam.CircleItem;
import lorbetor.czzs.activity.CircleDetailActivity;
import lorbetor.czzs.activity.SendCircleActivity;
import lorbetor.czzs.adapter.CircleAdapter;
import lorbetor.czzs.util.ArrownockUtil;
import lorbetor.czzs.util.DataUtil;
import lorbetor.czzs.util.MainFragmentBase;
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

/**
 * Alumni feed: every post of the wall, newest first, 10 per page, with pull to refresh and
 * load more at the end of the list.
 */
public class CircleFragment extends Fragment implements MainFragmentBase {
    private Activity mContext;
    private SharedPreferences sp;
    private Handler handler = new Handler();
    SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    CircleAdapter mAdapter;
    private List<CircleItem> mData = new ArrayList<>();
    LinearLayoutManager mLayoutManager;
    private int mCirclepage;//圈子帖子总页数
    private int nowCirclepage = 1;//当前页数
    boolean isLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.circle_fragment_layout, container, false);
        mContext = getActivity();
        sp = mContext.getSharedPreferences("user", Context.MODE_PRIVATE);
        findView(view);
        initView();
        getData();
        return view;
    }

    private void findView(View view) {
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefreshlayout_circle);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_circle);
    }

    private void initView() {
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mData.clear();
                        mAdapter = new CircleAdapter(mContext, mData, "CircleFragment");
                        setAdapterClick();
                        mRecyclerView.setAdapter(mAdapter);
                        mCirclepage = 0;
                        nowCirclepage = 1;
                        getData();
                    }
                }, 2000);
            }
        });

        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new CircleAdapter(mContext, mData, "CircleFragment");
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
                if (lastVisibleItemPosition + 1 == mAdapter.getItemCount()) {
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mAdapter.notifyItemRemoved(mAdapter.getItemCount());
                        return;
                    }
                    if (!isLoading) {
                        isLoading = true;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isLoading = false;
                                getData();
                            }
                        }, 1000);
                    }
                }
            }
        });
        setAdapterClick();
    }

    public void setAdapterClick() {
        mAdapter.setOnItemClickListener(new CircleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                CircleItem item = mData.get(position);
                Intent intent = new Intent(mContext, CircleDetailActivity.class);
                intent.putExtra("activity_name", "CircleFragment");
                Bundle bundle = new Bundle();
                bundle.putSerializable("circle", item);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * Same paging as the profile's post list, but without a user_id filter: the whole wall.
     */
    private void getData() {
        // A known page count stops the paging at its last page.
        if (mCirclepage != 0 && nowCirclepage >= mCirclepage) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("sort", "-created_at");
        params.put("wall_id", "5796b4298a797b836843d224");
        params.put("like_user_id", sp.getString("id", ""));
        params.put("page", mCirclepage == 0 ? nowCirclepage : ++nowCirclepage);
        params.put("limit", 10);
        downloadData(params);
    }

    private void downloadData(Map<String, Object> params) {
        try {
            ArrownockUtil.getAnSocial(mContext).sendRequest("posts/search.json",
                    AnSocialMethod.GET, params, new IAnSocialCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            isLoading = false;
                            try {
                                mData = DataUtil.addParseCircles(mData, response);
                                int total = response.getJSONObject("meta").getInt("total");
                                mAdapter.setCircleTotal(total);
                                mAdapter.notifyDataSetChanged();
                                //计算总页数
                                mCirclepage = total / 10;
                                mSwipeRefreshLayout.setRefreshing(false);
                                if (total % 10 >= 1) {
                                    mCirclepage = mCirclepage + 1;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(JSONObject response) {
                            isLoading = false;
                            mSwipeRefreshLayout.setRefreshing(false);
                            Toast.makeText(mContext, "加载失败", Toast.LENGTH_SHORT).show();
                            Log.i("Circle", "失败：" + response.toString());
                        }
                    });
            // Held until the answer arrives, so a scroll meanwhile asks for no other page.
            isLoading = true;
        } catch (ArrownockException e) {
            Log.i("Circle", "请检查网络");
        }
    }

    @Override
    public void setFabOnClick(FloatingActionButton fab) {
        fab.show();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SendCircleActivity.class);
                startActivity(intent);
            }
        });
    }
}
