// Stand-in for the chat SDK (not served here): group part of the chat client that talks to the
// project's stand-in server (stubs/java/standin).
package com.easemob.chat;

public class EMGroupManager {
    private static final EMGroupManager instance = new EMGroupManager();

    private EMGroupManager() {
    }

    public static EMGroupManager getInstance() {
        return instance;
    }

    public void loadAllGroups() {
        // The app has no groups and the stand-in server keeps none: nothing to load.
    }
}
