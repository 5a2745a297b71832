/*
 * Shows one chat conversation and sends text messages into it. init takes the peer's username from
 * the intent and registers with MainActivity. initData then looks the peer up through the social
 * API and loads the avatar; only after that does it call downloadData, which rebuilds mData from
 * the EMConversation. Sending adds the message to the conversation first, then appends it at once
 * through getLastMessageShow, while update() rebuilds the whole list. mData is shared by reference
 * with MyAdapter, so every path changes it in place rather than replacing it.
 */
package lorbetor.czzs.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import lorbetor.czzs.Beam.CoseItem;
import lorbetor.czzs.MyApplication;
import lorbetor.czzs.adapter.MyAdapter;
import lorbetor.czzs.util.ArrownockUtil;
import lorbetor.czzs.util.Observer;
import lorbetor.shejiao.R;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.social.AnSocialMethod;
import com.dorrevex.social.IAnSocialCallback;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.SimpleResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat screen for the conversation with the user named by the "username" extra. As an Observer it
 * is attached to MainActivity in init and detached again in onDestroy; each update() re-reads the
 * conversation.
 */
public class CoseActivity extends ActivityBase implements Observer{
    String TAG = "CoseActivity";
    Toolbar mToolbar;
    EditText et_content;
    Button bt_submit;
    private ListView mListView;
    private MyAdapter mAdapter;
    Activity mContext;
    SharedPreferences sp;

