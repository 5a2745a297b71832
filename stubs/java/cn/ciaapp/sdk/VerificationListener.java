// Stand-in for the CIA phone-check SDK (not served here): reports the state of a phone check.
package cn.ciaapp.sdk;

public interface VerificationListener {
    void onStateChange(int status, String message, String phone);
}
