/*
 * Adapts the NFC reader interface onto an IdentityCardManager that is built from the same handler
 * and context, and passes each call straight through. isNFC uses a static check on the intent, so
 * it does not depend on the manager instance. readCardWithIntent hands the intent to the manager
 * to read.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import cn.com.ralvivan.mediator.INFCardReader;
import cn.com.ralvivan.sdkdefault.mediator.nfc.IdentityCardManager;

public class NCardRead implements INFCardReader {
    private IdentityCardManager mNFCardReader;

    public NCardRead(Handler handler, Context context) {
        this.mNFCardReader = new IdentityCardManager(handler, context);
    }

    @Override
    public void DisableSystemNFCMessage() {
        mNFCardReader.disableSystemNFCMessage();
    }

    @Override
    public boolean EnableSystemNFCMessage() {
        return mNFCardReader.enableSystemNFCMessage();
    }

    @Override
    public String getServerAddress() {
        return mNFCardReader.getServerAddress();
    }

    @Override
    public int getServerPort() {
        return mNFCardReader.getServerPort();
    }

    @Override
    public boolean isNFC(Intent intent) {
        return IdentityCardManager.isNfcIntent(intent);
    }

    @Override
    public void readCardWithIntent(Intent intent) {
        mNFCardReader.readCardWithIntent(intent);
    }

    @Override
    public void setKey(String key) {
        mNFCardReader.setKey(key);
    }

    @Override
    public void setTheServer(String server, int port) {
        mNFCardReader.setServer(server, port);
    }
}
