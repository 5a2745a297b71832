package lorbetor.czzs.util;

import android.app.Activity;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;

import lorbetor.shejiao.R;

/**
 * Colours the status bar to match the toolbar (Android 5.0 and later).
 */
public class MDStatusBarCompat {

    public static void setStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
        }
    }

    /**
     * For a screen with a drawer: the coordinator layout draws the status bar's colour.
     */
    public static void setDrawerToolbarTabLayout(Activity activity, CoordinatorLayout coordinatorLayout) {
        setStatusBar(activity);
        coordinatorLayout.setStatusBarBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
    }
}
