/*
 * Runs one connection attempt off the owner's looper: it opens a ServerConnection to the owner's
 * host and port, sends a packet carrying a newly generated RSA public key, and reports the outcome
 * by posting a code to NfcDeviceThread.handler. There, 90000001 leads to a retry and 10000001
 * starts reading.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import cn.com.ralvivan.sdkdefault.helper.CardCommands;
import cn.com.ralvivan.sdkdefault.net.socket.ByteUtils;
import cn.com.ralvivan.sdkdefault.net.socket.ServerConnection;

final class ConnectThread extends Thread {
    private NfcDeviceThread owner;
    ConnectThread(NfcDeviceThread nfcDeviceThread) {
       owner=nfcDeviceThread;
    }

    @Override
    public final void run() {

        try {
            owner.connection = new ServerConnection();
            boolean result = owner.connection.connect(owner.host, owner.port);
            if (!result) {
                NfcDeviceThread.handler.sendEmptyMessage(90000001);
            } else {
                owner.connection.setCallback(owner.readerCallback);
                byte[] pubKey = owner.rsaUtils.genKeyPair();
                // The packet is an 8-byte header followed by the key, and bytes 4 to 7 hold the
                // key length, so a 100-byte key gives a 108-byte packet.
                int length = 8 + pubKey.length;
                byte[] keyPacket = new byte[length];
                keyPacket[0] = 2;
                keyPacket[1] = 0;
                keyPacket[2] = CardCommands.TYPE_KEY;
                keyPacket[3] = 32;
                byte[] dataLen = ByteUtils.intToBytes(pubKey.length);
                System.arraycopy(dataLen, 0, keyPacket, 4, dataLen.length);
                System.arraycopy(pubKey, 0, keyPacket, 8, pubKey.length);
                owner.sendPacket = keyPacket;
                // 返回 true 时按连接失败处理
                result = owner.connection.send(keyPacket);
                if (result) {
                    NfcDeviceThread.handler.sendEmptyMessage(90000001);
                } else {
                    DeviceLog.log("SENTER.DEVICE_LOG", "\u670d\u52a1\u5668\u8fde\u63a5\u6210\u529f\uff01" + owner.host + ":"
                            + owner.port);
                    // On a reconnect the start code is not posted again, so the UI hears of a
                    // successful connection once per initialize.
                    if(!owner.retrying)
                        NfcDeviceThread.handler.sendEmptyMessage(10000001);
                }
            }

        } catch (Exception e) {
            DeviceLog.log("SENTER.DEVICE_LOG", "" + owner.host + ":"
                    + owner.port);
            // Any exception, key generation included, takes the same retry path as a refused
            // connection.
            NfcDeviceThread.handler.sendEmptyMessage(90000001);
        }
    }
}
