/*
 * Reads an ID card from an NFC tag by way of the decode server. readCardWithIntent sets the flags
 * and posts startReading to the manager's own HandlerThread. startReading connects a
 * ServerConnection, makes this object its callback and sends a type-0 packet holding a new RSA
 * public key. onReceive runs on the connection's receiving thread: the type-0 answer yields the
 * session key, the card files are read through ReadIdentityTask and sent AES-encrypted as a type-2
 * packet, and the decrypted answer is posted to the handler as card text and photo. Failures are
 * posted as 90000001 or 10002 codes, which IdentityCardManagerHandler retries against the static
 * retries counter.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.callback.BlueCardCallback;
import cn.com.ralvivan.sdkdefault.helper.CardCommands;
import cn.com.ralvivan.sdkdefault.net.socket.ByteUtils;
import cn.com.ralvivan.sdkdefault.net.socket.ServerConnection;
import cn.com.shptbm.idcr.DecodeWlt;

import com.senter.encryptjni.AESUtils;
import com.senter.encryptjni.RSAUtils;

/**
 * Reads ID cards brought to the phone's NFC. With dispatch on, a tag comes to the activity as an
 * intent; the read goes through the decode server as BlueCardWorker's does, the card's files read
 * over IsoDep (ReadIdentityTask) in place of the Bluetooth reader. Its messages go through
 * IdentityCardManagerHandler on the manager's thread, which retries and answers the client's
 * handler.
 */
public final class IdentityCardManager implements BlueCardCallback {
    /**
     * Static, so it is shared by every manager; each new read sets it back to 2, and the handler
     * decrements it before its check, which allows two retries.
     */
    static int retries = 2;

    Handler clientHandler;
    Context context;
    String host;
    int port;
    /**
     * Sent as the last field of the card packet; while it stays empty, that field has length 0.
     */
    String key = "";
    CardReader reader;
    IdentityCardZ cardInfo = new IdentityCardZ();
    ReadStatus status;
    boolean retrying;
    /**
     * Set by IdentityCardManagerHandler when a read ends: 0 once the photo arrives, and 1, -1 or 2
     * on final failure.
     */
    int state;
    private boolean busy;
    private boolean ready;
    private boolean loading;
    private int progress;
    private final Handler handler;
    private final RSAUtils rsaUtils = new RSAUtils();
    private final AESUtils aesUtils = new AESUtils();
    private ServerConnection connection;
    /**
     * The first 32 bytes of the RSA-decrypted type-0 answer; it encrypts the card packet and
     * decrypts every answer packet.
     */
    private byte[] sessionKey;

    public IdentityCardManager(Handler clientHandler, Context context) {
        this.clientHandler = clientHandler;
        this.context = context;
        // Messages are handled one at a time on this thread, not on the client's.
        HandlerThread thread = new HandlerThread("NFC card reader");
        thread.start();
        handler = new IdentityCardManagerHandler(this, thread.getLooper());
    }

    /**
     * These static setters let the handler change the private flags.
     */
    static void setProgress(IdentityCardManager manager, int progress) {
        manager.progress = progress;
    }

    static void setBusy(IdentityCardManager manager, boolean busy) {
        manager.busy = busy;
    }

    static void setReady(IdentityCardManager manager, boolean ready) {
        manager.ready = ready;
    }

