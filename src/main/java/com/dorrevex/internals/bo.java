package com.dorrevex.internals;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Per-install device id, one instance per app key, kept in the context's SharedPreferences. */
public class bo {
    private static final Map<String, bo> b = new HashMap<String, bo>();

    private Context c;
    private final String d;

    private bo(String appKey) {
        d = appKey;
    }

    /** The instance for this app key (made on first use); it keeps using the latest context given. */
    public static synchronized bo a(Context context, String appKey) {
        bo o = b.get(appKey);
        if (o == null) {
            o = new bo(appKey);
            b.put(appKey, o);
        }
        Context app = context.getApplicationContext();
        o.c = app != null ? app : context;
        return o;
    }

    private SharedPreferences e() {
        return c.getSharedPreferences("com.dorrevex.device", Context.MODE_PRIVATE);
    }

    /** The kept device id, or "" when none was made yet. */
    public synchronized String a_4() {
        return e().getString("device_id_" + d, "");
    }

    /** Makes a random device id and keeps it, unless one is kept already. */
    public synchronized void a_5() {
        if ("".equals(a_4())) {
            e().edit().putString("device_id_" + d, UUID.randomUUID().toString()).apply();
        }
    }
}
