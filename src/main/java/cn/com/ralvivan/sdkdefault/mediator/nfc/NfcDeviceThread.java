/*
 * Coordinates one identity-card read on its own background looper. openReader locates a USB reader
 * and wraps it in a CardSession, initialize resets counters and starts a ConnectThread to the
 * server, and NfcMessageHandler, bound to this looper through the static handler, turns the codes
 * posted by ConnectThread, decodeAvatar and reportOrderTimes into retries or UI messages. Server
 * traffic uses an 8-byte header with a length at bytes 4 to 7; buildInfoPacket AES-encrypts
 * outgoing card data and processPacket decrypts replies with the same aesKey. Calls must go
 * setServer, openReader, then initialize, because reconnect resets the reader and the packet
 * methods need the AES helper that initialize creates.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.callback.BlueCardCallback;
import cn.com.ralvivan.sdkdefault.helper.CardCommands;
import cn.com.ralvivan.sdkdefault.net.socket.ByteUtils;
import cn.com.ralvivan.sdkdefault.net.socket.ServerConnection;
import cn.com.shptbm.idcr.DecodeWlt;

import com.senter.encryptjni.AESUtils;
import com.senter.encryptjni.RSAUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public final class NfcDeviceThread extends HandlerThread {
    Context mContext;

    /**
     * 初始化线程，并启动线程
     */
    public NfcDeviceThread(Handler mainHandler, Context context) {
        super("NFCDevice Handler", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        uiHandler = mainHandler;
        mContext = context;
        // start() must come before getLooper(), which blocks until the new thread has prepared its
        // looper; onLooperPrepared also assigns handler, and either assignment leaves a handler on
        // this thread's looper.
        start();
        handler = new NfcMessageHandler(this, getLooper());
    }

    String host;
    int port;
    /**
     * Fixed-size buffers: aesKey serves every encrypt and decrypt here, and terminalId goes into
     * buildInfoPacket behind its length prefix.
     */
    byte[] aesKey = new byte[32];
    byte[] terminalId = new byte[9];
    byte[] iv = new byte[16];
    /**
     * Set by openReader and nulled by closeReader; reconnect and the handler's retry branches
     * dereference it, so it must be open before initialize.
     */
    CardSession reader = null;
    ServerConnection connection = null;
    RSAUtils rsaUtils = null;
    AESUtils aesUtils = null;
    String errorMessage = "";
    byte[] sendPacket;
    byte[] encryptedPacket;
    byte[] lastResponse;
    byte[] responseBuffer;
    boolean retrying = false;
    boolean busy = false;
    boolean waiting = false;
    IdentityCardZ identityCard = new IdentityCardZ();
    Handler uiHandler;
    /**
     * Outcome code: -2 after initialize; -1, 1 or 2 when retries run out; 5 when photo decoding
     * throws; 0 when a photo arrives.
     */
    volatile int status = 0;
    /**
     * Progress counter; reportOrderTimes advances it and the failure branches reset it to 1.
     */
    volatile int orderTimes = 0;
    String simSerial = "";
    String imei = "";
    String extraInfo = "";
    /**
     * Static, so every instance posts to whichever NfcMessageHandler was assigned last.
     */
    static Handler handler;

    /**
     * Static retry budget shared by all failure kinds: initialize sets it to 3 and each failure
     * subtracts one, and the read gives up once it drops below zero.
     */
    static int retryCount = 3;

    public static boolean isTestMode(){
        return false;
    }

    public static byte[] getRawData(){
        return null;
    }

    public static void reset(){
    }


    final void reconnect(){
        // Resets the existing session before a new ConnectThread starts; a null reader, when
        // openReader has not succeeded, throws here.
        reader.reset();
        startConnectThread();
    }

    final synchronized void closeConnection() {
        try {
            DeviceLog.log("SENTER.STAGE_LOG", "");
            if (connection != null)
                connection.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Cleared even when close throws, so each retry starts from the new ServerConnection that
        // ConnectThread creates.
        connection = null;
    }

    private synchronized void startConnectThread() {
        new ConnectThread(this).start();
    }

    void closeReader() {
        try {
            // Exceptions from stop or close are only logged, and reader is nulled regardless.
            reader.stop();
            reader.close();
        } catch (Exception e) {
            DeviceLog.log("SENTER.STAGE_LOG", "");
        }
        reader = null;
    }


    public final void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public final void setServer(String host, int port) {
        this.port = port;
        this.host = host;
    }


    BlueCardCallback readerCallback = new ConnectionCallback(this);


    public final void onReaderStatus(ReadStatus readerCardRetCode) {


    }

    void notifyReadResult(boolean success) {
    }

    public final synchronized boolean openReader() {
        UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            handler.sendEmptyMessage(90000008);
            return false;
        }
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        if (deviceList == null) {
            handler.sendEmptyMessage(90000008);
            return false;
        }
        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        UsbDevice usbDevice = null;

        // Takes the first device matching either vendor/product pair; a non-match resets usbDevice
        // to null, so null after the loop means none was found.
        while (iterator.hasNext()) {
            usbDevice = iterator.next();

            if ((usbDevice.getVendorId() == 2414 && usbDevice.getProductId() == 1539))
            {
                break;
            }

            if ((usbDevice.getVendorId() == 4292 && usbDevice.getProductId() == 35355))
            {
                break;
            }
            usbDevice = null;
        }
        if (usbDevice == null) {
            handler.sendEmptyMessage(90000008);
            return false;
        }
        // Without permission a system request is raised and false returned; nothing here waits for
        // the grant, so the caller must call openReader again once the user has answered.
        if (!manager.hasPermission(usbDevice)) {
            Intent intent = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
            manager.requestPermission(usbDevice, pendingIntent);
            return false;
        }
        if (!manager.hasPermission(usbDevice)) {
            handler.sendEmptyMessage(90000008);
            return false;
        }
        // The only place reader is assigned.
        reader = new CardSession(manager, usbDevice);
        return true;
    }


    public final byte[] processPacket(byte[] rawResponse) {
        byte[] header = new byte[8];
        byte[] response = null;
        byte[] data = null;
        byte[] leftData = null;
        int length = 8;
        if (rawResponse == null || rawResponse.length < length) {
            return null;
        }
        // Bytes 4 to 7 give the payload length; a negative value, or one longer than what follows
        // the header, rejects the packet, so the copies below cannot run past the array.
        int contentLength = ByteUtils.bytesToInt(new byte[]{rawResponse[4], rawResponse[5], rawResponse[6], rawResponse[7]});
        if (contentLength < 0 || contentLength > rawResponse.length - length) {
            return null;
        }
        System.arraycopy(rawResponse, 0, header, 0, length);
        // Exact fit: the payload is decrypted and the header's length field rewritten to the plain
        // length. For example, 8 + 32 bytes in and 20 bytes decrypted give a 28-byte result whose
        // bytes 4 to 7 say 20.
        if (contentLength + length == rawResponse.length) {
            //这个包是完整的
            data = new byte[contentLength];
            System.arraycopy(rawResponse, length, data, 0, data.length);
            byte[] decontent = aesUtils.decrypt(aesKey, data, data.length);
            byte[] sLen = ByteUtils.intToBytes(decontent.length);
            System.arraycopy(sLen, 0, header, 4, sLen.length);
            response = ByteUtils.concat(header, decontent);
        } else if (contentLength + length < rawResponse.length) {
            //数据中包含两个包
            byte[] pack = Arrays.copyOfRange(rawResponse, 0, contentLength + length);
            leftData = Arrays.copyOfRange(rawResponse, contentLength + length, rawResponse.length);
            response = CardCommands.decryptPacket(pack, aesUtils, aesKey);
            byte[] leftResponse = CardCommands.decryptPacket(leftData, aesUtils, aesKey);
            // errorMessage takes the second packet's message when both carry one; if the first
            // carries a message, the second packet's decryption is returned instead.
            if (CardCommands.hasMessage(response)) {
                errorMessage = CardCommands.extractMessage(response);
            }
            if (CardCommands.hasMessage(leftResponse)) {
                errorMessage = CardCommands.extractMessage(leftResponse);
            }
            if (CardCommands.hasMessage(response))
                response = leftResponse;
        }
        return response;
    }

    /**
     * 将 wlt 照片数据解码为位图并发送；解码失败时发送空照片
     */
    void decodeAvatar(byte[] wltData) {
        // A null input, or one shorter than 1024 bytes, is ignored and no photo message is posted.
        if (wltData != null && wltData.length >= 1024) {
            File wltFile = mContext.getFileStreamPath("image.wlt");
            File bmpFile = mContext.getFileStreamPath("image.bmp");
            String wltPath = wltFile.getAbsolutePath();
            String bmpPath = bmpFile.getAbsolutePath();
            FileOutputStream stream = null;
            DecodeWlt decoder = new DecodeWlt();
            try {
                stream = new FileOutputStream(wltPath);
                stream.write(wltData);
                stream.close();
                // The decoder works on files, so the photo passes through image.wlt and image.bmp
                // in app-private storage, and both are deleted afterwards.
                int result = decoder.Wlt2Bmp(wltPath, bmpPath);
                System.out.println("result=" + result);
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.i("result", "" + result);
                // Only a positive decoder result posts the bitmap bytes; otherwise nothing is
                // posted.
                if (result > 0) {
                    Message message = new Message();
                    message.what = 40000004;
                    message.obj = CardCommands.bitmapToBytes(BitmapFactory.decodeFile(bmpPath));
                    handler.sendMessage(message);
                }
                File tempWlt = new File(wltPath);
                if (tempWlt.isFile() && tempWlt.exists()) {
                    if (tempWlt.delete()) {
                        DeviceLog.log("SENTER.DEVICE_LOG", "");
                    } else {
                        DeviceLog.log("SENTER.DEVICE_LOG", "");
                    }
                }
                File tempBmp = new File(bmpPath);
                if (tempBmp.isFile() && tempBmp.exists()) {
                    if (tempBmp.delete()) {
                        DeviceLog.log("SENTER.DEVICE_LOG", "");
                    } else {
                        DeviceLog.log("SENTER.DEVICE_LOG", "");
                    }
                }
            } catch (Exception e) {
                // Any exception posts a 1024-byte zero-filled avatar under the same code and sets
                // status 5.
                status = 5;
                byte[] emptyAvatar = new byte[1024];
                Arrays.fill(emptyAvatar, (byte) 0);
                Message message = new Message();
                message.what = 40000004;
                message.obj = emptyAvatar;
                if (handler != null) {
                    handler.sendMessage(message);
                }
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * 组装并加密发送到服务器的数据包，结果保存在 encryptedPacket 中
     */
    boolean buildInfoPacket() {
        boolean built = false;
        if (simSerial == null && simSerial.length() <= 0) {
            built = false;
        } else {
            // The plain layout is six fields, each an intToShortBytes length followed by the
            // bytes: SIM serial, IMEI, card data hex, terminalId, lastResponse without its last
            // byte, and extraInfo.
            byte[] cardBytes = reader.getCardDataHex().getBytes();
            byte[] cardLength = ByteUtils.intToShortBytes(cardBytes.length);
            byte[] terminalIdLength = ByteUtils.intToShortBytes(terminalId.length);
            // The packet is built only when there is no previous response or its last byte is
            // nonzero; otherwise the method returns false and encryptedPacket keeps its old
            // contents.
            if (lastResponse == null || lastResponse[lastResponse.length - 1] != 0) {
                byte[] simBytes = simSerial.getBytes();
                byte[] prefix = {};
                if (imei == null) {
                    imei = "";
                }
                byte[] imeiBytes = imei.getBytes();
                byte[] simField = ByteUtils.concat(ByteUtils.intToShortBytes(simBytes.length), simBytes);
                byte[] imeiField = ByteUtils.concat(ByteUtils.intToShortBytes(imeiBytes.length), imeiBytes);
                // Example: lastResponse {5, 6, 1} yields body {5, 6} behind a length of 2.
                byte[] responseBody = lastResponse == null ? new byte[0]
                        : Arrays.copyOfRange(lastResponse, 0, lastResponse.length - 1);
                byte[] responseLength = ByteUtils.intToShortBytes(responseBody.length);
                byte[] suffix = {};
                byte[] cardField = ByteUtils.concat(cardLength, cardBytes);
                byte[] terminalIdField = ByteUtils.concat(terminalIdLength, terminalId);
                byte[] responseField = ByteUtils.concat(responseLength, responseBody);
                byte[] extraBytes = {};
                if (extraInfo.length() > 0) {
                    extraBytes = extraInfo.getBytes();
                }
                byte[] extraField = ByteUtils.concat(ByteUtils.intToShortBytes(extraBytes.length), extraBytes);
                byte[] plain = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(prefix,
                        simField), imeiField), cardField), terminalIdField), responseField), extraField), suffix);
                byte[] encrypted = aesUtils.encrypt(aesKey, plain, plain.length);
                byte[] encryptedLength = ByteUtils.intToBytes(encrypted.length);
                // Same header as the key packet in ConnectThread but typed TYPE_CARD, with the
                // ciphertext length at bytes 4 to 7.
                encryptedPacket = new byte[encrypted.length + 8];
                encryptedPacket[0] = 2;
                encryptedPacket[1] = 0;
                encryptedPacket[2] = CardCommands.TYPE_CARD;
                encryptedPacket[3] = 32;
                System.arraycopy(encryptedLength, 0, encryptedPacket, 4, encryptedLength.length);
                System.arraycopy(encrypted, 0, encryptedPacket, 8, encrypted.length);
                built = true;
            }
        }
        return built;
    }

    public final void initialize() {

        // Status -2 holds until a handler branch or decodeAvatar sets another code.
        status = -2;
        // The crypto helpers are created once and kept across initialize calls.
        if (rsaUtils == null)
            rsaUtils = new RSAUtils();
        if (aesUtils == null)
            aesUtils = new AESUtils();
        orderTimes = 1;
        // retryCount goes back to 3 and retrying to false, so this run gets a fresh retry budget
        // and ConnectThread posts the start code on success.
        retryCount = 3;
        retrying = false;
        busy = false;
        waiting = false;
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        simSerial = tm.getSimSerialNumber();
        simSerial = "";
        TelephonyManager tm1 = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        imei = tm1.getDeviceId();
        // Needs the reader from openReader; the connection runs on a new ConnectThread, so this
        // returns before the server answers.
        reconnect();
    }


    public final int getPort() {
        return port;
    }

    public final String getHost() {
        return host;
    }


    @Override
    protected final void onLooperPrepared() {
        super.onLooperPrepared();
        // Reassigns the static handler from the new thread; the constructor does the same, and
        // both yield a handler on this looper.
        handler = new NfcMessageHandler(this, getLooper());

    }

    synchronized void reportOrderTimes(boolean finished) {
        // The UI receives orderTimes doubled, so stepping by 2 raises the reported value by 4 per
        // call.
        orderTimes += 2;
        Message message = new Message();
        message.what = 20000002;
        // Caps the reported value: orderTimes 49 becomes 51, 102 exceeds 100, so it drops to 48
        // and 96 is reported. finished also pulls exactly 50 back to 48, so 100 is reported only
        // while not finished.
        if (orderTimes << 1 > 100) {
            orderTimes = 48;
            DeviceLog.log("SENTER.DEVICE_LOG", String.format(">100 order_times= %d", orderTimes));
        }
        if (finished && orderTimes << 1 >= 100) {
            orderTimes = 48;
        }
        message.obj = orderTimes << 1;
        DeviceLog.log("SENTER.DEVICE_LOG", String.format(" order_times= %d", orderTimes));
        handler.sendMessage(message);

    }
}
