// Stand-in for the chat SDK (not served here): result callback of the chat calls, which talk to the
// project's stand-in server (stubs/java/standin).
package com.easemob;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
