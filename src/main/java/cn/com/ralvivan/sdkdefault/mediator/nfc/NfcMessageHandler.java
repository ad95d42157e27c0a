/*
 * Runs on the NfcDeviceThread looper and turns the codes posted to NfcDeviceThread.handler into
 * state changes and messages for the owner's uiHandler. Progress, start, photo and card-text codes
 * are forwarded, the last two after filling the owner's identityCard. The three failure codes
 * share one routine: sleep a second, decrement the static retryCount, drop the connection, and
 * reconnect while the count is zero or more. Otherwise the routine posts 90000009 with a negative
 * arg1 and stops the reader.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.helper.CardCommands;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

final class NfcMessageHandler extends Handler {
    private NfcDeviceThread owner;

    NfcMessageHandler(NfcDeviceThread nfcDeviceThread, Looper looper) {
        super(looper);
        owner = nfcDeviceThread;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            // 更新读卡进度
            case 20000002:
                // A fresh Message is needed because msg is still being dispatched and the Looper
                // recycles it afterwards, so it cannot be sent again.
                Message progress = new Message();
                progress.what = msg.what;
                // obj is the Integer built by reportOrderTimes, that is, orderTimes doubled.
                progress.obj = (int) msg.obj;
                if (owner.uiHandler != null)
                    owner.uiHandler.sendMessage(progress);
                break;
            // 服务器连接成功，开始读卡
            case 10000001:
                if (owner.uiHandler != null)
                    owner.uiHandler.sendEmptyMessage(10000001);
                owner.onReaderStatus(ReadStatus.READ_START);
                break;
            // 重试，次数用完后报告证件未放置
            case 10002:
                // Sleeping blocks this looper, so other queued codes wait a second.
                SystemClock.sleep(1000);
                owner.orderTimes = 1;
                DeviceLog.log("SENTER.STAGE_LOG", "" + NfcDeviceThread.retryCount);
                owner.waiting = false;
                // After initialize sets 3, failures leave 2, 1 and 0 and reconnect; the fourth
                // failure reaches -1 and reports. The budget is shared with the 10003 and 90000001
                // branches.
                NfcDeviceThread.retryCount -= 1;
                owner.closeConnection();
                // The reset command is sent before the count is checked, so owner.reader must
                // still be open here.
                owner.reader.sendCommand(CardCommands.resetCommand);
                if (NfcDeviceThread.retryCount >= 0) {
                    // Setting retrying to true stops ConnectThread from posting the start code
                    // again after the reconnect.
                    owner.retrying = true;
                    owner.reconnect();
                } else {
                    owner.notifyReadResult(false);
                    owner.status = 2;

                    Message failure = new Message();
                    failure.what = 90000009;
                    // arg1 tells failures apart: -4 here, -7 for 10003, -10 for 90000001 and -1
                    // for a missing reader.
                    failure.arg1 = -4;
                    failure.obj = "\u8bf7\u68c0\u67e5\u8bc1\u4ef6\u4fe1\u606f\u662f\u5426\u653e\u7f6e\u5728\u8bbe\u5907\u4e0a";
                    if (owner.uiHandler != null)
                        owner.uiHandler.sendMessage(failure);
                    // Unlike closeReader, this leaves the reader field pointing at the closed
                    // session.
                    owner.reader.stop();
                    owner.reader.close();
                    owner.retrying = false;
                }
                break;
            // 读卡失败重试
            case 10003:
                SystemClock.sleep(1000);
                // Unlike 10002, no reset command is sent before reconnecting; reconnect still
                // calls reader.reset.
                owner.onReaderStatus(ReadStatus.READ_FAILED);
                NfcDeviceThread.retryCount -= 1;
                owner.closeConnection();
                owner.orderTimes = 1;
                DeviceLog.log("SENTER.STAGE_LOG", "" + NfcDeviceThread.retryCount);
                owner.waiting = false;
                if (NfcDeviceThread.retryCount >= 0) {
                    owner.retrying = true;
                    owner.reconnect();
                } else {
                    owner.notifyReadResult(false);
                    owner.status = 1;
                    Message failure = new Message();
                    failure.what = 90000009;
                    failure.arg1 = -7;
                    failure.obj = "\u51fa\u73b0\u9519\u8bef\u9700\u8981\u91cd\u8bd5";
                    if (owner.uiHandler != null)
                        owner.uiHandler.sendMessage(failure);
                    owner.reader.stop();
                    owner.reader.close();
                    owner.retrying = false;
                }
                break;
            // 服务器连接失败重试
            case 90000001:

                // Same routine as 10003, ending in status -1 when the budget is spent.
                owner.waiting = false;
                DeviceLog.log("SENTER.STAGE_LOG", "" + NfcDeviceThread.retryCount);
                SystemClock.sleep(1000);
                NfcDeviceThread.retryCount -= 1;
                owner.orderTimes = 1;
                owner.closeConnection();
                if (NfcDeviceThread.retryCount >= 0) {
                    owner.retrying = true;
                    owner.reconnect();
                } else {
                    owner.notifyReadResult(false);
                    owner.status = -1;
                    Message failure = new Message();
                    failure.what = 90000009;
                    failure.arg1 = -10;
                    failure.obj = "\u670d\u52a1\u5668\u8fde\u63a5\u8d85\u65f6";
                    if (owner.uiHandler != null)
                        owner.uiHandler.sendMessage(failure);
                    owner.reader.stop();
                    owner.reader.close();
                    owner.retrying = false;
                }
                break;
            // 未找到阅读器
            case 90000008:
                // A missing reader is reported at once and no retry is attempted.
                Message message = new Message();
                message.what = 90000009;
                message.obj = "\u6ca1\u6709\u627e\u5230\u9605\u8bfb\u5668\u8bbe\u5907";
                message.arg1 = -1;
                if (owner.uiHandler != null)
                    owner.uiHandler.sendMessage(message);
                break;
            // 照片数据
            case 40000004:
                owner.notifyReadResult(true);
                // status becomes 0 whenever a photo arrives, including the zero-filled avatar
                // decodeAvatar posts after setting 5.
                owner.status = 0;
                byte[] rawData = (byte[]) msg.obj;
                owner.identityCard.avatar = rawData;

                Message photo = new Message();
                photo.what = 40000004;
                photo.obj = msg.obj;
                if (owner.uiHandler != null)
                    owner.uiHandler.sendMessage(photo);
                break;
            // 证件文字信息
            case 30000003:
                // Text fields are copied into the owner's IdentityCardZ, the same object that
                // receives the avatar from 40000004.
                IdentityCard identityCard = (IdentityCard) msg.obj;
                owner.identityCard.cardNo = identityCard.number;
                owner.identityCard.name = identityCard.name;
                owner.identityCard.sex = identityCard.sex;
                owner.identityCard.ethnicity = identityCard.ehtnic;
                owner.identityCard.address = identityCard.address;
                owner.identityCard.authority = identityCard.signedBy;

                String startTime = identityCard.startDate;
                String endTime = identityCard.endDate;
                String periodPattern = "yyyy.MM.dd";
                String cardDatePattern = "";
                SimpleDateFormat periodFormat = new SimpleDateFormat(periodPattern,
                        Locale.getDefault());
                SimpleDateFormat cardDateFormat = new SimpleDateFormat(cardDatePattern,
                        Locale.getDefault());
                SimpleDateFormat birthFormat = new SimpleDateFormat(
                        "yyyy \u5e74 MM \u6708 dd \u65e5", Locale.CHINESE);
                String birthday = "";
                // If the birthday fails to parse, birth stays empty.
                try {
                    birthday = birthFormat.format(cardDateFormat.parse(identityCard.birthday));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                owner.identityCard.birth = birthday;
                // On a failure, startTime and endTime keep the last value assigned before the
                // throw, so period may hold the raw dates.
                try {
                    startTime = periodFormat.format(cardDateFormat
                            .parse(identityCard.startDate));
                    if (identityCard.endDate.contains("")) {
                        endTime = identityCard.endDate;
                    } else {
                        endTime = periodFormat.format(cardDateFormat
                                .parse(identityCard.endDate));
                    }
                } catch (Exception e) {
                    DeviceLog.log("test", e.toString());
                }
                owner.identityCard.period = startTime + "-" + endTime;
                owner.identityCard.dn = identityCard.DN;
                owner.identityCard.SAMID = identityCard.SAMID;


                Message cardText = new Message();
                cardText.what = msg.what;
                cardText.obj = msg.obj;
                if (owner.uiHandler != null)
                    owner.uiHandler.sendMessage(cardText);
                // retrying is cleared once card text is delivered, so a later successful
                // connection posts the start code again.
                owner.retrying = false;
                System.gc();
                break;
            default:
                break;
        }
    }

}
