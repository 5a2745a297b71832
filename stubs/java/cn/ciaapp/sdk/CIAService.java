// Stand-in for the CIA phone-check SDK (not served here). This is a sign-in service, so this is a
// PLAIN stand-in: no call or code is made, every check is reported as passed (status 1000).
package cn.ciaapp.sdk;

import android.os.Handler;
import android.os.Looper;

public class CIAService {
    private static String pendingPhone;

    public static void startVerification(String phone, VerificationListener listener) {
        pendingPhone = phone;
        report(listener, phone);
    }

    public static void verifySecurityCode(String code, VerificationListener listener) {
        report(listener, pendingPhone);
    }

    public static void cancelVerification() {
        pendingPhone = null;
    }

    private static void report(final VerificationListener listener, final String phone) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onStateChange(1000, "验证成功", phone);
            }
        });
    }
}
