/*
 * Receives reader events as Message codes on the given Looper's thread and turns them into changes
 * on the owning IdentityCardManager and into messages for the caller's clientHandler. The start
 * and progress codes are passed on to the client. Each of the three error codes closes the
 * session, decrements the shared static retry counter, and either calls startReading again or,
 * once the counter drops below zero, reports code 90000009 and stops the reader. The text code
 * fills owner.cardInfo, and the photo code finishes the read by storing the avatar and marking the
 * manager ready with state 0. Codes not listed are ignored.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.ralvivan.model.IdentityCard;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 读卡器消息处理器
 *
 */
final class IdentityCardManagerHandler extends Handler {//实现handler在构造中传入Looper对象确保与创建的Looper对象在同一线程

    /**
     * The manager whose reader, session, flags, cardInfo and clientHandler the cases below update.
     */
    private IdentityCardManager owner;

    /**
     * @param callLooper Looper对象
     */
    IdentityCardManagerHandler(IdentityCardManager owner, Looper callLooper) {
        //传入looper对象构建handler
        super(callLooper);
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        //根据消息ID分类处理
        switch (msg.what) {
            //流程开始
            case 10000001:

                // clientHandler can be null when no caller is listening, so every send to it is
                // guarded.
                if (owner.clientHandler != null) {
                    owner.clientHandler.sendEmptyMessage(10000001);
                }

                //回调流程正开始给调用者(APP)
                owner.setReaderStatus(ReadStatus.READ_START);
                break;
            //读卡进度更新
            case 20000002:
                // The message being handled is still in use, so its code and value are copied into
                // a new Message rather than re-sending msg; obj must hold an Integer or the cast
                // throws ClassCastException.
                Message progress = new Message();
                progress.what = msg.what;
                progress.obj = (int) msg.obj;
                if (owner.clientHandler != null)
                    owner.clientHandler.sendMessage(progress);
                break;
            //读卡流程错误重试
            case 10003:
                owner.setReaderStatus(ReadStatus.READ_FAILED);
                // retries is static and shared by all managers. Starting from 2, the first two
                // errors leave 1 and 0 and both retry, while the third drops it to -1 and reports
                // failure.
                IdentityCardManager.retries--;

                // The failed session is closed and progress is reset to 1 before the code decides
                // whether to retry.
                owner.closeSession();
                IdentityCardManager.setProgress(owner, 1);

                DeviceLog.log("SENTER.STAGE_LOG", "验证出现错误重试！" + IdentityCardManager.retries);

                //设置标志位在读卡时候用户不允许在次触发读卡行为
                IdentityCardManager.setBusy(owner, false);

                //判断重试计数器是否达到临界值
                if (IdentityCardManager.retries >= 0) {
                    // retrying marks the next attempt as automatic; it is cleared again when text
                    // data arrives or when the retries run out.
                    owner.retrying = true;
                    owner.startReading();
                } else {
                    // Retries are used up: the client gets code 90000009 with arg1 -7 and a
                    // message text, and the reader is then stopped.
                    Message failure = new Message();
                    failure.what = 90000009;
                    failure.arg1 = -7;
                    failure.obj = "出现错误需要重试";

                    if (owner.clientHandler != null)
                        owner.clientHandler.sendMessage(failure);
                    //停止设备驱动
                    owner.reader.stop();

                    //标志字设置为false 用户可以重新触发读卡行为
                    owner.retrying = false;

                    //设备准备就绪状态设置为false
                    IdentityCardManager.setReady(owner, false);

                    // state 1 records this kind of error. The server case below uses -1, the card
                    // case uses 2, and a finished read uses 0.
                    owner.state = 1;
                    IdentityCardManager.setLoading(owner, false);
                }

                break;
            //无法连接服务器
            case 90000001:
                // Same retry flow as the case above, except that progress is reset before the
                // counter is decremented.
                IdentityCardManager.setProgress(owner, 1);
                IdentityCardManager.retries--;

                //处理session及对应失败标志
                owner.closeSession();

                //设置标志位在读卡时候用户不允许在次触发读卡行为
                IdentityCardManager.setBusy(owner, false);
                DeviceLog.log("SENTER.STAGE_LOG", "SERVER_CANNOT_CONNECT读卡出现错误重试！");
                //判断重试计数器是否达到临界值
                if (IdentityCardManager.retries >= 0) {
                    owner.retrying = true;
                    owner.startReading();
                } else {
                    Message failure = new Message();
                    failure.what = 90000009;
                    // arg1 -10 tells the client that the server could not be reached.
                    failure.arg1 = -10;
                    failure.obj = "服务器连接超时";

                    if (owner.clientHandler != null)
                        owner.clientHandler.sendMessage(failure);
                    //停止设备驱动
                    owner.reader.stop();

                    //标志字设置为false 用户可以重新触发读卡行为
                    owner.retrying = false;

                    //设备准备就绪状态设置为false
                    IdentityCardManager.setReady(owner, false);


                    IdentityCardManager.setLoading(owner, false);
                    owner.state = -1;
                }
                break;
            //读取卡过程出现错误重试尝试至上限
            case 10002:
                DeviceLog.log("SENTER.STAGE_LOG", "CARD_ERROR读卡出现错误重试！");
                IdentityCardManager.setProgress(owner, 1);
                IdentityCardManager.retries--;
                owner.closeSession();
                //设置标志位在读卡时候用户不允许在次触发读卡行为
                IdentityCardManager.setBusy(owner, false);

                //判断重试计数器是否达到临界值
                if (IdentityCardManager.retries >= 0) {
                    owner.retrying = true;
                    owner.startReading();
                } else {
                    Message failure = new Message();
                    failure.what = 90000009;
                    // arg1 -4 goes with the text asking the user to check that the card is on the
                    // device.
                    failure.arg1 = -4;
                    failure.obj = "请检查证件信息是否放置在设备上";

                    if (owner.clientHandler != null)
                        owner.clientHandler.sendMessage(failure);

                    //停止设备驱动
                    owner.reader.stop();

                    //标志字设置为false 用户可以重新触发读卡行为
                    owner.retrying = false;

                    //设备准备就绪状态设置为false
                    IdentityCardManager.setReady(owner, false);

                    IdentityCardManager.setLoading(owner, false);
                    owner.state = 2;
                }
                break;
            //身份证文本信息
            case 30000003:

                // obj must be an IdentityCard; its fields are copied one by one into
                // owner.cardInfo.
                IdentityCard identityCard = (IdentityCard) msg.obj;

                //文本信息
                owner.cardInfo.cardNo = identityCard.number;
                owner.cardInfo.name = identityCard.name;
                owner.cardInfo.sex = identityCard.sex;
                owner.cardInfo.ethnicity = identityCard.ehtnic;
                owner.cardInfo.address = identityCard.address;
                owner.cardInfo.authority = identityCard.signedBy;

                String beginDate = identityCard.startDate;
                String endDate = identityCard.endDate;

                // Card dates arrive as yyyyMMdd and are reformatted. For example, a birthday of
                // 19900105 becomes "1990 年 01 月 05 日", and a start date of 20150101 becomes
                // 2015.01.01.
                SimpleDateFormat periodFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
                SimpleDateFormat cardDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                SimpleDateFormat birthFormat = new SimpleDateFormat("yyyy 年 MM 月 dd 日", Locale.CHINESE);

                String date = "";
                try {
                    date = birthFormat.format(cardDateFormat.parse(identityCard.birthday));
                } catch (ParseException e) {
                    // If the birthday can't be parsed, the stack trace is printed and birth stays
                    // an empty string.
                    e.printStackTrace();
                }
                owner.cardInfo.birth = date;
                try {
                    //解析开始时间与结束时间
                    beginDate = periodFormat.format(cardDateFormat.parse(identityCard.startDate));
                    // An end date containing 长期 is kept as is, so a period can read 2015.01.01-长期.
                    if (identityCard.endDate.contains("长期"))
                        endDate = identityCard.endDate;
                    else
                        endDate = periodFormat.format(cardDateFormat.parse(identityCard.endDate));
                } catch (Exception e) {
                    // A failure here leaves any date not yet converted in its raw form, and the
                    // period is still built; if the start date fails, it reads 20150101-20350101.
                    DeviceLog.log("test", e.toString());
                }
                owner.cardInfo.period = beginDate + "-" + endDate;
                owner.cardInfo.dn = identityCard.DN;

                owner.cardInfo.SAMID = identityCard.SAMID;
                //同步用户接口信息
                Message mInformation = new Message();
                mInformation.what = msg.what;
                // The client receives the original IdentityCard object, not the filled cardInfo.
                mInformation.obj = msg.obj;
                if (owner.clientHandler != null)
                    owner.clientHandler.sendMessage(mInformation);

                owner.retrying = false;
                // System.gc only requests a collection; the JVM is free to ignore it.
                System.gc();
                break;
            //头像信息
            case 40000004:
                byte[] mAvatar = (byte[]) msg.obj;

                // The photo byte array is stored by reference in cardInfo.
                owner.cardInfo.avatar = mAvatar;

                IdentityCardManager.setLoading(owner, false);


                // Within this handler only this case sets ready to true, so the manager counts as
                // ready once the photo has arrived, not the text.
                IdentityCardManager.setReady(owner, true);

                owner.state = 0;
                Message photo = new Message();
                photo.what = 40000004;
                photo.obj = msg.obj;
                if (owner.clientHandler != null) {
                    owner.clientHandler.sendMessage(photo);
                }
                break;
        }
    }
}
