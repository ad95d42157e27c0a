/*
 * Receives messages from the reader's worker thread and turns them into updates on the owning
 * BlueCardWorker and into messages for that worker's handler. Three error cases share one retry
 * scheme: wait one second, clear the busy flags, close the socket and decrement the shared static
 * retry counter. It then either restarts the connect thread or, once the counter drops below zero,
 * disconnects and sends a final failure (what 90000009) with an arg1 code per error. Other cases
 * forward progress, card text fields and avatar bytes, first copying text and image into
 * owner.identityCard.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import cn.com.ralvivan.model.IdentityCard;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * ReaderMessageHandler处理从阅读器线程发回的消息
 */

/*package*/ final class ReaderMessageHandler extends Handler {
    /**
     * 引用外部类蓝牙读卡工人
     */
    private BlueCardWorker owner;

    /**
     * The looper chooses the thread that handleMessage runs on, so the one-second sleeps below
     * block that thread, not the reader thread.
     */
    ReaderMessageHandler(BlueCardWorker owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        Message sendMsg;
        Long startTime;
        // Message codes not listed here match no case and are ignored.
        switch (msg.what) {
            // 无法连接上服务器
            case 90000001:
                Long startTime3 = System.nanoTime();
                // Pause one second before a reconnect attempt; the elapsed time logged below
                // includes this sleep.
                SystemClock.sleep(1000);
                owner.busy = false;
                owner.setBusy(false);
                // retryCount is static, so every BlueCardWorker shares it; with retryCount 1, the
                // first failure leaves 0 and reconnects, and the second leaves -1 and gives up.
                BlueCardWorker.retryCount--;
                owner.closeSocket();
                DeviceLog.log("SENTER.STAGE_LOG", "读卡出现错误重试！SERVER_CANNOT_CONNECT" + BlueCardWorker.retryCount);
                if (BlueCardWorker.retryCount < 0) {// 重试终止，直接断开返回
                    owner.disconnect();
                    owner.setBusy(false);
                    // status becomes -1 here, 1 for the SAM error and 2 for the card error, so the
                    // owner can tell which failure ended the retries.
                    owner.status = -1;
                    sendMsg = new Message();
                    sendMsg.what = 90000009;
                    sendMsg.arg1 = -10;
                    sendMsg.obj = "服务器连接超时";
                    if (owner.handler != null) {
                        owner.handler.sendMessage(sendMsg);
                    }
                    owner.notified = false;
                } else {
                    // notified is set true only on a retry path; each give-up path and the
                    // card-data case set it back to false.
                    owner.notified = true;
                    long endTime3 = System.nanoTime();
                    // Dividing the nanosecond difference by 1,000,000 gives whole milliseconds and
                    // the remainder the leftover nanoseconds; e.g. 1,000,250,000 ns logs "1000ms
                    // :250000".
                    Log.e("test time:", (endTime3 - startTime3) / 1000000 + "ms :" + (endTime3 - startTime3) % 1000000);
                    owner.startConnectThread();
                }
                break;
            // SAM 错误
            case 10003:
                Long startTime2 = System.nanoTime();
                SystemClock.sleep(1000);
                BlueCardWorker.retryCount--;
                owner.closeSocket();
                owner.busy = false;
                owner.setBusy(false);
                // Unlike the connection case, notified is cleared before the retry decision and
                // then set again on whichever path is taken.
                owner.notified = false;
                DeviceLog.log("SENTER.STAGE_LOG", "读卡出现错误重试！SAM_ERRROR" + BlueCardWorker.retryCount);
                if (BlueCardWorker.retryCount < 0) {// 重试终止，直接断开返回
                    owner.disconnect();
                    owner.setBusy(false);
                    owner.status = 1;
                    sendMsg = new Message();
                    sendMsg.what = 90000009;
                    sendMsg.arg1 = -7;
                    sendMsg.obj = "出现错误需要重试";
                    if (owner.handler != null) {
                        owner.handler.sendMessage(sendMsg);
                    }
                    owner.notified = false;
                } else {
                    owner.notified = true;
                    long endTime2 = System.nanoTime();
                    Log.e("test time:", (endTime2 - startTime2) / 1000000 + "ms :" + (endTime2 - startTime2) % 1000000);
                    owner.startConnectThread();
                }
                break;
            // 读卡错误
            case 10002:
                startTime = System.nanoTime();

                SystemClock.sleep(1000);

                DeviceLog.log("SENTER.DEVICE_LOG", "b");
                DeviceLog.log("SENTER.DEVICE_LOG", "c");
                owner.busy = false;
                owner.setBusy(false);
                owner.notified = false;
                owner.closeSocket();// 如果连接在线程中未关闭
                DeviceLog.log("SENTER.DEVICE_LOG", "d");
                DeviceLog.log("SENTER.DEVICE_LOG", "e");
                BlueCardWorker.retryCount--;
                DeviceLog.log("SENTER.STAGE_LOG", "读卡出现错误重试！CARD_ERROR" + BlueCardWorker.retryCount);
                if (BlueCardWorker.retryCount < 0) {// 重试终止，直接断开返回
                    owner.disconnect();
                    owner.setBusy(false);
                    owner.status = 2;
                    sendMsg = new Message();
                    sendMsg.what = 90000009;
                    // arg1 is -10 for connection, -7 for SAM, -4 for card and -1 for a missing
                    // reader, so receivers can tell failures apart under the one what code.
                    sendMsg.arg1 = -4;
                    sendMsg.obj = "请检查证件信息是否放置在设备上";
                    if (owner.handler != null) {
                        owner.handler.sendMessage(sendMsg);
                    }
                    owner.notified = false;
                } else {
                    owner.notified = true;
                    Long endTime1 = System.nanoTime();
                    DeviceLog.log("test time:", (endTime1 - startTime) / 1000000 + "ms :" + (endTime1 - startTime) % 1000000);
                    owner.startConnectThread();
                }
                break;
            // 没有找到阅读器设备
            case 113:
                // A missing reader is not retried: the failure is reported at once and the owner's
                // flags and counter are left unchanged.
                sendMsg = new Message();
                sendMsg.what = 90000009;
                sendMsg.obj = "没有找到阅读器设备";
                sendMsg.arg1 = -1;
                if (owner.handler != null) {
                    owner.handler.sendMessage(sendMsg);
                }

                break;
            case 10000001:
                if (owner.handler != null) {
                    owner.handler.sendEmptyMessage(10000001);
                }
                break;
            case 20000002:
                sendMsg = new Message();
                sendMsg.what = msg.what;
                // The cast unboxes msg.obj and it is boxed again on assignment, so msg.obj must
                // hold an Integer.
                sendMsg.obj = (int) msg.obj;
                if (owner.handler != null) {
                    owner.handler.sendMessage(sendMsg);
                }

                break;
            case 30000003:
                IdentityCard advanceInfo = (IdentityCard) msg.obj;
                // Text fields are copied into the owner's card before the message is forwarded, so
                // the owner's card is already filled when the handler sees the message.
                owner.identityCard.cardNo = advanceInfo.number;
                owner.identityCard.name = advanceInfo.name;
                owner.identityCard.sex = advanceInfo.sex;
                owner.identityCard.ethnicity = advanceInfo.ehtnic;
                owner.identityCard.address = advanceInfo.address;
                owner.identityCard.authority = advanceInfo.signedBy;

                String beginDate = advanceInfo.startDate;
                String endDate = advanceInfo.endDate;
                SimpleDateFormat periodFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
                SimpleDateFormat cardDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                SimpleDateFormat birthFormat = new SimpleDateFormat("yyyy 年 MM 月 dd 日", Locale.CHINESE);
                String birth = "";
                try {
                    // Converts e.g. "19900102" to "1990 年 01 月 02 日"; if parsing fails, birth
                    // stays an empty string.
                    birth = birthFormat.format(cardDateFormat.parse(advanceInfo.birthday));
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
                owner.identityCard.birth = birth;
                try {
                    // e.g. "20150101" becomes "2015.01.01"; if any step throws, values not yet
                    // replaced keep their raw card form, so the period can mix formats.
                    beginDate = periodFormat.format(cardDateFormat
                            .parse(advanceInfo.startDate));
                    // An end date containing 长期 is kept as it is because it is not parsed as a
                    // date.
                    if (advanceInfo.endDate.contains("长期")) {
                        endDate = advanceInfo.endDate;
                    } else {
                        endDate = periodFormat.format(cardDateFormat
                                .parse(advanceInfo.endDate));
                    }
                } catch (Exception e) {
                    DeviceLog.log("test", e.toString());
                }
                // Joined result looks like "2015.01.01-2025.01.01".
                owner.identityCard.period = beginDate + "-" + endDate;
                owner.identityCard.dn = advanceInfo.DN;
                owner.identityCard.SAMID = advanceInfo.SAMID;

                sendMsg = new Message();
                sendMsg.what = msg.what;
                // The IdentityCard object received from the reader is forwarded, not
                // owner.identityCard.
                sendMsg.obj = msg.obj;
                if (owner.handler != null) {
                    owner.handler.sendMessage(sendMsg);
                }
                owner.notified = false;
                break;
            case 40000004:
                // Receiving the avatar marks the owner busy and sets status 0, whereas the error
                // paths clear busy.
                owner.setBusy(true);
                owner.status = 0;

                byte[] byteArray = ((byte[]) msg.obj);
                // The same array is stored on the owner and forwarded, so both refer to one
                // buffer.
                owner.identityCard.avatar = byteArray;
                sendMsg = new Message();
                sendMsg.what = 40000004;
                sendMsg.obj = msg.obj;
                if (owner.handler != null) {
                    owner.handler.sendMessage(sendMsg);
                }

                System.gc();

                break;
        }
    }
}
