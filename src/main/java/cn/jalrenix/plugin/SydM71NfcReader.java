/*
 * Exposes a card reader and SIM writer to a Cordova web app: execute picks the work by action name
 * and runs each reader action on a new thread, so the bridge call returns at once. getIccid and
 * writeCard call AJniMethod directly and answer from that thread. goRead starts an
 * SSYDcomReaderHelper read, and SydM71Handler turns the messages it gets into '|'-joined text.
 * Every reader action first needs Mini_Init to return 1. Error texts are looked up in
 * AppConstantSydM71Nfc.SYD_M71_ERROR_TO_TEXT by a numeric code turned into a string.
 */
package cn.jalrenix.plugin;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.com.ralvivan.model.IdentityCardZ;
import com.sunnada.com.SSYDcomReaderHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import slam.syd.ajni.AJniMethod;
import slam.syd.ajni.IDCardInfo;

/**
 * Cordova plugin that drives the card reader and SIM writer. Every action answers the callback of
 * its own call: getIccid and writeCard from their threads, goRead through the handler it makes.
 */
public class SydM71NfcReader extends CordovaPlugin {
    /**
     * Callback of the latest goRead; it is read only when a SydM71Handler is constructed, which
     * copies it into its own field.
     */
    private CallbackContext _callbackContext;

    /**
     * Message.what values that SydM71Handler.handleMessage switches on.
     */
    private static final int MSG_CHECK_ID_SUC = 3;
    private static final int MSG_CHECK_ID_TIMEOUT = 5;
    private static final int MSG_REG_FAIL = 2;
    private static final int MSG_GET_ID_INFO_SUCC = 6;
    private static final int MSG_GET_ID_INFO_FAIL = 7;

    public static final int MSG_CHECK_ID_FAIL = 4;

    private static String iccid;
    private static String mac;
    private static String option;

    private IDCardInfo info = new IDCardInfo();

    private short[] nDataLen = new short[1];
    
    private byte[] szIdcardData = new byte[1295];
    
    private int timeOut=15000;
    
    /**
     * Host and port handed to the reader helper in goRead; the port stays text until
     * Integer.valueOf parses it there.
     */
    private String StrIp="203.0.113.1";
    private String StrPort="23800";

    // shared buffers for the ICCID read by getIccid and writeCard
    byte[] iccidBytes = new byte[32];
    byte[] iccid_len = new byte[2];
    
