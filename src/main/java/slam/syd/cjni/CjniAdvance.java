/*
 * Declares native entry points only, all returning int. The static initializer loads their library
 * from a fixed absolute path when the class is first used.
 */
package slam.syd.cjni;

public class CjniAdvance {

    static {
        try {
            // System.load needs a full file path rather than a library name, so the .so must exist
            // at exactly this location on the device.
            System.load("/data/so/libAJni-Adv.so");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static native int Mini_fingerprints_del( byte start_id, byte count);

    public static native int Mini_fingerprints_getimage( byte timeout_s, byte[] retval_fingerimag);

    public static native int Mini_fingerprints_Featclt( byte buf_id, byte get_image, byte retval_len_H);

    public static native int Mini_fingerprints_detect( );

    public static native int Mini_fingerprints_save( byte fingerprint_id, byte mode);

    public static native int Mini_fingerprints_verifycont( byte fingerprint_id,byte[] feature,byte feature_len);

    public static native int Mini_fingerprints_GetCount( byte[] retval_Nub);

    public static native int Mini_Scan_Qrcode( byte timeout_s, byte[] scan_data, short[] scan_data_len);

    public static native int Mini_magnetic_swipe(byte timeout_s, byte track_buf[],byte []track1_len,byte []track2_len,byte []track3_len,byte []track4_len);

}
