package cn.com.ralvivan.mediator;

import android.content.Intent;

/**
 * Reads ID cards brought to the phone's NFC; the card arrives as a tag intent.
 */
public interface INFCardReader {
    void DisableSystemNFCMessage();

    boolean EnableSystemNFCMessage();

    String getServerAddress();

    int getServerPort();

    boolean isNFC(Intent intent);

    void readCardWithIntent(Intent intent);

    void setKey(String key);

    void setTheServer(String server, int port);
}
