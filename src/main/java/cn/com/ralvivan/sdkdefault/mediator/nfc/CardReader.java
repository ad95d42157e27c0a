package cn.com.ralvivan.sdkdefault.mediator.nfc;

import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The IsoDep link to the card that ReadIdentityTask reads through. The files it has read wait in
 * cache under their index.
 */
class CardReader {
    static final Map<Integer, byte[]> cache = new ConcurrentHashMap<>();

    private final IsoDep isoDep;

    CardReader(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    /**
     * The card's answer (data, then the status word), or null when it did not answer.
     */
    byte[] transceive(byte[] command) {
        try {
            if (!isoDep.isConnected()) {
                isoDep.connect();
            }
            return isoDep.transceive(command);
        } catch (IOException e) {
            DeviceLog.log("SENTER.NFC_CARD_LOG", "transceive: " + e);
            return null;
        }
    }

    void stop() {
        try {
            isoDep.close();
        } catch (IOException e) {
            DeviceLog.log("SENTER.NFC_CARD_LOG", "close: " + e);
        }
    }
}
