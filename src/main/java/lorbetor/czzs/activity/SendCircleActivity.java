/*
 * Lets the user write a text post with up to four gallery pictures and publish it to one fixed
 * wall through the social client returned by ArrownockUtil. Four image views act as slots. Tapping
 * an empty slot opens a content picker whose request code is the slot index, and onActivityResult
 * stores the chosen path in mImgPath and shows a preview. Tapping a filled slot clears it. The
 * post menu item either sends the text alone, or compresses and uploads each filled slot, gathers
 * the photo ids in mImgIds, and sends the post once the last upload succeeds; the fields used by
 * these callbacks are reset on each tap, and a successful post finishes the activity.
 */
package lorbetor.czzs.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import lorbetor.czzs.util.ArrownockResponse;
import lorbetor.czzs.util.ArrownockUtil;
import lorbetor.czzs.util.ImageUtil;
import lorbetor.czzs.util.MDStatusBarCompat;
import lorbetor.shejiao.R;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.social.AnSocialMethod;
import com.dorrevex.social.IAnSocialCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/*
*发表新圈子的页面
* */
public class SendCircleActivity extends ActivityBase {


    /**
     * The activity itself, kept so the anonymous listeners and upload callbacks can show toasts on
     * it and call finish.
     */
    Activity mContext;
    Toolbar mToolbar;
    EditText et_content;
    ImageView img1;
    ImageView img2;
    ImageView img3;
    ImageView img4;

