/*
 * Reads an ID card over Bluetooth for Cordova. goRead stores the call's callback, points the
 * shared client at the given MAC and starts a chain of two AsyncTasks. The first task drops any
 * old link and connects; when that works, its onPostExecute starts the second task. The second
 * reads and decodes the card in the background, then disconnects and reports on the UI thread.
 * Every outcome, failures included, is sent through success.
 */
package cn.jalrenix.plugin;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.altenor.bluecard.BluetoothCardReader;
import com.altenor.bluecard.BluetoothClient2;
import com.altenor.bluecard.ReaderCommands;

import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import slam.syd.ajni.IDCardInfo;
import slam.syd.ajni.IdCardDecoder;

public class SydReader extends CordovaPlugin {
	/**
	 * Set by each goRead and read only when a task finishes, so both tasks report to the callback
	 * of the most recent goRead call.
	 */
	private CallbackContext _callbackContext;
	private Activity context;

	private static ReaderCommands mReaderCommands = null;
	protected static byte mInitok = -1;
	private AsyncTask<String, Void, Void> mTask = null;
	private StringBuffer mStringLog;
	private BluetoothClient2 mClient = new BluetoothClient2();
	private BluetoothCardReader mBlue = new BluetoothCardReader();

	public int resultCode;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean pluginResult = true;
		context = this.cordova.getActivity();
		// Runs for every action, greet included, and replaces the static field with a new instance
		// built over the same client.
		mReaderCommands = new ReaderCommands(mClient);
		if (action.equals("greet")) {
			String name = args.getString(0);
			String message = "Hello, " + name;
			callbackContext.success(message);
		} else if (action.equals("goRead")) {
			_callbackContext = callbackContext;
			String mac = args.getString(0);
			mBlue.setBluetoothClient(mClient);
			mClient.setDevice(mac);
			BlueInit(); // 服务初始化
		} else {
			pluginResult = false;
		}
		return pluginResult;
	}

	/**
	 * 蓝牙阅读器
	 */
	/** 蓝牙初始化 */
	private void BlueInit() {
		mTask = new AsyncTask<String, Void, Void>() {
			int ret;

			@Override
			protected Void doInBackground(String... arg0) {
				// Disconnects first so each goRead starts from a fresh link. A connectDevice
				// result of -1 is the failure onPostExecute checks for.
				mBlue.disconnectDevice();
				ret = mBlue.connectDevice();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (ret == -1) {
					_callbackContext.success("请检查阅读器是否已开启");
				} else {
					// The read task is created only here, after a connect that did not return -1,
					// so a read never starts before a connect attempt finishes.
					ReadCard();
				}
				mTask = null;
			}
		};
		mTask.execute("");
	}

	/* 识读身份证阅读器 */
	private void ReadCard() {
		mTask = new AsyncTask<String, Void, Void>() {
			private int ret = 0;
			private String mResultMsg;
			private IDCardInfo info = new IDCardInfo();
			private IdCardDecoder idCardDecoder = new IdCardDecoder();

			@Override
			protected Void doInBackground(String... arg0) {
				if (!isCancelled()) {
					short nDataLen[] = new short[2];
					byte szIdcardData[] = new byte[2048];
					long mTimeStart = new Date().getTime();
					// Only -1 counts as failure. Any other code is treated as a read: the elapsed
					// milliseconds are logged through the client and the raw data is decoded into
					// info.
					ret = mBlue.Mini_take_and_read_certificate(nDataLen,
							szIdcardData);
					if (ret != -1) {
						Log.d("hsl", "证件识别成功");
						mClient.printhextostring(null, 0, "证件识别成功", 'i');
						long mTimeEnd = new Date().getTime();
						String sLog = "证件识别历时["
								+ Long.toString((mTimeEnd - mTimeStart)) + "ms]";
						mClient.printhextostring(null, 0, sLog, 'i');
						// 解析返回的身份证信息
						int nDataLen1[] = new int[2];
						byte[] szIdcardData1 = new byte[2048];
						idCardDecoder.decode(szIdcardData, info,
								nDataLen1, szIdcardData1);
					} else {
						Log.d("hsl", "证件识别失败");
						mResultMsg = "请重新放置身份证";
					}
					if (isCancelled())
						return null;

				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Disconnects before reporting, whatever the result.
				mBlue.disconnectDevice();

				if (ret == -1) {
					_callbackContext.success(mResultMsg);
				} else {

					// Here the period is split at 8: chars 0–7 are the start and everything from
					// char 8 is the end. A 16-char period gives 0–7 and 8–15.
					String period = SydM71Reader.GetSubString(new String(
							info.valid_period));
					String validity_day_sta = period.substring(0, 8);
					String validity_day_end = period.substring(8,
							period.length());

					// Same nine-field '|' format as the M71 plugin, with nation from
					// SydM71Reader.GetNationString.
					_callbackContext.success(SydM71Reader.GetSubString(new String(
							info.name))
							+ "|"
							+ SydM71Reader.GetSubString(new String(
									info.id_number))
							+ "|"
							+ SydM71Reader.GetSubString(new String(info.address))
							+ "|"
							+ (info.sex == 1 ? "男" : "女")
							+ "|"
							+ validity_day_sta
							+ "|"
							+ validity_day_end
							+ "|"
							+ SydM71Reader.GetNationString(info.nation)
							+ "|"
							+ SydM71Reader.GetSubString(new String(info.birthdate))
							+ "|"
							+ SydM71Reader.GetSubString(new String(info.organize)));

				}
				mTask = null;
			}
		};
		mTask.execute("");
	}
}
