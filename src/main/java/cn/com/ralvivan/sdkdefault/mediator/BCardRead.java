/*
 * Adapts the Bluetooth reader interface onto a BlueCardWorker, which it creates in its constructor
 * and forwards each call to. Registering a card opens the Bluetooth link to the given address.
 * readCard starts the worker's server session through initialize. setTheServer should come before
 * readCard, because the connection thread that initialize starts reads the stored server address
 * and port.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.mediator.IBluetoothReader;
import cn.com.ralvivan.sdkdefault.mediator.nfc.BlueCardWorker;

public class BCardRead implements IBluetoothReader {
    private BlueCardWorker mBlueCardReader;

    /**
     * Creating the worker starts its background handler thread right away, so each reader instance
     * owns one running thread.
     */
    public BCardRead(Handler handler, Context context) {
        mBlueCardReader = new BlueCardWorker(handler, context);
    }

    @Override
    public void cardPowerOff() {
        mBlueCardReader.cardPowerOff();
    }

    @Override
    public boolean cardPowerOn() {
        return mBlueCardReader.cardPowerOn();
    }

    @Override
    public String getServerAddress() {
        return mBlueCardReader.getServerAddress();
    }

    @Override
    public int getServerPort() {
        return mBlueCardReader.getServerPort();
    }

    /**
     * Nothing is read synchronously here. initialize resets the worker's state and starts a thread
     * that connects to the configured server, and progress is reported later through handler
     * messages.
     */
    @Override
    public void readCard() {
        mBlueCardReader.initialize();
    }

    @Override
    public String readCardInfo() {
        return mBlueCardReader.readCardInfo();
    }

    @Override
    public boolean registerBlueCard(String macAddress) {
        return mBlueCardReader.connectBluetooth(macAddress);
    }

    @Override
    public void setKey(String key) {
        mBlueCardReader.setKey(key);
    }

    @Override
    public void setTheServer(String server, int port) {
        mBlueCardReader.setServer(server, port);

    }

    @Override
    public byte[] transmitCard(byte[] commandAPDUs) {
        return mBlueCardReader.transmitCard();
    }

    @Override
    public String writeScaleCard(String expectPublisher, String expectAuthority, String startTime) {
        return mBlueCardReader.writeScaleCard();
    }
}