    /**
     * Fetched once in init from the username extra and read by downloadData and
     * getLastMessageShow; the send handler fetches the same conversation again by name.
     */
    EMConversation mConversation;
    /**
     * Null until the avatar request succeeds, so rows built after a failed lookup or image load
     * carry no icon.
     */
    Bitmap otherUserIcon;
    String username;
    /**
     * Set from the search result's id and copied into each row as otherId by downloadData; it
     * stays null if the lookup fails.
     */
    String otherUserId;
    String requstURL = "http://api.dorrevex.com/v1/im/history.json";
    String nowMessage = "";
    /**
     * The same list instance is handed to MyAdapter in initView and is only cleared and refilled,
     * so the adapter keeps seeing its contents.
     */
    List<CoseItem> mData = new ArrayList<>();
    String extUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cose_layout);
        // init must run first because initData reads username and mContext. findView must come
        // before initView, and initView creates mAdapter before initData's callbacks can reach
        // downloadData.
        init();
        findView();
        initView();
        initData();
    }

    private void initData() {
        Map<String,Object> params = new HashMap<>();
        params.put("username",username);
        try {
            // Every failure answer still leads to downloadData, so the history appears without
            // peer id or avatar. An ArrownockException thrown while sending leaves the list empty
            // until update() runs.
            ArrownockUtil.getAnSocial(mContext).sendRequest("users/search.json", AnSocialMethod.GET, params,
                    new IAnSocialCallback() {
                        @Override
                        public void onFailure(JSONObject jsonObject) {
                            Log.i("MessageAdapter", "失败：" + jsonObject.toString());
                            downloadData();
                        }

                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            Log.i("MessageAdapter", "成功：" + jsonObject.toString());
                            try {
                                // An empty "users" array makes get(0) throw JSONException, which
                                // is caught below, where the history is loaded without the avatar.
                                JSONObject tmpUser = (JSONObject) jsonObject.getJSONObject("response")
                                        .getJSONArray("users").get(0);
                                otherUserId = tmpUser.getString("id");
                                extUserId = tmpUser.getString("extUserId");
                                // Replaces the fixed label set in initView with the peer's
                                // extUserId once the user is found.
                                mToolbar.setTitle(extUserId);
                                String photourl = tmpUser.getJSONObject("photo").getString("url");
                                Request<Bitmap> request = NoHttp.createImageRequest(photourl, RequestMethod.GET);
                                // History is loaded once the avatar has arrived, so every row built
                                // by downloadData carries the icon; without the avatar it is loaded
                                // all the same.
                                MyApplication.getRequestQueue().add(1, request, new SimpleResponseListener<Bitmap>() {
                                    @Override
                                    public void onSucceed(int what, Response<Bitmap> response) {
                                        otherUserIcon = response.get();
                                        downloadData();
                                    }

                                    @Override
                                    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
                                        downloadData();
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                                downloadData();
                            }
                        }
                    });
        } catch (ArrownockException e) {
            e.printStackTrace();
        }
    }

    private void init() {
        mContext = this;
        sp = getSharedPreferences("user",MODE_PRIVATE);
        username = getIntent().getStringExtra("username");
        mConversation = EMChatManager.getInstance().getConversation(username);
        // Subscribes this screen to update() calls; it is paired with Detach in onDestroy.
        MainActivity.Attach(this);
    }

    private void downloadData() {
        // Only a text body has words to show; any other message shows an empty row.
        List<EMMessage> msgs = mConversation.getAllMessages();
        // Clearing first makes each call a full rebuild, so repeated update() calls do not
        // duplicate rows.
        mData.clear();
        for (EMMessage msg:msgs){
            CoseItem tmpItem = new CoseItem();
            // Outgoing messages become "send" rows and every other direction becomes a "get" row.
            if (msg.direct== EMMessage.Direct.SEND)
                tmpItem.type = "send";
            else
                tmpItem.type = "get";
            tmpItem.time = msg.getMsgTime();
            tmpItem.message = msg.getBody() instanceof TextMessageBody
                    ? ((TextMessageBody) msg.getBody()).getMessage() : "";
            tmpItem.otherUserIcon = otherUserIcon;
            tmpItem.otherId = otherUserId;
            mData.add(tmpItem);
        }
        mAdapter.notifyDataSetChanged();
        // mData.size() is one past the last index, so the scroll ends on the newest row.
        mListView.smoothScrollToPosition(mData.size());
        // Runs after the rows are built, so opening or updating the chat clears its unread count.
        mConversation.markAllMessagesAsRead();
    }

    private void initView() {
        mToolbar.setTitle("私信");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mToolbar.setTitleTextColor(Color.WHITE);
        mAdapter = new MyAdapter(mContext,mData);
        mListView.setAdapter(mAdapter);
        // Makes the list follow newly added rows when it is already scrolled to the bottom.
        mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        bt_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // addMessage puts the message into the local history before sendMessage, so
                // getLastMessageShow below finds it as the last message without waiting for the
                // network.
                EMConversation conversation = EMChatManager.getInstance().getConversation(username);
                EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
                TextMessageBody txtBody = new TextMessageBody(et_content.getText().toString());
                message.addBody(txtBody);
                // The receipt is the same username whose conversation this screen shows.
                message.setReceipt(username);
                conversation.addMessage(message);
                EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(int i, String s) {
                        // Only failure reaches the user; the row already appended for the message
                        // stays in the list.
                        Toast.makeText(mContext,"发送失败",Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onProgress(int i, String s) {
                        Log.i("CoseActivity","Progress："+i+"|"+s);
                    }
                });
                // The input is cleared and the row appended right away, not on send success.
                et_content.setText("");
                getLastMessageShow();
            }
        });
    }

    private void findView() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar_coselayout);
        et_content = (EditText) findViewById(R.id.et_message_coselayout);
        bt_submit = (Button) findViewById(R.id.bt_send_coselayout);
        mListView = (ListView) findViewById(R.id.listview_coselayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainActivity.Detach(this);
    }

    /**
     * Appends only the newest message instead of rebuilding the list. It reads the body as a
     * TextMessageBody, which is the kind the send handler creates. Unlike downloadData, it gives
     * the icon only to incoming rows and never sets otherId.
     */
    public void getLastMessageShow(){
        EMMessage msg = mConversation.getLastMessage();
        CoseItem tmpItem = new CoseItem();
        if (msg.direct== EMMessage.Direct.SEND)
            tmpItem.type = "send";
        else {
            tmpItem.type = "get";
            tmpItem.otherUserIcon = otherUserIcon;
        }
        tmpItem.time = msg.getMsgTime();
        TextMessageBody messageBody = (TextMessageBody) msg.getBody();
        tmpItem.message = messageBody.getMessage();
        Log.i(TAG,"最后一条消息:"+tmpItem.message);
        mData.add(tmpItem);
        mAdapter.notifyDataSetChanged();
        mListView.smoothScrollToPosition(mData.size());
    }

    @Override
    public void update() {
        downloadData();
    }
}
