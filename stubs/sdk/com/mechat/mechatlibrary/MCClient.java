// Stand-in for the Mechat chat SDK (com.mechat.mechatlibrary): the chat client. Here no chat
// screen is opened: startMCConversationActivity only marks the user online and answers true;
// letUserOffline marks the user offline (state kept per process).
package com.mechat.mechatlibrary;

public final class MCClient {
    private static final MCClient INSTANCE = new MCClient();
    private volatile boolean online;

    private MCClient() {
    }

    public static MCClient getInstance() {
        return INSTANCE;
    }

    public boolean startMCConversationActivity(MCOnlineConfig config) {
        online = true;
        return true;
    }

    public void letUserOffline() {
        online = false;
    }
}
