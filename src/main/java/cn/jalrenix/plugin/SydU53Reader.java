/*
 * Cordova plugin that uses SYDBlueReaderHelper over Bluetooth to read an identity card, read a SIM
 * card's ICCID, or write an IMSI and message-centre number to a blank SIM. Each action stores its
 * CallbackContext in _callbackContext, builds a new helper bound to SydHandler, and runs the
 * device steps on a new thread. The steps are always registration by Bluetooth address, then the
 * handshake, then the action's own steps. Worker threads answer _callbackContext directly, while
 * messages that arrive on SydHandler are turned into callback strings there. Most failures are
 * reported through success with an error text, so JS must inspect the returned string.
 */
package cn.jalrenix.plugin;

import android.os.Handler;
import android.os.Message;

import cn.com.ralvivan.model.IdentityCardZ;
import com.sunnada.bluetooth.SYDBlueReaderHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;

public class SydU53Reader extends CordovaPlugin {
	
	/**
	 * Codes matched in SydHandler; MSG_REG_FAIL and the FAIL codes forward msg.obj as text, while
	 * -4 is matched as a literal value there.
	 */
	private static final int MSG_CHECK_ID_SUC = 3;
	public static final int MSG_CHECK_ID_FAIL = 4;
	private static final int MSG_CHECK_ID_TIMEOUT = 5;
    private static final int MSG_GET_ID_INFO_SUCC = 6;
    private static final int MSG_GET_ID_INFO_FAIL = 7;

	private static final int MSG_REG_FAIL = 2;
	
	/**
	 * Each action replaces this helper, and the worker threads read the field when they run rather
	 * than capturing it, so overlapping calls all use the most recently assigned helper.
	 */
	public static SYDBlueReaderHelper mIdUtil = null;
	/**
	 * Holds the context of the latest goRead, getIccid or writeCard call; both the worker threads
	 * and SydHandler answer it, so a newer call takes over the results of an unfinished one.
	 */
	public CallbackContext _callbackContext = null;

	byte[] iccidb  = new byte[32];
    byte[] iccidb_len = new byte[1];
    /**
     * sim2g, sim3g, their length arrays and check_out are passed as output buffers to the blank
     * check in writeCard; they are allocated once per plugin instance, so every writeCard call
     * reuses the same arrays.
     */
    byte[] sim2g = new byte[48];
    byte[] sim2g_len = new byte[2];
	byte[] sim3g = new byte[48];  
	byte[] sim3g_len = new byte[2];
	byte[] check_out = new byte[2];
	
	/**
	 * Static request values set by execute: mac is the Bluetooth address from args[0], and
	 * writeCard also fills option, imsi and number and stores the ICCID it reads in iccid.
	 */
	private static String mac;
	private static String iccid;
	private static String imsi;
	private static String number;
	private static String option;

	/**
	 * Created with the no-argument Handler constructor during field initialisation, so messages
	 * are handled on the Looper of the thread that built the plugin, not on the worker threads;
	 * every case except MSG_CHECK_ID_SUC answers with success.
	 */
	public Handler SydHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LOG.d("sydTest", "msg.what:" + msg.what);
			LOG.d("sydTest", "msg.obj:" + msg.obj);

