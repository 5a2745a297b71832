package lorbetor.czzs;

import android.app.Activity;
import android.app.Application;

import com.easemob.chat.EMChat;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.rest.RequestQueue;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activities that add themselves, so exit() can finish them all, and hands out the one
 * shared request queue.
 */
public class MyApplication extends Application {
    private static List<Activity> mActivities = new ArrayList<>();
    private static RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        EMChat.getInstance().init(this);
    }

    public static void addActivity(Activity activity) {
        mActivities.add(activity);
    }

    /**
     * Finishes every added activity; the process itself keeps running.
     */
    public static void exit() {
        for (Activity activity : mActivities) {
            activity.finish();
        }
        mActivities.clear();
    }

    public static synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = NoHttp.newRequestQueue();
        }
        return mRequestQueue;
    }
}