    /**
     * A null entry marks an empty slot. The index is the slot number, which is also the request
     * code passed to startActivityForResult and read back in onActivityResult.
     */
    String[] mImgPath = new String[4];      //每个图片的地址
    String[] mImgIds = new String[4];       //每个图片的id
    /**
     * Counts images still to upload. Each tap on post starts it from zero; it goes up once per
     * filled slot and down once per successful upload, and the post is sent when it reaches zero.
     */
    int mImg_lenth = 0;
    /**
     * Next free entry in mImgIds, from zero on each tap. It advances on every upload success, even
     * when the id could not be read from the response.
     */
    int mImg_id_index = 0;
    /**
     * Counts taps on post. Upload answers that belong to an earlier tap are dropped.
     */
    int mTap = 0;
    /**
     * The "user" preferences, read for "id" (upload owner and post author) and "extUserId". A
     * missing key yields an empty string, which is sent as is.
     */
    SharedPreferences sp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sendcircle_layout);
        MDStatusBarCompat.setStatusBar(this);

        mContext = this;
        sp = getSharedPreferences("user", Context.MODE_PRIVATE);
        // findView has to run before initView, because initView configures mToolbar, which
        // findView assigns.
        findView();
        initView();
    }

    private void initView() {
        mToolbar.setTitle("新圈子");
        setSupportActionBar(mToolbar);

        // getSupportActionBar only returns the toolbar-backed bar after setSupportActionBar on the
        // line above, so these two calls must stay in this order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mToolbar.setTitleTextColor(Color.WHITE);
    }


    private void findView() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar_sendcircle);
        et_content = (EditText) findViewById(R.id.et_content_sendcircle);
        img1 = (ImageView) findViewById(R.id.iv_img1_sendcircle);
        img2 = (ImageView) findViewById(R.id.iv_img2_sendcircle);
        img3 = (ImageView) findViewById(R.id.iv_img3_sendcircle);
        img4 = (ImageView) findViewById(R.id.iv_img4_sendcircle);
        setImgClick();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is created in code and always shown in the toolbar. Its click listener holds
        // the whole send flow, both with and without pictures.
        MenuItem sendcirclr = menu.add("发表");
        sendcirclr.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        //发表圈子按钮
        sendcirclr.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                final String TAG = "SendCircle";
                Log.i(TAG, "发表圈子按钮被电击");
                // The tap number is captured in a final local so that every callback started by
                // this tap can compare it with mTap later. Example: tap 1 starts two uploads and
                // the user taps again, so mTap becomes 2; a late answer from tap 1 then sees 1 !=
                // 2 and returns at the check in success.
                final int tap = ++mTap;
                mImg_lenth = 0;
                mImg_id_index = 0;
                // A fresh array keeps the ids uploaded for an earlier tap out of this post's
                // photo_ids.
                mImgIds = new String[4];
                //查看有图片几张
                for (String aMImgPath : mImgPath) {
                    if (aMImgPath != null) {
                        mImg_lenth++;
                    }
                }
                //如果有图片,就把图片上传,得到返回的图片id
                if (mImg_lenth != 0) {

                    // Each filled slot starts its own compression and upload. They run
                    // independently, so they can finish in any order.
                    for (String aMImgPath : mImgPath) {
                        if (aMImgPath != null) {

                            //这里用了Luban库压缩图片
                            Luban.get(mContext)
                                    .load(new File(aMImgPath))
                                    .putGear(Luban.THIRD_GEAR)
                                    .setCompressListener(new OnCompressListener() {
                                        @Override
                                        public void onStart() {
                                        }

                                        //压缩成功后调用此方法
                                        @Override
                                        public void onSuccess(File imgfile) {
                                            // The compressed file is opened as a stream, and
                                            // uploadImage sends that stream with the user id from
                                            // preferences.
                                            InputStream is;
                                            try {
                                                is = new FileInputStream(imgfile);
                                                ArrownockUtil.uploadImage(new ArrownockResponse() {
                                                    @Override
                                                    public void success(JSONObject response) {
                                                        // The answer belongs to an earlier tap, so it must
                                                        // not touch the counters or ids of the current one.
                                                        if (tap != mTap) {
                                                            return;
                                                        }
                                                        Log.i(TAG, "图片上传成功" + response.toString());
                                                        String img_id;
                                                        try {
                                                            img_id = response.getJSONObject("response")
                                                                    .getJSONObject("photo")
                                                                    .getString("id");
                                                            // Ids are stored in the order uploads finish, not in
                                                            // slot order. If parsing fails, this entry stays
                                                            // null and the join below skips it.
                                                            mImgIds[mImg_id_index] = img_id;
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }

                                                        mImg_id_index++;
                                                        mImg_lenth--;
                                                        //如果图片上传完毕,就发表圈子
                                                        if (mImg_lenth == 0) {
                                                            Map<String, Object> params = new HashMap<>();
                                                            params.put("title", "public墙贴");
                                                            params.put("content", et_content.getText().toString());
                                                            params.put("user_id", sp.getString("id", ""));
                                                            params.put("ext_user_id", sp.getString("extUserId", ""));
                                                            // The same wall id literal is used in the text-only
                                                            // branch below, so posts with and without pictures
                                                            // go to one wall.
                                                            params.put("wall_id", "5796b4298a797b836843d224");
                                                            //这个StringBuffer是用来拼接图片id用的
                                                            StringBuffer imgids = new StringBuffer();
                                                            for (String mid : mImgIds) {
                                                                if (mid != null) {
                                                                    imgids.append(mid + ",");
                                                                }
                                                            }
                                                            // The join adds a comma after every id, and the
                                                            // substring drops the last character. Example: ids
                                                            // "a" and "b" become "a,b," and then "a,b".
                                                            params.put("photo_ids", imgids.toString().substring(0, imgids.length() - 1));
                                                            try {
                                                                // The same endpoint and method as the text-only
                                                                // branch, plus photo_ids. On failure the activity
                                                                // stays open with its slots filled, so the user can
                                                                // tap post again.
                                                                ArrownockUtil.getAnSocial(mContext).sendRequest("posts/create.json",
                                                                        AnSocialMethod.POST, params, new IAnSocialCallback() {
                                                                    @Override
                                                                    public void onFailure(JSONObject response) {
                                                                        Log.i(TAG, "失败：" + response.toString());
                                                                        Toast.makeText(mContext, "发表失败", Toast.LENGTH_LONG).show();
                                                                    }

                                                                    @Override
                                                                    public void onSuccess(JSONObject response) {
                                                                        Log.i(TAG, "成功：" + response.toString());
                                                                        Toast.makeText(mContext, "发表成功", Toast.LENGTH_LONG).show();
                                                                        mContext.finish();
                                                                    }
                                                                });
                                                            } catch (ArrownockException e) {
                                                                // sendRequest threw before any callback ran. The
                                                                // Snackbar is anchored to the toolbar, and the
                                                                // activity stays open.
                                                                Snackbar.make(mToolbar, "请检查网络", Snackbar.LENGTH_LONG).show();
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void failure(JSONObject response) {
                                                        // The counter is not lowered on failure, so one
                                                        // failed image keeps the post from being sent;
                                                        // the user is told and may tap post again.
                                                        Log.i(TAG, "图片上传失败" + response.toString());
                                                        Toast.makeText(mContext, "发表失败", Toast.LENGTH_LONG).show();
                                                    }

                                                    @Override
                                                    public Context getContext() {
                                                        return mContext;
                                                    }
                                                }, is, sp.getString("id", ""));
                                                // This toast runs once per image whose upload
                                                // starts, so two pictures show it twice.
                                                Toast.makeText(mContext, "发表中", Toast.LENGTH_LONG).show();
                                            } catch (FileNotFoundException e) {
                                                // A missing compressed file is only logged. The
                                                // counter stays above zero, so this tap never sends
                                                // the post.
                                                e.printStackTrace();
                                            } catch (ArrownockException e) {
                                                Snackbar.make(mToolbar, "请检查网络", Snackbar.LENGTH_LONG).show();
                                                e.printStackTrace();
                                            }
                                        }

                                        //压缩过程中出错,调用此方法
                                        @Override
                                        public void onError(Throwable e) {
                                            // A compression error also leaves the counter above
                                            // zero, so the post is not sent for this tap.
                                            Toast.makeText(mContext, "发表失败", Toast.LENGTH_LONG).show();
                                        }
                                    }).launch();

                        }
                    }

                } else {
                    // Text-only branch, taken when every slot is null. The content is not trimmed,
                    // so only an exactly empty field is rejected.
                    String content = et_content.getText().toString();
                    if (content.equals("")) {
                        Toast.makeText(mContext, "请输入内容", Toast.LENGTH_LONG).show();
                    } else {
                        // The toast is shown before the request, and the params match the picture
                        // branch except for photo_ids.
                        Toast.makeText(mContext, "发表中", Toast.LENGTH_LONG).show();
                        //发表无图动态
                        Map<String, Object> params = new HashMap<>();
                        params.put("title", "public墙贴");
                        params.put("content", content);
                        params.put("user_id", sp.getString("id", ""));
                        params.put("ext_user_id", sp.getString("extUserId", ""));
                        params.put("wall_id", "5796b4298a797b836843d224");

                        try {
                            ArrownockUtil.getAnSocial(mContext).sendRequest("posts/create.json", AnSocialMethod.POST,
                                    params, new IAnSocialCallback() {
                                        @Override
                                        public void onFailure(JSONObject response) {
                                            Log.i(TAG, "发表无图动态失败：" + response.toString());
                                            Toast.makeText(mContext, "发表失败", Toast.LENGTH_LONG).show();
                                        }

                                        @Override
                                        public void onSuccess(JSONObject response) {
                                            Log.i(TAG, "发表无图动态成功：" + response.toString());
                                            Toast.makeText(mContext, "发表成功", Toast.LENGTH_LONG).show();
                                            // The activity closes only on success. On failure the
                                            // text stays in the field for another try.
                                            mContext.finish();
                                        }
                                    });
                        } catch (ArrownockException e) {
                            // sendRequest threw synchronously, so neither callback runs for this
                            // tap.
                            Snackbar.make(mToolbar, "请检查网络", Snackbar.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }

                }
                return true;
            }
        });
        return true;
    }

    /*---------------------------为4个图片ImageView设置点击事件-----------------------------------*/
    private void setImgClick() {
        // Each tag is a state flag read by setImg: the string "true" means the slot is filled, and
        // any other value, such as "flase", means it is empty.
        img1.setTag("flase");
        img2.setTag("flase");
        img3.setTag("flase");
        img4.setTag("flase");

        img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each listener passes its own slot index, 0 to 3, which setImg uses for mImgPath
                // and as the picker request code.
                setImg(img1, 0);
            }
        });
        img2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setImg(img2, 1);
            }
        });
        img3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setImg(img3, 2);
            }
        });
        img4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setImg(img4, 3);
            }
        });
    }

    /*----------------------------单击图片按钮,所做的事情------------------------*/
    //如果图片已经设置了,就点击能删除这个图片
    private void setImg(ImageView iv, int position) {
        // A filled slot is emptied on tap: the add icon comes back, the path is cleared so the
        // post flow skips this slot, and the tag returns to empty.
        if (iv.getTag().equals("true")) {
            iv.setImageResource(R.mipmap.icon_add_img);
            if (mImgPath[position] != null) {
                mImgPath[position] = null;
            }
            iv.setTag("flase");
        }
        //否则就去获取图片
        else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // The request code is the slot index, so onActivityResult can tell which view and path
            // entry to fill.
            startActivityForResult(intent, position);
            // The tag becomes "true" when the picker opens, before any result arrives. The next
            // tap on this slot therefore takes the clearing branch whether or not a picture was
            // chosen.
            iv.setTag("true");
        }
    }

    /*------------------------从图库中用户返回时,所做的事情------------------------*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final String TAG = "SendCircle";
        // The picker returned no Intent, so mImgPath and the preview keep their earlier values.
        if (data == null) {
            Log.i(TAG, "用户没有选择图片");
        } else {
            String imagFilePath;
            // The request code maps back to the slot that started the picker. Codes other than 0
            // to 3 are ignored.
            if (requestCode == 0) {
                // The path stored here is the one the post flow later compresses and uploads. The
                // preview bitmap is built from the same path.
                imagFilePath = ImageUtil.getFilePathFromGallery(this, data);
                mImgPath[0] = imagFilePath;
                img1.setImageBitmap(ImageUtil.getBitmapInMemory(imagFilePath));
            } else if (requestCode == 1) {
                imagFilePath = ImageUtil.getFilePathFromGallery(this, data);
                mImgPath[1] = imagFilePath;
                img2.setImageBitmap(ImageUtil.getBitmapInMemory(imagFilePath));
            } else if (requestCode == 2) {
                imagFilePath = ImageUtil.getFilePathFromGallery(this, data);
                mImgPath[2] = imagFilePath;
                img3.setImageBitmap(ImageUtil.getBitmapInMemory(imagFilePath));
            } else if (requestCode == 3) {
                imagFilePath = ImageUtil.getFilePathFromGallery(this, data);
                mImgPath[3] = imagFilePath;
                img4.setImageBitmap(ImageUtil.getBitmapInMemory(imagFilePath));
            }
        }
    }


}