			switch (msg.what) {
			case MSG_CHECK_ID_FAIL:
				_callbackContext.success(String.valueOf(msg.obj));
				break;
			case MSG_CHECK_ID_TIMEOUT:
				_callbackContext.success("身份验证超时");
				break;
			case MSG_GET_ID_INFO_FAIL:
				_callbackContext.success(String.valueOf(msg.obj));
				break;
			// Matches the literal code -4 and looks up its text under the key "-4" produced by
			// String.valueOf(msg.what).
			case -4:
				_callbackContext.success(AppConstantSydU53.SYD_ERROR_TO_TEXT.get(String.valueOf(msg.what))); 
				break;
			case MSG_GET_ID_INFO_SUCC:// 返回身份证信息
				// The answer is nine fields joined by '|' in this fixed order: name, card number,
				// address, sex, start, end, ethnicity, birth, authority.
				String message;
				IdentityCardZ mIdentityCardZ = (IdentityCardZ) msg.obj;
				String period = mIdentityCardZ.period;
				// period holds the start and end dates joined by one separator character. For
				// "20100101-20200101", substring(0,8) gives "20100101" and substring(9) skips
				// index 8 to give "20200101". A period shorter than 9 characters makes substring
				// throw StringIndexOutOfBoundsException.
				String startTime = period.substring(0,8);
				String endTime = period.substring(9,period.length());
				//4.返回读取身份证信息成功
				message=mIdentityCardZ.name+"|"+mIdentityCardZ.cardNo+"|"+mIdentityCardZ.address+"|"+mIdentityCardZ.sex+"|"+startTime+"|"+endTime+"|"+mIdentityCardZ.ethnicity+"|"+mIdentityCardZ.birth+"|"+mIdentityCardZ.authority;
				
				_callbackContext.success(message);
				break;
			//5.通道识别失败
			case MSG_REG_FAIL:
				//6.返回失败信息
				_callbackContext.success(String.valueOf(msg.obj));
				break;
			//7.身份验证成功
			case MSG_CHECK_ID_SUC:
				// Sends nothing, so the call stays open until a later message answers it.
				break;
			default:
				//6.默认的错误信息
				_callbackContext.success(String.valueOf(msg.obj));
				break;
			}
		}

	};

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// Stays true for every handled action even though goRead, getIccid and writeCard answer
		// later from another thread; only an unknown action returns false, which Cordova reports
		// as an invalid action.
		boolean execFlag = true;
		if (action.equals("greet")) {
			String name = args.getString(0);
			String message = "Hello, " + name;
			callbackContext.success(message);
		} else if(action.equals("goRead")){//读卡
			_callbackContext = callbackContext;
			
			mac = args.getString(0);
			mIdUtil = new SYDBlueReaderHelper(SydHandler, this.cordova.getActivity());
			// Of the three device actions, only goRead sets a server on the helper before reading.
			mIdUtil.setTheServer("203.0.113.10", 23800);
			
			// Registration must succeed and Mini_handshake_mid must return exactly 1 before
			// readCard runs; either failure answers with the "-1" text through success.
			new Thread() {
				public void run() {
					//1.打开蓝牙
					Boolean registered = mIdUtil.registerBlueCard(mac);
					if (!registered) {
						//2.通道未识别
						_callbackContext.success(AppConstantSydU53.SYD_ERROR_TO_TEXT.get("-1"));
					} else {
						///3.通道识别，验证通道合法性
						int retMid = mIdUtil.Mini_handshake_mid();
						//4.验证成功
						if (retMid == 1) {
							//5.读卡
							mIdUtil.readCard();
						} else {
							//6.验证失败
							_callbackContext.success(AppConstantSydU53.SYD_ERROR_TO_TEXT.get("-1"));
						}

					}
				}
			}.start();
		} else if(action.equals("getIccid")){
				_callbackContext = callbackContext;
				// A JavaScript null address is read by getString as the text "null" and is
				// rejected through the error callback before any helper is built.
				if("null".equals(args.getString(0))){
					_callbackContext.error("设置的蓝牙地址为空，请重新设置写卡器");
				}else{
				mac = args.getString(0);
				mIdUtil = new SYDBlueReaderHelper(SydHandler, this.cordova.getActivity());
				
				new Thread() {
					public void run() {
						//1.打开蓝牙
						Boolean registered = mIdUtil.registerBlueCard(mac);
						if (!registered) {
							//2.通道未识别
							_callbackContext.success(AppConstantSydU53.SYD_ERROR_TO_TEXT.get("-1"));
						} else {
							//3.通道识别，验证通道合法性
							int retMid = mIdUtil.Mini_handshake_mid();
							//4.验证成功
							if (retMid == 1) {
								// readSimICCID fills this local 32-byte buffer; only a return of
								// -1 counts as failure, and any other value is treated as success.
								byte[] iccidb  = new byte[32];
								int iccidRet = mIdUtil.readSimICCID(iccidb);
								//5.读取SIM卡iccid失败
								if(iccidRet == -1){
									// A failed ICCID read goes to the error callback, whereas
									// registration and handshake failures use success.
									_callbackContext.error(AppConstantSydU53.SYD_WRITECARD_ERROR_TO_TEXT.get("0"));
								}else{
									//6.读取SIM卡iccid成功
									String iccid = SydM71Reader.GetSubString(new String(iccidb));
									_callbackContext.success(iccid);
								}
							} else {
								//7.验证失败
								_callbackContext.success(AppConstantSydU53.SYD_ERROR_TO_TEXT.get("-1"));
							}
					
						}
					}
				}.start();
			}
		} else if(action.equals("writeCard")){
			_callbackContext = callbackContext;
			if("null".equals(args.getString(0))){
				_callbackContext.error("设置的蓝牙地址为空，请重新设置写卡器");
			}else{
			mac = args.getString(0);
			mIdUtil = new SYDBlueReaderHelper(SydHandler, this.cordova.getActivity());
			// Reads args 0, 1, 3 and 4; for an args[4] of "1234", number becomes "+861234".
			this.option = args.getString(1);
			this.imsi = args.getString(3);
			this.number = "+86" + args.getString(4);
			
			// The steps run in a strict order and stop at the first -1: ICCID read (error key
			// "0"), blank check ("-2"), IMSI write ("-3"), message-centre write ("-4"); if all
			// four succeed, the integer 0 is sent.
			new Thread() {
				public void run() {
					//1.打开蓝牙
					Boolean registered = mIdUtil.registerBlueCard(mac);
					if (!registered) {
						_callbackContext.success(AppConstantSydU53.SYD_ERROR_TO_TEXT.get("-1"));
					} else {
						///2.通道识别，验证通道合法性
						int retMid = mIdUtil.Mini_handshake_mid();
						//3.验证成功
						if (retMid == 1) {
							//3.1读取iccid
							byte[] iccidb = new byte[32];
							int iccidRet = mIdUtil.readSimICCID(iccidb);
							if(iccidRet == -1){
								_callbackContext.error(AppConstantSydU53.SYD_WRITECARD_ERROR_TO_TEXT.get("0"));
							}else{
								//3.1.1读取iccid成功
								iccid = new String(iccidb);
								//3.2.检查是否为空白卡
								int blankCheckRet = mIdUtil.Mini_sim_blank_check_mid((byte) 1, check_out, sim2g_len, sim2g, sim3g_len, sim3g);
								if(blankCheckRet == -1){
									_callbackContext.error(AppConstantSydU53.SYD_WRITECARD_ERROR_TO_TEXT.get("-2"));
								}else{
									String sim2gStr = new String(sim2g);
									// The card counts as blank only when the first 15 characters
									// of the decoded 2G buffer are all 'F'; otherwise the call
									// answers with success carrying that buffer text, and nothing
									// is written.
									if (!"FFFFFFFFFFFFFFF".equals(sim2gStr.substring(0, 15))) {
										//3.2.1卡内已写有imsi
										_callbackContext.success("sim卡已写有imsi号：" + sim2gStr);
									} else {
										//3.3.写imsi
										int writeImsiRet = mIdUtil.Mini_sim_imsi_write_mid(imsi.getBytes(), imsi.getBytes());
										if (writeImsiRet == -1) {
											_callbackContext.error(AppConstantSydU53.SYD_WRITECARD_ERROR_TO_TEXT.get("-3"));
										} else {
											//3.4.写短信中心号
											int writeSmscRet = mIdUtil.Mini_sim_smsc_write_mid(number.getBytes());
											if (writeSmscRet == -1) {
												//3.5 写入短信中心号错误
												_callbackContext.error(AppConstantSydU53.SYD_WRITECARD_ERROR_TO_TEXT.get("-4"));
											} else {
												//4 写入成功
												_callbackContext.success(0);
											}
										}
									}
								}
							}
						} else {
							// A handshake result other than 1 is reported with the same "-1" text
							// as a registration failure.
							_callbackContext.success(AppConstantSydU53.SYD_ERROR_TO_TEXT.get("-1"));
						}
					}
				}
			}.start();
			}
		} else {
			execFlag = false;
		}
		return execFlag;
	}

}
