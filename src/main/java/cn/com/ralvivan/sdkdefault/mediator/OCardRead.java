/*
 * Adapts the OTG card reader interface onto an NfcDeviceThread created in the constructor. Most
 * methods forward to a differently named method on that thread. Registering opens the reader,
 * readCard calls initialize, powering off calls reset, the key is stored as extra info, and the
 * server address and port come back through getHost and getPort.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.mediator.IOTGCardReader;
import cn.com.ralvivan.sdkdefault.mediator.nfc.NfcDeviceThread;

public class OCardRead implements IOTGCardReader {
    private NfcDeviceThread mOTGCardReader;

    public OCardRead(Handler handler, Context context) {
        mOTGCardReader = new NfcDeviceThread(handler, context);
    }

    @Override
    public void cardPowerOff() {
        mOTGCardReader.reset();
    }

    @Override
    public boolean cardPowerOn() {
        return mOTGCardReader.isTestMode();
    }

    @Override
    public String getServerAddress() {
        return mOTGCardReader.getHost();
    }

    @Override
    public int getServerPort() {
        return mOTGCardReader.getPort();
    }

    @Override
    public boolean registerOTGCard() {
        return mOTGCardReader.openReader();
    }

    @Override
    public void setKey(String key) {
        mOTGCardReader.setExtraInfo(key);
    }

    @Override
    public void setTheServer(String server, int port) {
        mOTGCardReader.setServer(server, port);
    }

    @Override
    public void readCard() {
        mOTGCardReader.initialize();
    }

    @Override
    public byte[] transmitCard(byte[] commandAPDUs) {
        return mOTGCardReader.getRawData();
    }
}
