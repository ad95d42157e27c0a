/*
 * Exposes an M71 card reader to Cordova JavaScript through three device actions and a greet echo.
 * goRead reads an ID card and returns its fields as one '|'-joined string. getIccid returns the
 * SIM's ICCID. writeCard checks that the SIM is blank, then writes an IMSI and a '+86'-prefixed
 * number to it. The static helpers GetSubString and GetNationString turn the reader's NUL-padded
 * buffers and nation codes into text, and SydReader reuses them.
 */
package cn.jalrenix.plugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import slam.syd.ajni.AJniMethod;
import slam.syd.ajni.IDCardInfo;

/**
 * Cordova plugin for the M71 reader. Each hardware action runs on its own thread, initialises a
 * fresh AJniMethod and reports through the callback of its own call.
 */
public class SydM71Reader extends CordovaPlugin {
	/**
	 * Output buffers for Mini_idcard_read. They are instance fields, so each goRead on this plugin
	 * fills the same objects rather than fresh ones.
	 */
	private IDCardInfo info = new IDCardInfo();
	private short[] nDataLen = new short[1];
	private byte[] szIdcardData = new byte[1295];
	/**
	 * Static, so writeCard's values are shared by every instance. The IMSI and number it writes are
	 * locals of each call, so a thread still running writes its own.
	 */
	private static String option,iccid,mac;
	/**
	 * Passed as the timeout argument of Mini_idcard_read in goRead.
	 */
	private int timeOut = 15000;
	/**
	 * ICCID output buffer and its length output, filled by Mini_sim_iccid_get in both getIccid and
	 * writeCard. GetSubString needs a zero byte somewhere in these 32 bytes to find the end.
	 */
	byte[] iccidBytes = new byte[32];
	byte[] iccid_len = new byte[2];
	
