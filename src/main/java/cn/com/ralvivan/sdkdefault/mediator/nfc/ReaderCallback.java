package cn.com.ralvivan.sdkdefault.mediator.nfc;

import java.util.Arrays;
import java.util.List;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.callback.BlueCardCallback;
import cn.com.ralvivan.sdkdefault.helper.CardCommands;

/**
 * BlueCardWorker's side of the exchange with the decode server. The server answers the public
 * key with the session keys; the card read from the reader goes back in the card packet; the
 * server's answer is the card (text to the handlers as 30000003, then the photo as 40000004) or a
 * message (90000008). A card that can't be read is a card error (10002) and a failed send or a
 * dropped connection is a server error (90000001); the worker's handler retries both.
 */
final class ReaderCallback implements BlueCardCallback {
    private final BlueCardWorker worker;

    ReaderCallback(BlueCardWorker worker) {
        this.worker = worker;
    }

    @Override
    public void onReceive(byte[] data) {
        if (data[2] == CardCommands.TYPE_KEY) {
            byte[] keys = worker.rsaUtils.decrypt(Arrays.copyOfRange(data, 8, data.length));
            if (keys == null || keys.length <= 41) {
                BlueCardWorker.readerHandler.sendEmptyMessage(90000001);
                return;
            }
            System.arraycopy(keys, 0, worker.sessionKey, 0, 32);
            System.arraycopy(keys, 32, worker.cardNumber, 0, 9);
            worker.serverData = Arrays.copyOfRange(keys, 41, keys.length);
            worker.sendOrderMessage(false);
            if (!BlueCardWorker.buildCardPacket(worker)) {
                BlueCardWorker.readerHandler.sendEmptyMessage(10002);
            } else if (worker.tcpClient == null || worker.tcpClient.send(worker.encryptedPacket)) {
                BlueCardWorker.readerHandler.sendEmptyMessage(90000001);
            } else {
                worker.sendOrderMessage(false);
            }
            return;
        }
        byte[] answer = worker.decodeResponse(data);
        List<byte[]> fields = CardCommands.fields(answer == null ? new byte[0] : answer, 8);
        IdentityCard card = CardCommands.hasMessage(answer) ? null : CardCommands.toIdentityCard(fields);
        worker.closeSocket();
        if (card == null) {
            String message = CardCommands.hasMessage(answer) ? CardCommands.extractMessage(answer) : worker.serverMessage;
            worker.serverMessage = "";
            if (worker.handler != null) {
                worker.handler.obtainMessage(90000008, message).sendToTarget();
            }
            return;
        }
        BlueCardWorker.finishOrderProgress(worker, 0);
        BlueCardWorker.readerHandler.obtainMessage(30000003, card).sendToTarget();
        BlueCardWorker.decodePhoto(worker, fields.get(11));
    }

    @Override
    public void onClosed() {
        BlueCardWorker.readerHandler.sendEmptyMessage(90000001);
    }
}
