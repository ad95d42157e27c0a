/*
 * Runs a background handler thread that connects to a Bluetooth card reader and talks to a remote
 * server over TCP, wrapping card data in encrypted packets. initialize resets the shared flags,
 * creates the RSA and AES helpers, collects device identifiers and starts a ServerConnectThread;
 * that thread reads and writes this object's server, socket, callback and session fields directly.
 * buildCardPacket reads the card over the Bluetooth session and assembles an AES-encrypted packet
 * behind an 8-byte header. decodeResponse splits and decrypts server replies with the same session
 * key. Progress, photo and failure events go as numbered messages to the static readerHandler and
 * to the caller's handler.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.shptbm.idcr.DecodeWlt;

import cn.com.ralvivan.sdkdefault.callback.BlueCardCallback;
import cn.com.ralvivan.sdkdefault.helper.CardCommands;
import cn.com.ralvivan.sdkdefault.net.socket.ByteUtils;
import cn.com.ralvivan.sdkdefault.net.socket.ServerConnection;

import com.senter.encryptjni.AESUtils;
import com.senter.encryptjni.RSAUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class BlueCardWorker extends HandlerThread {

	Context context;
	byte[] connectPacket;
	/**
	 * The same key is used by buildCardPacket to encrypt outgoing card data and by decodeResponse
	 * to decrypt replies.
	 */
	byte[] sessionKey = new byte[32];
	/**
	 * A fixed 9-byte field that is sent in each card packet after a 2-byte length prefix.
	 */
	byte[] cardNumber = new byte[9];

	byte[] iv = new byte[16];
	ServerConnection tcpClient = null; // 客户端socket
	byte[] receivedData;
	byte[] encryptedPacket;
	byte[] serverData;

	private BluetoothDevice bluetoothDevice;
	RSAUtils rsaUtils = null;
	AESUtils aesUtils = null;

	String serverMessage = "";
	Handler handler; // 向UI上传递数据的Handler

	/**
	 * Static, so calling initialize on any instance resets it for every instance.
	 */
	static int retryCount = 3;

	boolean notified = false;
	boolean ready = false;
	boolean busy = false;
	IdentityCardZ identityCard = new IdentityCardZ();
	/**
	 * Assigned both in the constructor and in onLooperPrepared. Because it is static, the latest
	 * assignment from any instance is the handler that the static helpers and the connect thread
	 * send to.
	 */
	static Handler readerHandler;

	/**
	 * Written from more than one thread: initialize sets -2, and a failed photo decode sets 5.
	 */
	volatile int status = 0;
	BluetoothSession bluetoothSession = null;

	/**
	 * Progress counter. sendOrderMessage adds 2 on each call and reports twice the value.
	 */
	volatile int orderTimes = 0;
	int lastResult = 0;

	/**
	 * Built with this worker, and attached to the TCP client only after the server connection
	 * succeeds.
	 */
	BlueCardCallback callback = new ReaderCallback(this);
	String serverAddress;
	int serverPort;
	String simSerial = "";
	String deviceId = "";
	String extraData = "";

	
	/**
	 * start() must come before getLooper(), which blocks until the thread's looper exists. The
	 * handler created here is bound to that looper, so its messages run on this background thread.
	 */
	public BlueCardWorker(Handler handler, Context context) {
		super("BlueTooth Handler", Process.THREAD_PRIORITY_BACKGROUND);
		this.handler = handler;
		this.context = context;
		start();
		readerHandler = new ReaderMessageHandler(this, getLooper());
	}

	public void setServer(String address, int port) {
		this.serverPort = port;
		this.serverAddress = address;
	}

	
	/**
	 * Returns false when no device was registered or no session exists. Otherwise it reports the
	 * close result to the caller's handler, as code 128 on success or 129 on failure with the
	 * device name, and drops the session in both cases.
	 */
	public boolean disconnect() {
		boolean result = false;
		DeviceLog.log("SENTER.DEVICE_LOG", "");
		if (null != bluetoothDevice) {

			DeviceLog.log("SENTER.DEVICE_LOG", "");
			if (bluetoothSession != null)
				result = bluetoothSession.close();
			DeviceLog.log("SENTER.DEVICE_LOG", "");
			if (result) {
				if (handler != null)
					handler.obtainMessage(128,
							bluetoothDevice.getName()).sendToTarget();
			} else {
				if (handler != null)
					handler.obtainMessage(
							129,
							bluetoothDevice.getName()).sendToTarget();
			}
			bluetoothSession = null;
		}
		return result;
	}

	
	/**
	 * Looks up the device through the default adapter and opens a new session. On success it posts
	 * 112 with the device name to the caller's handler. On failure it posts 113 there and also
	 * sends 113 to readerHandler.
	 */
	public boolean connectBluetooth(String address) {

		boolean blueResult = false;

		bluetoothDevice = BluetoothAdapter.getDefaultAdapter()
				.getRemoteDevice(address);
		if (null == bluetoothDevice) {
			blueResult = false;
		} else {
			bluetoothSession = new BluetoothSession(bluetoothDevice, handler);
			blueResult = bluetoothSession.open();
			if (blueResult) {
				Log.e("SENTER.NFC_CARD_LOG", "open blue ok2");
				if (handler != null)
					handler.obtainMessage(112,
							bluetoothDevice.getName()).sendToTarget();
			} else {
				Log.e("SENTER.NFC_CARD_LOG", "open blue failed");
				if (handler != null)
					handler.obtainMessage(
							113,
							bluetoothDevice.getName()).sendToTarget();
				readerHandler.sendEmptyMessage(113);
			}
		}
		return blueResult;
	}

	/**
	 * Header bytes 4..7 hold the payload length, read by ByteUtils.bytesToInt. Input under 8
	 * bytes, or a length that is negative or longer than the bytes that follow the header, gives
	 * null.
	 */
	public byte[] decodeResponse(byte[] response) {
		if (response == null || response.length < 8) {
			return null;
		}
		int length = ByteUtils.bytesToInt(new byte[] { response[4],
				response[5], response[6], response[7] });
		byte[] okResult = null;
		if (length < 0 || length > response.length - 8) {
			return okResult;
		}
		byte[] header = new byte[8];
		System.arraycopy(response, 0, header, 0, header.length);
		// 进行分包
		final int fullLength = 8 + length;
		// Example: a 40-byte response whose header length is 32 has fullLength 40, so it is one
		// packet and its payload is decrypted. With a header length of 16, fullLength is 24, so
		// bytes 0..23 and 24..39 are handled as two packets.
		if (fullLength == response.length) {

			// 读卡返回一个命令
			byte[] data = new byte[length];
			System.arraycopy(response, 8, data, 0, data.length);
			byte[] decodeArray = aesUtils
					.decrypt(sessionKey, data, data.length);

			// The header's length field is rewritten so that the returned header describes the
			// decrypted payload rather than the ciphertext.
			byte[] dataLen = ByteUtils.intToBytes(decodeArray.length);
			System.arraycopy(dataLen, 0, header, 4, dataLen.length);
			okResult = ByteUtils.concat(header, decodeArray);
		} else if (fullLength < response.length) {
			byte[] longCommandRaw = Arrays.copyOfRange(response, 0, fullLength);

			byte[] shortCommandRaw = Arrays.copyOfRange(response, fullLength,
					response.length);
			byte[] longCommand = CardCommands.decryptPacket(longCommandRaw,
					aesUtils, sessionKey);
			byte[] shortCommand = CardCommands.decryptPacket(shortCommandRaw,
					aesUtils, sessionKey);
			// Either packet may carry a server message; when both do, the second packet's text is
			// kept. The returned packet is the second one when the first carries a message, and
			// otherwise the first.
			if (CardCommands.hasMessage(longCommand))
				serverMessage = CardCommands.extractMessage(longCommand);
			if (CardCommands.hasMessage(shortCommand))
				serverMessage = CardCommands.extractMessage(shortCommand);
			if (CardCommands.hasMessage(longCommand))
				okResult = shortCommand;
			else
				okResult = longCommand;
		}
		return okResult;
	}

	final synchronized void startConnectThread() {
		// ServerConnectThread creates tcpClient only when it is null, so an existing socket is
		// reused by the next attempt.
		new ServerConnectThread(this).start();
	}

	final synchronized void closeSocket() {
		try {
			if (null != tcpClient)
				tcpClient.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		// tcpClient is cleared even when close throws, so the next connect thread builds a new
		// ServerConnection.
		tcpClient = null;
	}

	synchronized void sendOrderMessage(boolean finished) {
		// Example: starting from 1 after initialize, successive calls give 3, 5, 7 and report 6,
		// 10, 14. Once the doubled value passes 100, the counter drops back to 48 and reports 96.
		// With finished set, a doubled value of exactly 100 is also pulled back to 48. The doubled
		// value is sent to readerHandler under code 20000002.
		orderTimes += 2;
		Message msg = new Message();
		msg.what = 20000002;
		if (orderTimes << 1 > 100) {
			orderTimes = 48;
			DeviceLog.log("SENTER.DEVICE_LOG",
					String.format(">100 order_times= %d", orderTimes));
		}
		if (finished && ((orderTimes << 1) >= 100)) {
			orderTimes = 48;
		}
		msg.obj = orderTimes << 1;

		DeviceLog.log("SENTER.DEVICE_LOG",
				String.format(" order_times= %d", orderTimes));
		readerHandler.sendMessage(msg);
	}

	static void finishOrderProgress(BlueCardWorker worker, int times) {
		// Setting the counter to 50 means the next sendOrderMessage reaches 52, is capped back to
		// 48, and reports 96.
		worker.orderTimes = 50;
	}

	static boolean isAllFF(byte[] data) {

		// Only an exact three-byte response of 0xFF bytes counts. Longer responses that begin with
		// 0xFF do not.
		if (data.length == 3 && data[0] == -1 && data[1] == -1 && data[2] == -1) {
			DeviceLog.log("SENTER.DEVICE_LOG", "");
			return true;
		} else {
			return false;
		}
	}

	// Intentionally empty.
	static void traceState(BlueCardWorker worker, boolean flag) {
	}

	public static boolean cardPowerOn() {
		return false;
	}

	// Reads the card through the Bluetooth session and builds the AES-encrypted request in encryptedPacket.
	static boolean buildCardPacket(BlueCardWorker worker) {
		boolean result = false;
		if (worker.simSerial == null && worker.simSerial.length() <= 0) {
			result = false;
		} else {
			worker.lastResult = BluetoothSession.NOT_SENT;
			worker.lastResult = worker.bluetoothSession.sendCommand(CardCommands.CMD_READ_CARD);
			// A response is read only when sendCommand reports that the read command was sent.
			if (worker.lastResult != BluetoothSession.NOT_SENT) {
				byte[] response = CardCommands.readResponse(worker.bluetoothSession);
				if (!isAllFF(response)) {
					// The first two response bytes, read through shortBytesToInt, give the end
					// index of the card data, which starts at byte 2. For example, a prefix worth
					// 10 yields bytes 2..9, which is eight bytes.
					byte[] cardData = Arrays.copyOfRange(response, 2,
							ByteUtils.shortBytesToInt(new byte[] { response[0], response[1] }));
					byte[] cardDataLen = ByteUtils.intToShortBytes(cardData.length);
					byte[] cardNumberLen = ByteUtils.intToShortBytes(worker.cardNumber.length);
					// A packet is built only when there is no server data or when its last byte is
					// nonzero. That last byte is left out of the copy that is sent back.
					if (worker.serverData == null || worker.serverData[worker.serverData.length - 1] != 0) {
						byte[] simBytes = worker.simSerial.getBytes();
						byte[] header = {};
						if (worker.deviceId == null) {
							worker.deviceId = "";
						}
						byte[] deviceIdBytes = worker.deviceId.getBytes();
						byte[] simField = ByteUtils.concat(ByteUtils.intToShortBytes(simBytes.length), simBytes);
						byte[] deviceIdField = ByteUtils.concat(ByteUtils.intToShortBytes(deviceIdBytes.length),
								deviceIdBytes);
						byte[] cardField = ByteUtils.concat(cardDataLen, cardData);
						byte[] serverBytes = worker.serverData == null ? new byte[0]
								: Arrays.copyOfRange(worker.serverData, 0, worker.serverData.length - 1);
						byte[] serverLen = ByteUtils.intToShortBytes(serverBytes.length);
						byte[] trailer = {};
						byte[] cardNumberField = ByteUtils.concat(cardNumberLen, worker.cardNumber);
						byte[] serverField = ByteUtils.concat(serverLen, serverBytes);
						byte[] keyBytes = {};
						if (worker.extraData.length() > 0) {
							keyBytes = worker.extraData.getBytes();
						}
						byte[] keyField = ByteUtils.concat(ByteUtils.intToShortBytes(keyBytes.length), keyBytes);
						// The plain text is a run of fields, each with a 2-byte length prefix from
						// intToShortBytes, in this order: SIM serial, device id, card data, card
						// number, server data, extra key. header and trailer are empty.
						byte[] plain = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(
								ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(header, simField), deviceIdField),
										cardField), cardNumberField), serverField), keyField), trailer);
						DeviceLog.log("SENTER.DEVICE_LOG",
								"sendbyte5:" + String.format("", plain.length));
						byte[] encrypted = worker.aesUtils.encrypt(worker.sessionKey, plain, plain.length);
						byte[] encryptedLen = ByteUtils.intToBytes(encrypted.length);
						// Packet layout: four fixed bytes (2, 0, the card type, 32), then the
						// 4-byte ciphertext length at bytes 4..7, then the ciphertext from byte 8.
						// decodeResponse reads replies in the same shape.
						worker.encryptedPacket = new byte[encrypted.length + 8];
						worker.encryptedPacket[0] = 2;
						worker.encryptedPacket[1] = 0;
						worker.encryptedPacket[2] = CardCommands.TYPE_CARD;
						worker.encryptedPacket[3] = 32;
						DeviceLog.log("SENTER.DEVICE_LOG", "AESccidLength:" + ByteUtils.toHexString(encryptedLen));
						System.arraycopy(encryptedLen, 0, worker.encryptedPacket, 4, encryptedLen.length);
						System.arraycopy(encrypted, 0, worker.encryptedPacket, 8, encrypted.length);
						// This is the only path that returns true. Every earlier exit leaves
						// encryptedPacket unchanged.
						result = true;
					}
				}
			}
		}
		return result;
	}

	public static byte[] transmitCard() {
		return null;
	}

	public static void cardPowerOff() {

	}

	// Converts the WLT photo data to a bitmap and posts it; on failure posts a zero-filled buffer.
	static void decodePhoto(BlueCardWorker worker, byte[] wltData) {
		// Data under 1024 bytes is ignored, and no message is sent at all.
		if (wltData != null && wltData.length >= 1024) {
			// Files are used because Wlt2Bmp takes input and output paths rather than byte arrays.
			File wltFile = worker.context.getFileStreamPath("image.wlt");
			File bmpFile = worker.context.getFileStreamPath("image.bmp");
			String wltPath = wltFile.getAbsolutePath();
			String bmpPath = bmpFile.getAbsolutePath();
			FileOutputStream stream = null;
			DecodeWlt decoder = new DecodeWlt();
			try {
				stream = new FileOutputStream(wltPath);
				stream.write(wltData);
				stream.close();
				int result = decoder.Wlt2Bmp(wltPath, bmpPath);
				System.out.println("result=" + result);
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.i("result", "" + result);
				// Only a positive decoder result sends the bitmap. A zero or negative result sends
				// nothing but still deletes both files.
				if (result > 0) {
					Message msg = new Message();
					msg.what = 40000004;
					msg.obj = CardCommands.bitmapToBytes(BitmapFactory.decodeFile(bmpPath));
					readerHandler.sendMessage(msg);
				}
				File file = new File(wltPath);
				if (file.isFile() && file.exists()) {
					if (file.delete()) {
						DeviceLog.log("SENTER.DEVICE_LOG", "");
					} else {
						DeviceLog.log("SENTER.DEVICE_LOG", "");
					}
				}
				File bmp = new File(bmpPath);
				if (bmp.isFile() && bmp.exists()) {
					if (bmp.delete()) {
						DeviceLog.log("SENTER.DEVICE_LOG", "");
					} else {
						DeviceLog.log("SENTER.DEVICE_LOG", "");
					}
				}
			} catch (Exception e) {
				// Any exception, whether from writing the file, decoding or building the bitmap,
				// sets status 5 and posts a 1024-byte blank buffer under the same code 40000004.
				worker.status = 5;
				byte[] emptyPhoto = new byte[1024];
				Arrays.fill(emptyPhoto, (byte) 0);
				Message msg = new Message();
				msg.what = 40000004;
				msg.obj = emptyPhoto;
				if (readerHandler != null) {
					readerHandler.sendMessage(msg);
				}
			} finally {
				// Closes the stream again in case the write threw before the explicit close.
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	public static String readCardInfo() {
		return "-3";
	}

	public static String writeScaleCard() {
		return "-3";
	}

	// Intentionally empty.
	static void trace(BlueCardWorker worker) {
	}

	@Override
	protected void onLooperPrepared() {
		super.onLooperPrepared();
		// Runs on the worker thread before its loop starts and re-creates readerHandler on the
		// same looper that the constructor also uses.
		readerHandler = new ReaderMessageHandler(this, this.getLooper());
    }

	void setBusy(boolean busy) {
		this.busy = busy;
	}

	public void setKey(String data) {
		extraData = data;
	}

	public int getServerPort() {
		return serverPort;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void initialize() { 
		// Each call resets the retry count and the state flags, but keeps any existing crypto
		// helpers, so repeated reads reuse them.
		status = -2;
		if (rsaUtils == null) {
			rsaUtils = new RSAUtils();
		}
		if (aesUtils == null) {
			aesUtils = new AESUtils();
		}
		// Restarting at 1 makes the first sendOrderMessage report 6.
		orderTimes = 1;
		retryCount = 3;
		notified = false;
		ready = false;
		busy = false;
		simSerial = ((TelephonyManager) context.getSystemService("phone"))
				.getSimSerialNumber();
		simSerial = "";
		deviceId = ((TelephonyManager) context.getSystemService("phone"))
				.getDeviceId();

		// The connect thread reads serverAddress and serverPort, so setServer has to be called
		// before this.
		startConnectThread();
	}

}
