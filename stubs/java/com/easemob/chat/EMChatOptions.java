// Stand-in for the chat SDK (not served here): notice options of the chat client that talks to the
// project's stand-in server (stubs/java/standin). The values are only kept.
package com.easemob.chat;

public class EMChatOptions {
    private boolean notifyBySoundAndVibrate;
    private boolean useSpeaker;
    private boolean noticedByVibrate;
    private boolean showNotificationInBackground;

    EMChatOptions() {
    }

    public void setNotifyBySoundAndVibrate(boolean value) {
        notifyBySoundAndVibrate = value;
    }

    public void setUseSpeaker(boolean value) {
        useSpeaker = value;
    }

    public void setNoticedByVibrate(boolean value) {
        noticedByVibrate = value;
    }

    public void setShowNotificationInBackgroud(boolean value) {
        showNotificationInBackground = value;
    }
}
