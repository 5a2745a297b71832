/*
 * Runs the app once against a local StandInServer outside the test suite and saves what the first
 * screen draws. The screen qualifiers fix the size and density, and native graphics mode makes
 * drawing produce real pixels for the saved picture. The server URL must be set in DeviceManager,
 * SelectTableActivity and EMChat before any activity is built, so that the first requests already
 * go to it.
 */
package lorbetor.czzs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dorrevex.utils.DeviceManager;
import com.easemob.chat.EMChat;

import lorbetor.czzs.activity.SelectTableActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test; surefire's default patterns leave it out): starts the stand-in server, points the
 * settings at it, opens the launcher activity, follows it to the screen it opens and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Marked as a test only so the Robolectric runner can execute it.
     */
    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(0);
        DeviceManager.setHost(server.getHost());
        // A static field read by SelectTableActivity, so it has to be set before that activity is
        // created.
        SelectTableActivity.mainpath = server.getUrl() + "/main.json";
        EMChat.getInstance().setServer(server.getUrl());
        // Finds the launcher through the package manager the same way the platform launcher does,
        // instead of naming a class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Launcher " + launcher.getName() + " opened");
        // Follows one start only; a screen started by the second activity is not opened.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            System.out.println("It opened " + activity.getClass().getName());
        }
        // Runs work posted to the main looper so the screen has finished loading before it is
        // drawn.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // Sized from the decor view after setup; createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Resolved against the working directory, so the file lands in the target folder of the
        // directory the run starts from.
        File file = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
        server.stop();
    }
}
