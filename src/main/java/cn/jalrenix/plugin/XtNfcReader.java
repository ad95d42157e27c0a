/*
 * Cordova plugin that reads an identity card either over NFC or through a Bluetooth reader, and
 * can also check NFC availability and open the NFC settings screen. Both readers are given
 * xtHandler, and JS gets card data or an error only when XTHandler answers the stored
 * _callbackContext. For NFC, goReadNfc enables system NFC messages and the card intent later
 * reaches onNewIntent, which hands it to the reader. For Bluetooth, registration and reading run
 * on a worker thread.
 */
package cn.jalrenix.plugin;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.mediator.NCardRead;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class XtNfcReader extends CordovaPlugin{
	public int resultCode;
	private NfcAdapter nfcAdapter;
	private NCardRead xtNFCReaderHelper;
	private XTBlueReaderHelper xtmBlueReaderHelper;
	/**
	 * Built during field initialisation, so it is bound to the Looper of the thread that
	 * constructs the plugin and handles messages there.
	 */
	private XTHandler xtHandler = new XTHandler();
    private CallbackContext _callbackContext;
    private static String mac;
	/**
	 * Set by the last goReadNfc or goReadBlueTooth call; XTHandler reads it to decide whether to
	 * call DisableSystemNFCMessage when a read ends.
	 */
	private Boolean nfcFlag = false; //nfc读卡为true，蓝牙读卡为false

	/**
	 * Returns the address from the last goReadBlueTooth call, or null before any such call.
	 */
	public static String getMac(){
		return mac;
	}
	
	  /**
     * 执行从js发送向cordova的指令
     *
     * @param action 执行的动作 与js中 exec的第三个参数一致
     * @param args js中传递过来的参数
     * @param callbackContext 回调函数，用来将结果回调给js
     */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean execFlag = true;
		if(action.equals("greet")){
			String name= args.getString(0);
			String message= "Hello, "+name;
			callbackContext.success(message);
		}else if(action.equals("goReadNfc")){
			//nfc读卡
			nfcFlag = true;
			_callbackContext = callbackContext;
			xtNFCReaderHelper = new NCardRead(xtHandler, this.cordova.getActivity());
			xtNFCReaderHelper.setTheServer("senter-online.cn", 10002);
			// Nothing is answered here; the callback is answered only later from XTHandler, after
			// an NFC intent reaches onNewIntent.
			xtNFCReaderHelper.EnableSystemNFCMessage();
		}else if(action.equals("goReadBlueTooth")){
			//蓝牙读卡
			nfcFlag = false;
			_callbackContext = callbackContext;
			mac = args.getString(0);
			xtmBlueReaderHelper = new XTBlueReaderHelper(this.cordova.getActivity(), xtHandler);
			xtmBlueReaderHelper.setTheServer("senter-online.cn", 10002);
			// Registration runs on a worker thread. If it fails, the reader reports it through
			// XTHandler (90000009, the -1 text).
			new Thread(){
				@Override
				public void run() {
					if(xtmBlueReaderHelper.registerBlueCard(mac)){
						xtmBlueReaderHelper.read();
					}
				};
			}.start();
		}else if(action.equals("ifNfc")){
			//判断手机是否支持NFC
			nfcAdapter = NfcAdapter.getDefaultAdapter(this.cordova.getActivity());
			// getDefaultAdapter returns null when the device has no NFC hardware; all three
			// outcomes use success, so JS must compare the text with "ok".
			if (nfcAdapter == null) {
				callbackContext.success("您的手机不支持NFC功能");
			} else if (!nfcAdapter.isEnabled()) {
				callbackContext.success("您的手机未开启NFC功能，请先开启NFC功能");
			} else {
				callbackContext.success("ok");
			}
		}else if(action.equals("showNfcSettings")){
			//跳转到NFC设置界面
			Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
			this.cordova.getActivity().startActivity(intent);
			// Answers as soon as the settings screen is launched, not when the user returns from
			// it.
			callbackContext.success();
		}else {
			execFlag = false;
		}
			return execFlag;
	}
	
	/**
	 * 处理nfc卡返回的intent
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e("MainActivity", "NFC 返回调用 onNewIntent");
		
		// Intents that arrive before any goReadNfc call are ignored, because no reader exists yet.
		if (xtNFCReaderHelper != null) {
			if (xtNFCReaderHelper.isNFC(intent)) {
				xtNFCReaderHelper.readCardWithIntent(intent);
			} else {
				Log.e("MainActivity", "返回的intent不可用");
			}
		}
	}

	/**
	 * 处理读卡器返回的消息
	 */
	@SuppressLint("HandlerLeak") class XTHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			System.out.println("system.out.println:" + msg.what);
			switch (msg.what) {
			// 读卡进度
			case 20000002:
				// Progress values produce no callback.
				int progress = (Integer) msg.obj;
				break;
			// 返回身份证信息
			case 30000003:
				String message;
				// NFC message delivery, enabled in goReadNfc, is switched off before the result is
				// answered.
				if (nfcFlag) {//nfc读卡需要主动关闭事件监听
					xtNFCReaderHelper.DisableSystemNFCMessage();
				}

				IdentityCard mIdentityCard = (IdentityCard) msg.obj;
				message = mIdentityCard.name + "|" + mIdentityCard.number
						+ "|" + mIdentityCard.address + "|" + mIdentityCard.sex
						+ "|" + mIdentityCard.startDate + "|"
						+ mIdentityCard.endDate + "|" + mIdentityCard.ehtnic
						+ "|" + mIdentityCard.birthday + "|"
						+ mIdentityCard.signedBy;
				_callbackContext.success(message);
				break;
			// 服务器无法连接
			case 90000001:
				if (nfcFlag) {
					xtNFCReaderHelper.DisableSystemNFCMessage();
				}
				_callbackContext.success(AppConstantXt.XT_ERROR_TO_TEXT.get("-3"));
				break;
			// 服务器提示信息
			case 90000008:
				String info = (String) msg.obj;
				// Server info containing "card" maps to the "-4" text and any other info to "-5";
				// unlike the other ending cases, NFC messages stay enabled here.
				if (info.indexOf("card") > -1) {
					_callbackContext.success(AppConstantXt.XT_ERROR_TO_TEXT.get("-4"));
				} else {
					_callbackContext.success(AppConstantXt.XT_ERROR_TO_TEXT.get("-5"));
				}
				break;
			case 90000009:// 读卡失败
				if (nfcFlag) {
					xtNFCReaderHelper.DisableSystemNFCMessage();
				}
				String info1 = (String) msg.obj;
				// msg.arg1 is the map key, so an arg1 of -1 looks up "-1"; a code with no entry
				// passes null to success.
				_callbackContext.success(AppConstantXt.XT_ERROR_TO_TEXT.get(String.valueOf(msg.arg1)));
				break;
			// Any other code ends without a callback.
			default:
				break;
			}
		}
	}
}
