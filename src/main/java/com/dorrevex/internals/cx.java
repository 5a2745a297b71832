package com.dorrevex.internals;

/** Process-wide settings. */
public class cx {
    /** Host set by DeviceManager.setHost; null until then. */
    public static String a;

    /** Whether a per-install device id is made and sent with users/create and users/auth. */
    public static boolean a_4 = true;
}
