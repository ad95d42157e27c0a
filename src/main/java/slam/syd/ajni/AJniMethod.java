package slam.syd.ajni;

import android.util.Log;

/**
 * The M71 terminal's driver: ID card read and SIM ICCID, blank check, IMSI and SMS centre writes.
 */
public class AJniMethod {

    static {
        try {
            // "AJni" is resolved to libAJni.so on the app's library path.
            System.loadLibrary("AJni");
        } catch (Exception e) {
            Log.e("JNI", e.toString());
        }
    }

    public native int Mini_Init();

    public native int Mini_idcard_read(int timeout_ms, IDCardInfo info, short[] data_len, byte[] data);

    public native int Mini_sim_iccid_get(byte[] iccid, byte[] iccid_len);

    public native int Mini_sim_blank_check(byte type, byte[] check_res, byte[] imsi1, byte[] imsi1_len, byte[] imsi2, byte[] imsi2_len);

    public native int Mini_sim_imsi_write(byte[] imsi1, byte[] imsi2);

    public native int Mini_sim_smsc_write(byte[] smsc, byte type);

    public native void batteryDetExit();
}