	/**
	 * Returns true for each recognised action as soon as its work is started, so true only means
	 * the action was accepted. An unknown action returns false and never touches the callback.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		boolean pluginResult = true;
		if (action.equals("greet")) {
			String name = args.getString(0);
			String message = "Hello, " + name;
			callbackContext.success(message);
		} else if (action.equals("goRead")) {
			  new Thread(new Runnable() {
			      @Override
			      public void run() {
			    	  AJniMethod M71_Reader = new AJniMethod(); 
						int nRet = M71_Reader.Mini_Init();
						if (nRet != 1) {
							// An init failure reports the text stored under key "0", and it goes
							// through success just like the card data does.
							callbackContext.success(AppConstantSydM71.SYD_M71_ERROR_TO_TEXT.get(String.valueOf(0)));
						} else {
							// A return of 1 means a good read. Any other code becomes the lookup
							// key for the error text in the else branch.
							nRet = M71_Reader.Mini_idcard_read(timeOut,info, nDataLen, szIdcardData);
							if (nRet == 1) {
								
								// The period is split by position after the NUL trim: chars 0–7
								// are the start and chars from 9 on are the end, so char 8 is
								// dropped. A 17-char period gives 0–7 and 9–16. With fewer than 8
								// chars, substring throws on this thread.
								String period = GetSubString(new String(info.valid_period));
								String validity_day_sta = period.substring(0, 8);
								String validity_day_end = period.substring(9, period.length());

								// Nine fields in this order: name, ID number, address, sex (1
								// gives 男, any other value gives 女), period start, period end,
								// nation name, birth date, organize.
								callbackContext.success(GetSubString(new String(info.name))
										+ "|"
										+ GetSubString(new String(info.id_number))
										+ "|"
										+ GetSubString(new String(info.address))
										+ "|"
										+ (info.sex == 1 ? "男" : "女")
										+ "|"
										+ validity_day_sta
										+ "|"
										+ validity_day_end
										+ "|"
										+ GetNationString(info.nation)
										+ "|"
										+ GetSubString(new String(info.birthdate))
										+ "|"
										+ GetSubString(new String(info.organize)));
							} else {
								callbackContext.success(AppConstantSydM71.SYD_M71_ERROR_TO_TEXT.get(String.valueOf(nRet)));
							}
						}
			      }
			    }).start();	
		}else if (action.equals("getIccid")){
			new Thread(new Runnable() {
			      @Override
			      public void run() {
			    	  AJniMethod M71_Reader = new AJniMethod(); 
			    	  int nRet = M71_Reader.Mini_Init();
			    	  if (nRet != 1) {
							// Unlike goRead, getIccid reports failures through error. Key "0" is
							// used for an init failure, and key "-10" for any ICCID result other
							// than 1.
							callbackContext.error(AppConstantSydM71.SYD_M71_ERROR_TO_TEXT.get(String.valueOf(0)));
						} else {
			    	  	nRet = M71_Reader.Mini_sim_iccid_get(iccidBytes, iccid_len);
			    	  	if(nRet == 1){
				    	  callbackContext.success(GetSubString(new String(iccidBytes)));
				      }else{
				    	  callbackContext.error(AppConstantSydM71.SYD_M71_ERROR_TO_TEXT.get(String.valueOf(-10)));
				      }
			    	  }
			      }
			    }).start();
		}else if(action.equals("writeCard")){
			// Arguments are read on the calling thread before the worker starts. A missing index
			// therefore throws JSONException from execute itself instead of reaching the callback.
			mac = args.getString(0);
			option  = args.getString(1);
			final String imsi = args.getString(3);
			final String number = "+86" + args.getString(4);//中国的国家代码
			new Thread(new Runnable() {
			      @Override
			      public void run() {
			    	  AJniMethod M71_Reader = new AJniMethod(); 
			    	  // Each step below returns on failure, which fixes the order: init, ICCID
			    	  // read, blank check, IMSI write, number write. Only a run that passes all
			    	  // five sends success(0).
			    	  int nRet = M71_Reader.Mini_Init();
			    	  if (nRet != 1) {
							callbackContext.error(AppConstantSydM71.SYD_M71_ERROR_TO_TEXT.get(String.valueOf(0)));
							return;
					  }
			    	  nRet = M71_Reader.Mini_sim_iccid_get(iccidBytes, iccid_len);
			    	  if(nRet != 1){
			    	  	callbackContext.error(AppConstantSydM71.SYD_M71_ERROR_TO_TEXT.get(String.valueOf(-10)));
			    	  	return;
			    	  }
					  	  byte[] sim2g = new byte[48];
					  	  byte[] sim3g = new byte[48];
					  	  byte[] szCheckRes = new byte[2];
					  	  byte[] szImsi1Len = new byte[2];
					  	  byte[] szImsi2Len = new byte[2];
						  // Only a return of -1 counts as a failed call. The blank verdict comes
						  // from szCheckRes[0], where zero lets the writes go ahead.
						  nRet = M71_Reader.Mini_sim_blank_check((byte) 1,
								szCheckRes, sim2g, szImsi1Len, sim3g,szImsi2Len);
						  if(nRet == -1)
						  {
							  callbackContext.error(AppConstantSydM71.SYD_M71_ERROR_TO_TEXT.get(String.valueOf(-10)));
							  return;
						  }
						  
						  // A non-zero check result stops before any write. The error text is key
						  // "-13"'s message, then the szImsi1Len bytes as text, a '|', and the
						  // first 19 chars of sim3g.
						  if(szCheckRes[0] != 0x0){
							   String imsi_2G = new String(sim2g);
							   imsi_2G = imsi_2G.substring(0,19);
							   String lengthOfImsi = new String(szImsi1Len);
							   String imsi_3G = new String(sim3g);
							   imsi_3G = imsi_3G.substring(0,19);
							   callbackContext.error(AppConstantSydM71.SYD_M71_ERROR_TO_TEXT.get(String.valueOf(-13))+lengthOfImsi+"|"+imsi_3G);
							   return;
						  }

						  // The same IMSI bytes are passed as both arguments. A result other than
						  // 1 maps to key "-11".
						  nRet = M71_Reader.Mini_sim_imsi_write(imsi.getBytes(), imsi.getBytes());
						 if(nRet != 1){
					    	  callbackContext.error(AppConstantSydM71.SYD_M71_ERROR_TO_TEXT.get(String.valueOf(-11)));
					    	  return;
					     }
			    	  // The number goes in with a zero second argument. A result other than 1 maps
			    	  // to key "-12".
			    	  nRet = M71_Reader.Mini_sim_smsc_write(number.getBytes(), (byte) 0);
			    	  if(nRet != 1){
			    		  callbackContext.error(AppConstantSydM71.SYD_M71_ERROR_TO_TEXT.get(String.valueOf(-12)));
			    		  return;
			    	  }
			    	  
			    	 callbackContext.success(0); 
			      }
			    }).start();
		} else {
			pluginResult = false;
		}
		return pluginResult;
	}

	// 将字符数组转化成字符串
	public static String GetSubString(String strSrc) {
		return strSrc.substring(0, strSrc.indexOf(0));

	}

	/**
	 * Codes 1 to 56 map to their own names. Code 57 and every other code, including zero and
	 * negatives, give the same fallback label as default.
	 */
	public static String GetNationString(int nationcode) {
		String nation = "";
		switch (nationcode) {
		case 1:
			nation = "汉族";
			break;
		case 2:
			nation = "蒙族";
			break;
		case 3:
			nation = "回族";
			break;
		case 4:
			nation = "藏族";
			break;
		case 5:
			nation = "维吾尔族";
			break;
		case 6:
			nation = "苗族";
			break;
		case 7:
			nation = "彝族";
			break;
		case 8:
			nation = "壮族";
			break;
		case 9:
			nation = "布依族";
			break;
		case 10:
			nation = "朝鲜族";
			break;
		case 11:
			nation = "满族";
			break;
		case 12:
			nation = "侗族";
			break;
		case 13:
			nation = "瑶族";
			break;
		case 14:
			nation = "白族";
			break;
		case 15:
			nation = "土家族";
			break;
		case 16:
			nation = "哈尼族";
			break;
		case 17:
			nation = "哈萨克族";
			break;
		case 18:
			nation = "傣族";
			break;
		case 19:
			nation = "黎族";
			break;
		case 20:
			nation = "傈僳族";
			break;
		case 21:
			nation = "佤族";
			break;
		case 22:
			nation = "畲族";
			break;
		case 23:
			nation = "高山族";
			break;
		case 24:
			nation = "拉祜族";
			break;
		case 25:
			nation = "水族";
			break;
		case 26:
			nation = "东乡族";
			break;
		case 27:
			nation = "纳西族";
			break;
		case 28:
			nation = "景颇族";
			break;
		case 29:
			nation = "柯尔克孜族";
			break;
		case 30:
			nation = "土族";
			break;
		case 31:
			nation = "达斡尔族";
			break;
		case 32:
			nation = "仫佬族";
			break;
		case 33:
			nation = "羌族";
			break;
		case 34:
			nation = "布朗族";
			break;
		case 35:
			nation = "撒拉族";
			break;
		case 36:
			nation = "毛难族";
			break;
		case 37:
			nation = "仡佬族";
			break;
		case 38:
			nation = "锡伯族";
			break;
		case 39:
			nation = "阿昌族";
			break;
		case 40:
			nation = "普米族";
			break;
		case 41:
			nation = "塔吉克族";
			break;
		case 42:
			nation = "怒族";
			break;
		case 43:
			nation = "乌孜别克族";
			break;
		case 44:
			nation = "俄罗斯族";
			break;
		case 45:
			nation = "鄂温克族";
			break;
		case 46:
			nation = "崩龙族";
			break;
		case 47:
			nation = "保安族";
			break;
		case 48:
			nation = "裕固族";
			break;
		case 49:
			nation = "京族";
			break;
		case 50:
			nation = "塔塔尔族";
			break;
		case 51:
			nation = "独龙族";
			break;
		case 52:
			nation = "鄂伦春族";
			break;
		case 53:
			nation = "赫哲族";
			break;
		case 54:
			nation = "门巴族";
			break;
		case 55:
			nation = "珞巴族";
			break;
		case 56:
			nation = "基诺族";
			break;
		case 57:
			nation = "少数民族";
			break;
		default:
			nation = "少数民族";
		}

		return nation;
	}
}
