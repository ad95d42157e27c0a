/*
 * Exposes a native library to Java. A static initializer loads the library when the class is first
 * used, and the class then declares native entry points plus thin static wrappers whose names end
 * in _java. Each wrapper forwards its arguments and returns the native int unchanged, except two:
 * Mini_buzzer_switch_java fixes two arguments, and Mini_scangun_snd_and_rcv_java builds an object
 * to reach an instance native method. No Java state is kept between calls.
 */
package slam.syd.bjni;

import android.util.Log;

public class BjniMethod  {

    static {
        try {
            // loadLibrary maps the name to libbjni.so in the app's native library directory, and
            // this runs during class initialization, before any method here can be called.
            System.loadLibrary("bjni");
        } catch (Exception e) {
            Log.e("JNI", e.toString());
        }
    }


    public static int Mini_get_cap_version( byte[] cap_version){
        return Mini_cap_version_get( cap_version);
    }

    public static native int Mini_cap_version_get(byte[] cap_version);

    /**
     * Unlike most entry points, this one is an instance method, so callers need a BjniMethod
     * object; the class has no fields, so any instance behaves the same.
     */
    public native int Mini_rfid_card_is_find(int delay_ms);

    public static native int Mini_rfid_card_is_remove(byte[] uid);

    public static native int Mini_get_ProVer( int[] pProVer);

    public static int Mini_psam_change_deskey_java( byte szDesType, byte[] szNewDesKey, byte szNewDesLen, byte szSlotIdx, byte[] szMasterKey)
    {
        return Mini_psam_change_deskey( szDesType,  szNewDesKey,  szNewDesLen, szSlotIdx, szMasterKey);
    }

    public static native int Mini_psam_change_deskey( byte szDesType, byte[] szNewDesKey, byte szNewDesLen, byte szSlotIdx, byte[] szMasterKey);

    /**
     * src_len is a Java byte, which is signed, so a length above 127 cast to byte arrives
     * negative. out_len is an array so the native side can write a value back, since Java passes
     * primitives by value.
     */
    public static native int Mini_pack_msg( short msg_type, byte msg_flag, byte[] src_data, byte src_len, byte[] out_data, byte[] key, short key_len, byte[] iv,short[] out_len);

    public static native int Mini_unpack_msg( short msg_type, byte msg_flag, byte[] src_data, byte src_len, byte[] out_data, byte[] key, short key_len, byte[] iv,short[] out_len);

    public static int Mini_gpiod_switch_java( byte szCmd, byte szOn1_off0){
        return Mini_gpiod_switch( szCmd,  szOn1_off0 );
    }

    public static native int Mini_gpiod_switch( byte szCmd, byte szOn1_off0);

    public static int Mini_buzzer_switch_java( byte szBuzzerSw)
    {
        // The two trailing arguments are fixed at 127, the largest value a Java byte holds, and
        // 100; to choose other values, call Mini_buzzer_switch directly.
        return Mini_buzzer_switch( szBuzzerSw,(byte)127, (byte)100);
    }

    public static native int Mini_buzzer_switch( byte szBuzzerSw, byte szOnTime, byte szOffTime);

    public static int Mini_audio_init_java()
    {
        return Mini_audio_init();
    }
    public static native int Mini_audio_init();

    public static int Mini_audio_switch_java( byte szOn1_off0)
    {
        return Mini_audio_switch( szOn1_off0);
    }
    public static native int Mini_audio_switch( byte szOn1_off0);

    public static int Mini_audio_deinit_java()
    {
        return Mini_audio_deinit();
    }
    public static native int Mini_audio_deinit();

    public static int Mini_scangun_clear_buffer_java(){
        return Mini_scangun_clear_buffer();
    }

    public static native int Mini_scangun_clear_buffer();

    public static int Mini_scangun_control_java(byte on1_off0){
        return Mini_scangun_control(on1_off0);
    }

    public static native int Mini_scangun_control(byte on1_off0);

    public static int Mini_scangun_send_java(byte[] send_data, short send_len){
        return Mini_scangun_send(send_data,send_len);
    }

    public static native int Mini_scangun_send(byte[] send_data, short send_len);

    public static int Mini_scangun_recv_java(byte[] recv_data){
        return Mini_scangun_recv(recv_data);
    }

    public static native int Mini_scangun_recv(byte[] recv_data);

    public native int Mini_scangun_snd_and_rcv(byte[] send_data, short send_len,byte[] recv_data);

    /**
     * Each call allocates a new object only to reach the instance method, which costs little since
     * the class holds no instance state.
     */
    public static int Mini_scangun_snd_and_rcv_java(byte[] send_data, short send_len,byte[] recv_data){
        // the native call is an instance method, so it needs an object
        return new BjniMethod().Mini_scangun_snd_and_rcv(send_data,send_len,recv_data);
    }

    public static int Mini_com_write_java( byte[] data, short len){
        return Mini_com_write( data,  len);
    }

    public static native int Mini_com_write( byte[] data, short len);

    public static int Mini_com_read_all_java( byte[] data, short[] len){
        return Mini_com_read_all( data, len);
    }

    public static native int Mini_com_read_all( byte[] data, short[] len);


    public static int Mini_com_read_java( byte[] data){
        return Mini_com_read( data);
    }
    public static native int Mini_com_read( byte[] data);

    public static native int Mini_rfid_search( byte ucInMode, int iTimeout, byte[] ucOutAtr, byte[] ucOutType);

    public static native int Mini_rfid_search_exit();

    /**
     * Lengths are passed as short, so a Java caller can express at most 32767. pusOutAcking is an
     * array so a value can come back alongside the int result.
     */
    public static native int Mini_rfid_send_apdu( byte[] ucInApduCmd, short usInApduLen, byte[] ucOutApduResp, short[] pusOutAcking);

    public static native int Mini_rfid_halt();

    public static native int Mini_rfid_ewallet_init( byte ucBlockIndex, int iValue);

    public static native int Mini_rfid_ewallet_read( byte ucBlockIndex, int[] pValue);

    public static native int Mini_rfid_ewallet_charge( byte ucInEwalletMode, byte ucBlockIndex, int[] iValue);

    public static native int Mini_rfid_m1card_pswd_verify( byte subsect_idx, byte pswd_type, byte[] pswd, byte[] uid);

    public static native int Mini_rfid_m1card_read( byte block_idx, byte[] pswd, byte[] data);

    public static native int Mini_rfid_m1card_write( byte block_idx, byte[] data);

    public static native int Mini_rfid_close();



}
