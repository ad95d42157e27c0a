/*
 * Runs one connection attempt to the server configured on a BlueCardWorker, reading and writing
 * that worker's fields directly from this separate thread. It reuses the worker's TCP client or
 * creates a new one, connects, attaches the worker's callback, and then sends a key packet built
 * from a freshly generated RSA public key. Outcomes are signalled by message code. 90000001 goes
 * to the worker's static readerHandler, together with a failure command over Bluetooth when a
 * session exists. 10000001 goes to the caller's handler unless notified is set.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import cn.com.ralvivan.sdkdefault.helper.CardCommands;
import cn.com.ralvivan.sdkdefault.net.socket.ByteUtils;
import cn.com.ralvivan.sdkdefault.net.socket.ServerConnection;

final class ServerConnectThread extends Thread {
    private BlueCardWorker worker;
 
    ServerConnectThread(BlueCardWorker blueCardReader) {
        super();
        this.worker = blueCardReader;
    }

    @Override
    public final void run() {
        try {
            if (worker.tcpClient == null) {
                worker.tcpClient = new ServerConnection();
            }
            if (!worker.tcpClient.connect(worker.serverAddress, worker.serverPort)) {
                DeviceLog.log("SENTER.DEVICE_LOG", "return nnnn");
                if (worker.bluetoothSession != null)
                    worker.lastResult = worker.bluetoothSession.sendCommand(CardCommands.CMD_REPORT_FAILURE);
                BlueCardWorker.readerHandler.sendEmptyMessage(90000001);
            } else {
                worker.tcpClient.setCallback(worker.callback);

                // 生成密钥对
                byte[] pukBytes = worker.rsaUtils.genKeyPair();
                // Uses the same 8-byte header shape as the card packet, but marks it with the key
                // type. Bytes 0..3 are 2, 0, the key type and 32, and bytes 4..7 hold the key
                // length.
                worker.connectPacket = new byte[8 + pukBytes.length];
                worker.connectPacket[0] = 2;
                worker.connectPacket[1] = 0;
                worker.connectPacket[2] = CardCommands.TYPE_KEY;
                worker.connectPacket[3] = 32;

                byte[] commLen = ByteUtils.intToBytes(pukBytes.length);

                System.arraycopy(commLen, 0, worker.connectPacket, 4, commLen.length);
                System.arraycopy(pukBytes, 0, worker.connectPacket, 8, pukBytes.length);
                boolean result = worker.tcpClient.send(worker.connectPacket);
                if (result) {
                    if (worker.bluetoothSession != null)
                        worker.lastResult = worker.bluetoothSession.sendCommand(CardCommands.CMD_REPORT_FAILURE);
                    BlueCardWorker.readerHandler.sendEmptyMessage(90000001);
                } else {
                    DeviceLog.log("SENTER.DEVICE_LOG", "服务器连接成功！" + worker.serverAddress + ":" + worker.serverPort);
                    // initialize clears notified before each attempt, so this message is not
                    // suppressed by an earlier read.
                    if (!worker.notified && null != worker.handler)
                        worker.handler.sendEmptyMessage(10000001);

                }
            }
        } catch (Exception e) {
            // Any exception, for example rsaUtils still being null because initialize was never
            // called, ends in the same failure path as a refused connection.
            DeviceLog.log("SENTER.DEVICE_LOG",
                    "" + worker.serverAddress + ":" + worker.serverPort);
            if (worker.bluetoothSession != null)
                worker.lastResult = worker.bluetoothSession.sendCommand(CardCommands.CMD_REPORT_FAILURE);
            BlueCardWorker.readerHandler.sendEmptyMessage(90000001);
        }
    }
}
