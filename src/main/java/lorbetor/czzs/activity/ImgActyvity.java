/*
 * Full-screen viewer that downloads the image named by the "imgpath" extra, shows it, and closes
 * on a tap of the image.
 */
package lorbetor.czzs.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import lorbetor.czzs.MyApplication;
import lorbetor.shejiao.R;

import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.CacheMode;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.SimpleResponseListener;

public class ImgActyvity extends ActivityBase {

    ImageView iv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.img_layout);
        findView();
        initView();
    }

    private void findView() {
        iv = (ImageView) findViewById(R.id.img_imglayout);
        // Set in findView, before any request is made, so the screen can be closed even if the
        // image never loads.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        String imgpath = getIntent().getStringExtra("imgpath");
        Request<Bitmap> request = NoHttp.createImageRequest(imgpath, RequestMethod.GET);
        // Skips the cache so each opening fetches the image from the network.
        request.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
        // The bitmap is set when it arrives; on failure the view keeps whatever the layout gives
        // it.
        MyApplication.getRequestQueue().add(1, request, new SimpleResponseListener<Bitmap>() {
            @Override
            public void onSucceed(int what, Response<Bitmap> response) {
                iv.setImageBitmap(response.get());
            }

            @Override
            public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {

            }
        });
    }

}
