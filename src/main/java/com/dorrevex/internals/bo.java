package com.dorrevex.internals;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Per-install device id, one instance per app key, kept in the context's SharedPreferences. */
public class bo {
    private static final Map<String, bo> instances = new HashMap<String, bo>();

    private Context context;
    private final String appKey;

    private bo(String appKey) {
        this.appKey = appKey;
    }

    /** The instance for this app key (made on first use); it keeps using the latest context given. */
    public static synchronized bo a(Context context, String appKey) {
        bo device = instances.get(appKey);
        if (device == null) {
            device = new bo(appKey);
            instances.put(appKey, device);
        }
        Context app = context.getApplicationContext();
        device.context = app != null ? app : context;
        return device;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("com.dorrevex.device", Context.MODE_PRIVATE);
    }

    /** The kept device id, or "" when none was made yet. */
    public synchronized String a_4() {
        return preferences().getString("device_id_" + appKey, "");
    }

    /** Makes a random device id and keeps it, unless one is kept already. */
    public synchronized void a_5() {
        if ("".equals(a_4())) {
            preferences().edit().putString("device_id_" + appKey, UUID.randomUUID().toString()).apply();
        }
    }
}