    public static SSYDcomReaderHelper mIdUtil = null;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext)
            throws JSONException {
    	
    	boolean bSuccess=true;
    	
        if (action.equals("greet")) {
            String name = args.getString(0);
            String message = "Hello, " + name;
            // Answers at once on the calling thread, e.g. args ["World"] gives "Hello, World".
            callbackContext.success(message);
        } else if (action.equals("goRead")) {
        	
        	// This must be set before the handler is constructed below, because the handler copies
        	// this field in its initializer and keeps that copy.
        	_callbackContext=callbackContext;
        	// mIdUtil is static and is replaced on every goRead call; this call's thread keeps its
        	// own helper, whose handler posts the reader results to the callback of this call.
        	mIdUtil = new SSYDcomReaderHelper(new SydM71Handler(), cordova.getActivity());
        	final SSYDcomReaderHelper idUtil = mIdUtil;
            // The same host and port go into both server pairs; Integer.valueOf turns "23800" into
            // 23800.
            mIdUtil.setTheServer(StrIp, Integer.valueOf(StrPort), StrIp,Integer.valueOf(StrPort));
        	
        	// The reader calls block, so they run off the bridge thread and execute returns true
        	// before the read finishes.
        	new Thread(new Runnable() {
				@Override
				public void run() {
					AJniMethod aJniMethod = new AJniMethod();
			    	int nResult = aJniMethod.Mini_Init();
			    	if(nResult!=1){
			    		// An init failure here goes through success, not error as in getIccid and
			    		// writeCard, so the page receives the code-0 text as a normal result.
			    		callbackContext.success(AppConstantSydM71Nfc.SYD_M71_ERROR_TO_TEXT.get(String.valueOf(0)));
			    		return;
			    	}else{
				    	// batteryDetExit runs only after a successful init and before readCard
				    	// starts the read on the helper made for this call.
				    	aJniMethod.batteryDetExit();
				        idUtil.readCard();
			    	}
				}
			}).start();
        	
        } else if(action.equals("getIccid")){
        	
        	new Thread(new Runnable() {
                @Override
                public void run() {
                	AJniMethod aJniMethod = new AJniMethod();
                	int nResult;
                	nResult=aJniMethod.Mini_Init();
                	if(nResult!=1){
                		callbackContext.error(AppConstantSydM71Nfc.SYD_M71_ERROR_TO_TEXT.get(String.valueOf(0)));
                		return;
                	}
                	// Fills the shared iccidBytes and iccid_len; only a return of 1 counts as
                	// success, anything else answers with the code -10 text.
                	nResult=aJniMethod.Mini_sim_iccid_get(iccidBytes, iccid_len);
                	if(nResult==1){
                		// The text ends at the first NUL of the 32-byte buffer.
                		callbackContext.success(GetSubString(new String(iccidBytes)));
                	}else{
                		callbackContext.error(AppConstantSydM71Nfc.SYD_M71_ERROR_TO_TEXT.get(String.valueOf(-10)));
                	}
                }
            }).start();
        	
        } else if(action.equals("writeCard")){
        	
        	mac=args.getString(0);
			option = args.getString(1);
			// Index 3 is the IMSI and index 4 the number part, which gets "+86" prepended, e.g.
			// "123" becomes "+86123".
			final String imsi= args.getString(3);
			final String number="+86"+args.getString(4);
			
			new Thread(new Runnable() {
                @Override
                public void run() {
                	AJniMethod aJniMethod = new AJniMethod();
                	
                	int nResult;
                	// The steps run in a fixed order (init, ICCID read, blank check, IMSI write,
                	// SMSC write), and the first failing step ends the thread with its own code:
                	// 0, -10, -10 or -13, -11, -12.
                	nResult=aJniMethod.Mini_Init();
                	if(nResult!=1){
                		callbackContext.error(AppConstantSydM71Nfc.SYD_M71_ERROR_TO_TEXT.get(String.valueOf(0)));
                		return;
                	}
                	nResult=aJniMethod.Mini_sim_iccid_get(iccidBytes,iccid_len);
                	if(nResult!=1){
                		callbackContext.error(AppConstantSydM71Nfc.SYD_M71_ERROR_TO_TEXT.get(String.valueOf(-10)));
                		return;
                	}
                	
                	byte[] szImsi1 = new byte[48];
                	byte[] szImsi2 = new byte[48];
                	byte[] szCheckRes = new byte[2];
                	byte[] szImsi1Len = new byte[2];
                	byte[] szImsi2Len = new byte[2];
                	
                	nResult = aJniMethod.Mini_sim_blank_check((byte)1,szCheckRes,szImsi1,szImsi1Len,szImsi2,szImsi2Len);
                	// Only -1 stops here; any other return falls through to the check byte, so the
                	// card's blank state decides the next step.
                	if(nResult==-1){
                    	callbackContext.error(AppConstantSydM71Nfc.SYD_M71_ERROR_TO_TEXT.get(String.valueOf(-10)));
                    	return;
                    }else{
                    	// a non-zero check result means the card is not blank
                    	if(szCheckRes[0]!=0){
                    		
                    		// The error text gets the raw IMSI1 length bytes and the whole 48-byte
                    		// IMSI2 buffer appended, decoded with the default charset, so unused
                    		// zero bytes show up as NUL characters after the '|'.
                    		String strImsi1Len = new String(szImsi1Len);
                    		String strImsi2 = new String(szImsi2);
                    		
                    		callbackContext.error(AppConstantSydM71Nfc.SYD_M71_ERROR_TO_TEXT.get(String.valueOf(-13))
                            		+strImsi1Len+"|"+strImsi2);
                    		return;
                    	}
                    }

            		nResult=aJniMethod.Mini_sim_imsi_write(imsi.getBytes(),imsi.getBytes());
                	if(nResult!=1){
                		callbackContext.error(AppConstantSydM71Nfc.SYD_M71_ERROR_TO_TEXT.get(String.valueOf(-11)));
                		return;
                	}
                    
                	nResult=aJniMethod.Mini_sim_smsc_write(number.getBytes(), (byte)0);
                	if(nResult!=1){
                		callbackContext.error(AppConstantSydM71Nfc.SYD_M71_ERROR_TO_TEXT.get(String.valueOf(-12)));
                		return;
                	}
                	// Success carries the number 0, not a string.
                	callbackContext.success(0);
                }
            }).start();
			
        }else{
        	// Only an unknown action reaches here; returning false lets Cordova report the action
        	// as not handled.
        	bSuccess=false;
        }
        return bSuccess;
    }

    /**
     * Turns reader Messages into callback answers; every handled case, failures included, goes
     * through success, so the page tells outcomes apart by their text. The no-argument Handler
     * constructor binds it to the looper of the thread running execute, so handleMessage runs
     * there and not on the reader thread.
     */
    @SuppressLint("HandlerLeak")
	class SydM71Handler extends Handler {
        // the callback of the goRead that made this handler
        private final CallbackContext _callbackContext = SydM71NfcReader.this._callbackContext;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
	            case MSG_CHECK_ID_SUC:
	            	// The period is split around one separator character: for a 17-character
	            	// period, chars 0-7 become the start and chars 9-16 the end, and char 8 is
	            	// dropped; the period needs at least 9 characters.
	            	IdentityCardZ identityCard=(IdentityCardZ)msg.obj;
	            	String strValidDate = identityCard.period;
	            	String strSQValidDateStart=strValidDate.substring(0, 8);
	            	String strSQValidDateEnd=strValidDate.substring(9,strValidDate.length());
	            	// Nine '|'-separated fields in order: name, card number, address, sex, start,
	            	// end, ethnicity, birth, authority.
	            	_callbackContext.success(identityCard.name
	            			+"|"+identityCard.cardNo
	            			+"|"+identityCard.address
	            			+"|"+identityCard.sex
	            			+"|"+strSQValidDateStart
	            			+"|"+strSQValidDateEnd
	            			+"|"+identityCard.ethnicity
	            			+"|"+identityCard.birth
	            			+"|"+identityCard.authority
	            			);
                    break;
                case MSG_REG_FAIL:
                	_callbackContext.success(AppConstantSydM71Nfc.SYD_M71_ERROR_TO_TEXT.get(String.valueOf(-3)));
                    break;
                case MSG_CHECK_ID_FAIL:
                	String errInfo = (String) msg.obj;
                	// A null or empty text, or the literal "anyType{}", is replaced by a fixed
                	// failure message.
                	if (TextUtils.isEmpty(errInfo) || "anyType{}".equals(errInfo)) {
                        errInfo = "读取失败。";
                    }
                	_callbackContext.success(errInfo);
                    break;
                case MSG_CHECK_ID_TIMEOUT:
                	_callbackContext.success(AppConstantSydM71Nfc.SYD_M71_ERROR_TO_TEXT.get(String.valueOf(-6)));
                    break;
                // A what of 0 is handled like MSG_GET_ID_INFO_SUCC; this answer has eight fields
                // because the period is sent unsplit.
                case 0:
                case MSG_GET_ID_INFO_SUCC:
                	IdentityCardZ id=(IdentityCardZ)msg.obj;
                	_callbackContext.success(id.name
                			+"|"+id.cardNo
                			+"|"+id.address
                			+"|"+id.sex
                			+"|"+id.period
                			+"|"+id.ethnicity
                			+"|"+id.birth
                			+"|"+id.authority);
                    break;
                case MSG_GET_ID_INFO_FAIL:
                    String errlog = (String) msg.obj;
                	_callbackContext.success(errlog);
                    break;
                // Codes -12 to -1 pass the message's string object straight to the page.
                case -12:
                case -11:
				case -10:
				case -9:
				case -8:
				case -7:
				case -6:
				case -5:
				case -4:
				case -3:
				case -2:
				case -1:
					String resultInfo=(String)msg.obj;
					_callbackContext.success(resultInfo);
					break;
                	                
                // Any other what, such as 1, is dropped and no answer is sent for it.
                default:
                    break;
            }
        }

    }
    
    /**
     * Expects strVal to contain a NUL character and returns the text before the first one, e.g.
     * "89\0\0" gives "89".
     */
    public static String GetSubString(String strVal){
    	int index = strVal.indexOf(0x00);
    	return strVal.substring(0,index);
    }
    
    /**
     * Maps a numeric nation code to its name: 1 to 56 each have their own text, while 57 and every
     * other value, including 0 and negatives, give the same text as the default case.
     */
    public String GetNationString(int nation){
        String strNation = "";
        switch(nation){
         case 1:
           strNation = "汉族";
           break;
         case 2:
           strNation = "蒙族";
           break;
         case 3:
           strNation = "回族";
           break;
         case 4:
           strNation = "藏族";

           break;
         case 5:
           strNation = "维吾尔族";
           break;
         case 6:
           strNation = "苗族";
           break;
         case 7:
           strNation = "彝族";
           break;
         case 8:
           strNation = "壮族";
           break;
         case 9:
           strNation = "布依族";
           break;
         case 10:
           strNation = "朝鲜族";
           break;
         case 11:
           strNation = "满族";
           break;
         case 12:
           strNation = "侗族";
           break;
         case 13:
           strNation = "瑶族";
           break;
         case 14:
           strNation = "白族";
           break;
         case 15:
           strNation = "土家族";
           break;
         case 16:
           strNation = "哈尼族";
           break;
         case 17:
           strNation = "哈萨克族";
           break;
         case 18:
           strNation = "傣族";
           break;
         case 19:
           strNation = "黎族";
           break;

         case 20:
           strNation = "僳僳族";
           break;
         case 21:
           strNation = "佤族";
           break;
         case 22:
           strNation = "畲族";
           break;
         case 23:
           strNation = "高山族";
           break;
         case 24:
           strNation = "拉祜族";
           break;
         case 25:
           strNation = "水族";
           break;
         case 26:
           strNation = "东乡族";
           break;
         case 27:
           strNation = "纳西族";
           break;
         case 28:
           strNation = "景颇族";
           break;
         case 29:
           strNation = "柯尔克孜族";
           break;
         case 30:
           strNation = "土族";
           break;
         case 31:
           strNation = "达斡尔族";
           break;
         case 32:
           strNation = "仫佬族";
           break;
         case 33:
           strNation = "羌族";
           break;
         case 34:
           strNation = "布朗族";
           break;

         case 35:
           strNation = "撒拉族";
           break;
         case 36:
           strNation = "毛难族";
           break;
         case 37:
           strNation = "仡佬族";
           break;
         case 38:
           strNation = "锡伯族";
           break;
         case 39:
           strNation = "阿昌族";
           break;
         case 40:
           strNation = "普米族";
           break;
         case 41:
           strNation = "塔吉克族";
           break;
         case 42:
           strNation = "怒族";
           break;
         case 43:
           strNation = "乌孜别克族";
           break;
         case 44:
           strNation = "俄罗斯族";
           break;
         case 45:
           strNation = "鄂温克族";
           break;
         case 46:
           strNation = "崩龙族";
           break;
         case 47:
           strNation = "保安族";
           break;

         case 48:
           strNation = "裕固族";
           break;
         case 49:
           strNation = "京族";
           break;
         case 50:
           strNation = "塔塔尔族";
           break;
         case 51:
           strNation = "独龙族";
           break;
         case 52:
           strNation = "鄂伦春族";
           break;
         case 53:
           strNation = "赫哲族";
           break;
         case 54:
           strNation = "门巴族";
           break;
         case 55:
           strNation = "珞巴族";

           break;
         case 56:
           strNation = "基诺族";
           break;
         case 57:
           strNation = "少数民族";
           break;
         default:
        	 strNation = "少数民族";
         break;
        }

        return strNation;
   }
}