    static void setLoading(IdentityCardManager manager, boolean loading) {
        manager.loading = loading;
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

    /**
     * Sends the tags the phone finds to the activity (onNewIntent) while it is in front.
     */
    public boolean enableSystemNFCMessage() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        // Foreground dispatch needs an Activity, so any other Context, or a phone without NFC,
        // gives false.
        if (adapter == null || !(context instanceof Activity)) {
            return false;
        }
        Activity activity = (Activity) context;
        // SINGLE_TOP delivers the tag to the running activity through onNewIntent instead of
        // starting a new instance.
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With null filters and tech lists, every tag is dispatched.
        adapter.enableForegroundDispatch(activity,
                PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE), null, null);
        return true;
    }

    public void disableSystemNFCMessage() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter != null && context instanceof Activity) {
            adapter.disableForegroundDispatch((Activity) context);
        }
    }

    public static boolean isNfcIntent(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        return (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action))
                && intent.getParcelableExtra(NfcAdapter.EXTRA_TAG) != null;
    }

    /**
     * Starts reading the card of the tag, unless a read is going on or the tag is no IsoDep card.
     */
    public void readCardWithIntent(Intent intent) {
        IsoDep isoDep = IsoDep.get((Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
        // A tag that arrives while busy is set is ignored, so only one read runs at a time.
        if (busy || isoDep == null) {
            return;
        }
        reader = new CardReader(isoDep);
        retries = 2;
        retrying = false;
        busy = true;
        ready = false;
        loading = true;
        // The server exchange runs on the handler thread, not on the caller's thread.
        handler.post(this::startReading);
    }

    void setReaderStatus(ReadStatus status) {
        this.status = status;
        DeviceLog.log("SENTER.NFC_CARD_LOG", "reader status " + status);
    }

    /**
     * Connects to the decode server and sends the public key; onReceive goes on from its answer.
     */
    void startReading() {
        // Set again here because the handler clears busy before it calls this method to retry.
        busy = true;
        connection = new ServerConnection();
        if (!connection.connect(host, port)) {
            handler.sendEmptyMessage(90000001);
            return;
        }
        connection.setCallback(this);
        // A true result from send takes the failure path; 10000001 is sent only on the first
        // attempt, so the client sees the start once.
        if (connection.send(CardCommands.packet(CardCommands.TYPE_KEY, rsaUtils.genKeyPair()))) {
            handler.sendEmptyMessage(90000001);
        } else if (!retrying) {
            handler.sendEmptyMessage(10000001);
        }
    }

    /**
     * Synchronized because both the handler thread and the receiving thread call it.
     */
    synchronized void closeSession() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
            DeviceLog.log("SENTER.NFC_CARD_LOG", "close: " + e);
        }
        // With connection null, a later send in onReceive takes the 90000001 path.
        connection = null;
    }

    @Override
    public void onReceive(byte[] data) {
        // keys needs at least 42 bytes. For 50 bytes: 0..31 are the session key, 32..40 the nine
        // bytes of the fourth field, and 41..48 the fifth field, since keys.length - 1 leaves out
        // the last byte.
        if (data[2] == CardCommands.TYPE_KEY) {
            byte[] keys = rsaUtils.decrypt(Arrays.copyOfRange(data, 8, data.length));
            if (keys == null || keys.length <= 41) {
                handler.sendEmptyMessage(90000001);
                return;
            }
            sessionKey = Arrays.copyOf(keys, 32);
            if (!new ReadIdentityTask(reader).readFiles()) {
                handler.sendEmptyMessage(10002);
                return;
            }
            progress = 50;
            handler.obtainMessage(20000002, progress).sendToTarget();
            // Each of the six fields becomes a 2-byte length and then its bytes; the two empty
            // ones are just 00 00. The third field joins cache entries 0 and 1, left there by
            // readFiles.
            byte[][] fields = {{}, {}, ByteUtils.concat(CardReader.cache.get(0), CardReader.cache.get(1)),
                    Arrays.copyOfRange(keys, 32, 41), Arrays.copyOfRange(keys, 41, keys.length - 1), key.getBytes()};
            byte[] plain = {};
            for (byte[] field : fields) {
                plain = ByteUtils.concat(plain, ByteUtils.concat(ByteUtils.intToShortBytes(field.length), field));
            }
            if (connection == null || connection.send(CardCommands.packet(CardCommands.TYPE_CARD,
                    aesUtils.encrypt(sessionKey, plain, plain.length)))) {
                handler.sendEmptyMessage(90000001);
            }
            return;
        }
        // the card, or a message (with an empty card)
        IdentityCard card = null;
        List<byte[]> fields = null;
        String message = "";
        // One read can hold several packets back to back. A packet at 0 whose bytes 4..7 give 32
        // ends at 40, where the next one starts. If several card packets come, the last one wins.
        for (int at = 0, end; at < data.length; at = end) {
            end = at + 8 + ByteUtils.bytesToInt(Arrays.copyOfRange(data, at + 4, at + 8));
            byte[] packet = CardCommands.decryptPacket(Arrays.copyOfRange(data, at, end), aesUtils, sessionKey);
            if (CardCommands.hasMessage(packet)) {
                message = CardCommands.extractMessage(packet);
            } else {
                fields = CardCommands.fields(packet, 8);
                card = CardCommands.toIdentityCard(fields);
            }
        }
        // The session closes and busy clears before the card is posted, so a new tag may start a
        // read while the handler is still processing this card.
        closeSession();
        busy = false;
        // A missing card is not retried: the client gets 90000008 with the server's message, which
        // is empty if none came.
        if (card == null) {
            loading = false;
            if (clientHandler != null) {
                clientHandler.obtainMessage(90000008, message).sendToTarget();
            }
            return;
        }
        handler.obtainMessage(30000003, card).sendToTarget();
        // fields has at least 12 entries here because toIdentityCard returned a card; entry 11 is
        // the photo, decoded on this receiving thread.
        handler.obtainMessage(40000004, photo(fields.get(11))).sendToTarget();
    }

    @Override
    public void onClosed() {
        handler.sendEmptyMessage(90000001);
    }

    /**
     * The photo as image bytes, or 1024 zero bytes when it can't be decoded.
     */
    private byte[] photo(byte[] wlt) {
        // Both files sit in the app's private files directory and are deleted in finally, whatever
        // the outcome.
        File wltFile = context.getFileStreamPath("nfc.wlt");
        File bmpFile = context.getFileStreamPath("nfc.bmp");
        try {
            Files.write(wltFile.toPath(), wlt);
            // The decoder's result counts as success only when it is above 0.
            if (new DecodeWlt().Wlt2Bmp(wltFile.getPath(), bmpFile.getPath()) > 0) {
                return CardCommands.bitmapToBytes(BitmapFactory.decodeFile(bmpFile.getPath()));
            }
        } catch (Exception e) {
            DeviceLog.log("SENTER.NFC_CARD_LOG", "photo: " + e);
        } finally {
            wltFile.delete();
            bmpFile.delete();
        }
        // Also reached when decodeFile returns null, because bitmapToBytes then throws and the
        // catch above handles it.
        return new byte[1024];
    }
}
