package cn.com.ralvivan.sdkdefault.mediator.nfc;

import java.util.Arrays;
import java.util.List;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.callback.BlueCardCallback;
import cn.com.ralvivan.sdkdefault.helper.CardCommands;

/**
 * NfcDeviceThread's side of the exchange with the decode server. The server answers the public
 * key with the session keys; the card's files, read from the USB reader with ReadFilesTask, go
 * back in the card packet; the server's answer is the card (its text as 30000003, then the photo
 * as 40000004). A card that can't be read (10002), an answer without a card (10003) and a failed
 * send or a dropped connection (90000001) go to the thread's handler, which retries them.
 */
final class ConnectionCallback implements BlueCardCallback {
    private final NfcDeviceThread owner;

    ConnectionCallback(NfcDeviceThread owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(byte[] data) {
        if (data[2] == CardCommands.TYPE_KEY) {
            byte[] keys = owner.rsaUtils.decrypt(Arrays.copyOfRange(data, 8, data.length));
            if (keys == null || keys.length <= 41) {
                NfcDeviceThread.handler.sendEmptyMessage(90000001);
                return;
            }
            System.arraycopy(keys, 0, owner.aesKey, 0, 32);
            System.arraycopy(keys, 32, owner.terminalId, 0, 9);
            owner.lastResponse = Arrays.copyOfRange(keys, 41, keys.length);
            owner.reportOrderTimes(false);
            if (!new ReadFilesTask(owner.reader).readFiles() || !owner.buildInfoPacket()) {
                NfcDeviceThread.handler.sendEmptyMessage(10002);
            } else if (owner.connection == null || owner.connection.send(owner.encryptedPacket)) {
                NfcDeviceThread.handler.sendEmptyMessage(90000001);
            } else {
                owner.reportOrderTimes(false);
            }
            return;
        }
        byte[] answer = owner.processPacket(data);
        List<byte[]> fields = CardCommands.fields(answer == null ? new byte[0] : answer, 8);
        IdentityCard card = CardCommands.hasMessage(answer) ? null : CardCommands.toIdentityCard(fields);
        owner.closeConnection();
        if (card == null) {
            NfcDeviceThread.handler.sendEmptyMessage(10003);
            return;
        }
        owner.reportOrderTimes(true);
        NfcDeviceThread.handler.obtainMessage(30000003, card).sendToTarget();
        owner.decodeAvatar(fields.get(11));
    }

    @Override
    public void onClosed() {
        NfcDeviceThread.handler.sendEmptyMessage(90000001);
    }
}
