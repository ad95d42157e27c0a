package cn.com.ralvivan.sdkdefault.mediator.nfc;

import android.util.Log;

/**
 * The readers' log, at debug level.
 */
public final class DeviceLog {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
