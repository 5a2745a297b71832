// Stand-in for the Luban image compression library (not served here): scales a picture down and
// writes it as a JPEG into the cache folder, off the main thread.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Scales the loaded image down by a power-of-two sample size until its long side fits 1920 pixels
 * for FIRST_GEAR or 1280 otherwise, then writes it as a quality-60 JPEG under a timestamped name
 * in the cache folder on a new thread. It posts onStart, then onSuccess or onError, to the main
 * looper.
 */
public class Luban {
    public static final int FIRST_GEAR = 1;
    public static final int THIRD_GEAR = 3;

    private static long lastStamp;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private File file;
    private int gear = THIRD_GEAR;
    private OnCompressListener listener;

    private Luban(Context context) {
        this.context = context;
    }

    public static Luban get(Context context) {
        return new Luban(context);
    }

    public Luban load(File file) {
        this.file = file;
        return this;
    }

    public Luban putGear(int gear) {
        this.gear = gear;
        return this;
    }

    public Luban setCompressListener(OnCompressListener listener) {
        this.listener = listener;
        return this;
    }

    public void launch() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File out = compress();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(out);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    private File compress() throws IOException {
        int maxSide = gear == FIRST_GEAR ? 1920 : 1280;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        if (longSide <= 0) {
            throw new IOException("无法读取图片: " + file);
        }
        int sample = 1;
        while (longSide / sample > maxSide) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            throw new IOException("无法读取图片: " + file);
        }
        File out = new File(context.getCacheDir(), "luban_" + nextStamp() + ".jpg");
        FileOutputStream stream = new FileOutputStream(out);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
        } finally {
            stream.close();
        }
        return out;
    }

    /** The current time in ms, but never the same twice, so files compressed together don't collide. */
    private static synchronized long nextStamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }
}
