/*
 * Lists the user's private-message conversations, one row per participant that has a stored
 * conversation, showing the unread count, the time and the last text. downloadData rebuilds the
 * list from the chat SDK when the activity is created, on each resume, and whenever MainActivity's
 * new-message receiver calls update. Those update calls come through the observer list, which this
 * activity joins in init and leaves in onDestroy. Tapping a row opens CoseActivity with that row's
 * username.
 */
package lorbetor.czzs.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import lorbetor.czzs.Beam.MessageItem;
import lorbetor.czzs.adapter.MessageAdapter;
import lorbetor.czzs.util.MDStatusBarCompat;
import lorbetor.czzs.util.Observer;
import lorbetor.shejiao.R;

import com.easemob.chat.EMChatDB;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MessageActivity extends ActivityBase implements Observer
{

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    Toolbar mToolbar;
    public Activity mContext;
    public SharedPreferences sp;
    List<MessageItem> mData = new ArrayList<>();
    MessageAdapter mAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_layout);

        init();
        findView();
        initView();
        downloadData();


    }

    private void init()
    {
        MDStatusBarCompat.setStatusBar(this);  //沉浸式状态栏
        mContext = this;
        // Registering here means a message that arrives while this screen is open refreshes it at
        // once. onDestroy removes the entry so the static list does not keep the finished
        // activity.
        MainActivity.Attach(this); //加入观察者
    }

    public void setAdapterOnClick()
    {
        mAdapter.setOnItemClickListener(new MessageAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                Intent intent = new Intent(mContext, CoseActivity.class);
                // The row is looked up in mData at click time, so the position must index the list
                // the adapter was built on; downloadData therefore sets this listener again on
                // each new adapter.
                String username = mData.get(position).username;
                intent.putExtra("username", username);
                startActivity(intent);
            }
        });
    }

    public void downloadData()
    {
        Log.i("MessageActivity", "downloadData被调用");
        //建立私信的信息
        mData.clear();
        // Every call replaces the old adapter with a fresh one over the cleared list.
        mAdapter = new MessageAdapter(mContext, mData);
        setAdapterOnClick();
        mRecyclerView.setAdapter(mAdapter);
        //获取到所有私信的username
        List<String> users = EMChatDB.getInstance().findAllParticipantsWithMsg();
        Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();


        //构造最新私信数据
        for (int i = 0; i < users.size(); i++)
        {

            // Pairs the i-th participant name with its conversation. A participant without one gets
            // no row.
            EMConversation con = conversations.get(users.get(i));
            if (con == null)
            {
                continue;
            }
            EMMessage lastMsg = con.getLastMessage();
            MessageItem item = new MessageItem();

            item.pending_msg = con.getUnreadMsgCount();//未读消息
            Log.i("MessageActivity", "DowloadData未读消息：" + con.getUnreadMsgCount());
            item.time = lastMsg.getMsgTime();
            // Only a text body has words to show; any other last message shows an empty line.
            item.last_message = lastMsg.getBody() instanceof TextMessageBody
                    ? ((TextMessageBody) lastMsg.getBody()).getMessage() : "";
            item.username = users.get(i);
            mData.add(item);
        }

        // Rows follow the order in which findAllParticipantsWithMsg returns the names.
        mAdapter.notifyDataSetChanged();
    }

    private void findView()
    {
        mToolbar = (Toolbar) findViewById(R.id.toolbar_messagelayout);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview_messagelayout);
    }

    private void initView()
    {
        mToolbar.setTitle("私信");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//显示左上角返回按钮

        //set Listener
        mToolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        // Opaque white in ARGB.
        mToolbar.setTitleTextColor(0xffffffff);


        MDStatusBarCompat.setStatusBar(this);//设置沉浸式状态栏

        mAdapter = new MessageAdapter(mContext, mData);
        mLinearLayoutManager = new LinearLayoutManager(mContext);
        // The layout manager is set once here and stays in place for the adapters that
        // downloadData later installs.
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        setAdapterOnClick();
    }


    @Override
    public void onResume()
    {
        Log.i("", "Fragment重新回到页面");
        super.onResume();
        downloadData();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        MainActivity.Detach(this);
    }

    //观察者接口,接受到message信息改变后，改变消息界面
    @Override
    public void update()
    {
        Log.i("MessageActivity", "update被调用");
        downloadData();
    }
}
