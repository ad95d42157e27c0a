package cn.com.ralvivan.sdkdefault.mediator.nfc;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Reads ID cards brought to the phone's NFC.
 */
public final class IdentityCardManager {
    Handler clientHandler;
    Context context;
    String host;
    int port;
    String key = "";

    public IdentityCardManager(Handler clientHandler, Context context) {
        this.clientHandler = clientHandler;
        this.context = context;
    }

    public void setServer(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getServerAddress() {
        return host;
    }

    public int getServerPort() {
        return port;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean enableSystemNFCMessage() {
        return false;
    }

    public void disableSystemNFCMessage() {
    }

    public static boolean isNfcIntent(Intent intent) {
        return false;
    }

    public void readCardWithIntent(Intent intent) {
    }
}
