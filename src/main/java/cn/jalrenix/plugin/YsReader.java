/*
 * Cordova plugin that reads an identity card through either a Bluetooth reader or a USB OTG
 * reader, and gives both readers YSHandler. Bluetooth registration and reading both run on a
 * worker thread. OTG registration runs on the thread that calls execute, and only readCard moves
 * to a worker. Results reach JS when YSHandler answers the stored _callbackContext, and failures
 * are sent through success as text.
 */
package cn.jalrenix.plugin;

import android.os.Handler;
import android.os.Message;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import cn.com.ralvivan.model.IdentityCardZ;
import yishu.bluetooth.YSBluetoothCardReader.BluetoothReader;
import yishu.otg.YSotgCardReader.OTGCardReader;

public class YsReader extends CordovaPlugin {

    public static final int MESSAGE_VALID_OTGBUTTON = 15;
    public static final int MESSAGE_VALID_NFCBUTTON = 16;
    public static final int MESSAGE_VALID_BTBUTTON = 17;
    public static final int MESSAGE_VALID_PROCESS = 1001;
    public static final int SERVER_CANNOT_CONNECT = 90000001;

    public static final int READ_CARD_FAILED = 90000009;
    public static final int READ_CARD_PROGRESS = 20000002;
    public static final int READ_PHOTO_SUCESS = 40000004;
    public static final int READ_CARD_SUCCESS = 30000003;
    public static final int READ_CARD_START = 10000001;
    public static final int READ_CARD_RESULT = 30000004;
    public IdentityCardZ mIdentityCard;
    public int resultCode;

    /**
     * Static, so getMac can return the address of the last goRead call; it is null before any such
     * call.
     */
    private static String mac;

    private BluetoothReader ysmBlueReaderHelper;
    private OTGCardReader otgCardReader;
    private CallbackContext _callbackContext;

    public static String getMac() {
        return mac;
    }

    @Override
    public boolean execute(String action, JSONArray args,CallbackContext callbackContext) throws JSONException {
        // True for both read actions even though their result arrives later; false only for
        // unknown actions.
        boolean execFlag = true;
        if (action.equals("greet")) {
            String name = args.getString(0);
            String message = "Hello, " + name;
            callbackContext.success(message);
        } else if (action.equals("goRead")) {
            //蓝牙读卡
            _callbackContext = callbackContext;
            mac = args.getString(0);
            ysmBlueReaderHelper = new BluetoothReader(YSHandler, this.cordova.getActivity());
            ysmBlueReaderHelper.setTheServer("203.0.113.20", 19158);
            new Thread() {
                @Override
                public void run() {
                    if (ysmBlueReaderHelper.registerBlueCard(mac)) {
                        ysmBlueReaderHelper.readCard();
                    } else {
                        // A registration failure is answered from the worker thread with the "-1"
                        // text, without going through YSHandler.
                        _callbackContext.success(AppConstantYs.YS_ERROR_TO_TEXT.get("-1"));
                    }
                }
            }.start();

        } else if (action.equals("goOtgRead")) {
            //otg读卡
            _callbackContext = callbackContext;
            otgCardReader = new OTGCardReader(YSHandler, this.cordova.getActivity());
            otgCardReader.setTheServer("203.0.113.20", 19158);
            // Runs on the calling thread; a false result answers at once with a text asking the
            // user to check the reader, USB mode and OTG support, and no reading thread starts.
            Boolean connectStatus = otgCardReader.registerOTGCard();
            if (connectStatus) {
                new Thread() {
                    public void run() {
                        otgCardReader.readCard();
                    }
                }.start();
            } else {
                callbackContext.success("请确认是否连接读卡器，开启并调为usb模式，并且手机支持OTG功能");
            }
        } else {
            execFlag = false;
        }
        return execFlag;
    }
    //回调读卡结果
    public final Handler YSHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // There is no default case: progress, start, photo and any other codes send nothing.
            switch (msg.what) {
                case READ_CARD_FAILED:
                    //返回失败信息
                    _callbackContext.success(AppConstantYs.YS_ERROR_TO_TEXT.get(String.valueOf(msg.arg1)));
                    break;
                case READ_CARD_SUCCESS:
                    //返回身份证信息
                    IdentityCardZ mIdentityCard = (IdentityCardZ) msg.obj;
                    // The period is split on "-", so "20100101-20200101" gives the start as dates[0]
                    // and the end as dates[1]. A period without "-" has no dates[1] and throws
                    // ArrayIndexOutOfBoundsException.
                    String[] dates = mIdentityCard.period.split("-");
                    //4.返回读取身份证信息成功
                    String message = mIdentityCard.name + "|" + mIdentityCard.cardNo
                            + "|" + mIdentityCard.address + "|" + mIdentityCard.sex + "|"
                            + dates[0] + "|" + dates[1] + "|" + mIdentityCard.ethnicity + "族|"
                            + mIdentityCard.birth
                            + "|" + mIdentityCard.authority;

                    // Sends nine '|'-separated fields in the same order as SydU53Reader, with a
                    // fixed suffix character appended to the ethnicity.
                    _callbackContext.success(message);
                    break;
            }
        }
    };
}
