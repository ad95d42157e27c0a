/*
 * Drives a Bluetooth-attached reader through one object that returns int status codes for
 * smart-card, SIM, ID-card, printer and camera work. setBluetoothClient builds one ReaderCommands
 * over the client, then builds both SIM command objects over that same ReaderCommands, and keeps
 * all of them in static fields. connectDevice then moves the static initState from -1 through 0 to
 * 1, and device methods run their command only when initState is 1. ID-card reading is a chain:
 * readIdCardBytes finds the card, the device read returns raw data, IdCardDecoder splits it into
 * text and photo, and DecodeWlt turns the photo into a bmp.
 */
package com.altenor.bluecard;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import cn.com.shptbm.idcr.DecodeWlt;

import java.io.File;
import java.io.FileOutputStream;

import scan.idcard.reg.Common;
import slam.syd.ajni.IDCardInfo;
import slam.syd.ajni.Psam_information_cls;

/**
 * Facade over a Bluetooth card reader and the phone camera. Device calls are gated on initState
 * and on slam.syd.ajni.DeviceLock, while camera calls go straight to Common. Most methods
 * return -1 for every kind of failure (not connected, lock not obtained, exception), so callers
 * can't tell those cases apart from the return value alone.
 */
public class    BluetoothCardReader {
	private static final String logTag = "BlueMethod";
	// 版本号
	private static final String versionString = "2015.04.10-17:30:00";
	
	/**
	 * Static, although setBluetoothClient assigns it through this, so one client serves every
	 * BluetoothCardReader. It stays null until setBluetoothClient runs; connectDevice called
	 * before that fails in its catch and returns -1.
	 */
	private static BluetoothClient2 client = null;
	
	/**
	 * Built by setBluetoothClient. simCommands and simFileCommands are constructed from this same
	 * object, so all three send over one client.
	 */
	private static ReaderCommands commands = null;
	private static SimInfoCommands simCommands = null;
	private static SimFileCommands simFileCommands = null;
	
	// -1：未连接，0：正在连接，1：已连接
	protected static byte initState = -1;
	/**
	 * Set by the constructor from Common.getInstance(). Every camera method below forwards to it,
	 * and none of them look at initState or the device lock.
	 */
	private Common camera = null;
	public  BluetoothCardReader(){
		if(camera==null)
		camera = Common.getInstance();
	}
	
	public void setBluetoothClient(BluetoothClient2 client)
	{
		// Replaces the shared client and rebuilds the three command objects. ReaderCommands must
		// be built first because both SIM wrappers are constructed from it. initState is not
		// touched, so swapping clients while the state is 1 sends later device calls to the new
		// client without a connectDevice.
		this.client = client;
		if(commands!=null)
			commands = null;
		commands = new ReaderCommands(client);
		if(simCommands!=null)
			simCommands = null;
		simCommands = new SimInfoCommands(commands);
		if(simFileCommands!=null)
			simFileCommands = null;
		simFileCommands = new SimFileCommands(commands);
	}
	
	public void initLibDir(String libDir)
	{
		// Unlike the other camera wrappers this has no try, so an exception from Common.initLibDir
		// reaches the caller and the log line is skipped.
		camera.initLibDir(libDir);
		Log.i(logTag," initLibDir ok!");
	}
	
	
	public int connectDevice(){
		try{
			// All connection work happens under the device lock. If acquire returns false, the
			// method returns -1 and initState keeps its value.
			if(slam.syd.ajni.DeviceLock.acquire())
			{
				Log.e(logTag,"Mini_init mInitok = " + initState);
				// Only a reader in state -1 is reconnected. States 0 and 1 take the else branch,
				// which reports 1 without touching the link, so a caller can get 1 while a
				// connection is still in progress.
				if(initState==-1)
				{
					// While the state is 0, every device method sees initState other than 1 and
					// returns -1, so none of them use the client during the close, wait and
					// connect below.
					initState = 0;
					// Any earlier link is closed first, and the method waits 500 ms before it
					// connects again.
					client.close();
					SystemClock.sleep(500);
					if(client.connect())
					{
			            slam.syd.ajni.DeviceLock.release();
			            initState = 1;
			            return 1;
					}
					else
					{
						Log.e(logTag,"连接蓝牙设备失败!");
						slam.syd.ajni.DeviceLock.release();
						// After a failed connect, control leaves both if blocks and reaches the
						// final return -1.
						initState = -1;
					}
				}
				else
				{
					slam.syd.ajni.DeviceLock.release();
					return 1;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			// Any exception here resets the state to -1, releases the lock and ends in -1. This
			// includes a NullPointerException when no client was set.
			initState = -1;
			slam.syd.ajni.DeviceLock.release();
		}

		return -1;
	}
	
	public int disconnectDevice(){
		// Runs without the device lock and always returns 1. initState goes to -1 even when client
		// is null, so every device method returns -1 until connectDevice succeeds again.
		if(client!=null)
			client.close();
		initState = -1;
		return 1;
	}
	 
	/*********************************************************
	 *	函数名：getStatus()
	 *	功能：获取读写模块中CPU卡/IC卡状态
	 *	返回值：-1,表示出错
	 *
	*********************************************************/
	public int getStatus(){
		try{
			// Pattern used by every device call below: it must be connected (initState 1), take
			// the device lock, run one command, release, and return the command's result;
			// otherwise it returns -1. A command that throws releases the lock in the catch.
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// The result is whatever int ReaderCommands returns. A status of -1 from the
					// reader therefore looks the same as this wrapper's own failure.
					int res = commands.getStatus();
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
				else{
					// Here a failed acquire returns at once. Most methods below reach the same -1
					// by falling through to their last return.
					return -1;
				}
			}
			else
			{
				return -1;
			}
		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;

	}
	
	 
	/*********************************************************
	 *	函数名：getVersion
	 *	功能：获取读写模块硬件或固件版本号信息
	 *		  szVerType大于5时返回SDK库的版本号
	 *
	 *	返回值：-1，表示出错
	*********************************************************/
	public int getVersion(byte szVerType, byte[] szVersion){
		// Version types 6 to 127 are answered locally from versionString, with no reader,
		// connection or lock. byte is signed, so negative types still go to the device.
		if(szVerType>5)
		{
			// versionString is 19 ASCII bytes with no terminator added,
			// so szVersion must hold at least 19 bytes or arraycopy throws before the try block.
			byte[] sdklibver = versionString.getBytes();
			System.arraycopy(sdklibver, 0, szVersion, 0, sdklibver.length);
			return 1;
		}
		else
		try{ 
			 
			// The try belongs to the else. A failed acquire, or an initState other than 1, falls
			// through to the final -1.
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					int res = commands.getVersion(szVerType,szVersion);
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
				
		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
		
	}
	
	
	/*********************************************************
	 *	函数名：getBatteryVoltage()
	 *	功能：获取电池信息
	 *	参数：szBatType[out]：电池类型
	 *		  nBatVoltage[out]：电池电压
	 *	返回值：-1，表示失败
	*********************************************************/
	public int getBatteryVoltage(byte[] szBatType, short[] nBatVoltage){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// Both output arrays go to ReaderCommands unchanged, so the caller allocates
					// and sizes them.
					int res = commands.getBatteryVoltage(szBatType, nBatVoltage);
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}

	/*********************************************************
	 *	函数名：getModuleStatus
	 *	功能：获取读写模块状态信息
	 *
	 *	返回值：-1，表示出错
	*********************************************************/
	public int getModuleStatus(){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// Takes no arguments. The module state comes back only through this int.
					int res = commands.getModuleStatus();
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	/*********************************************************
	 *	函数名：setBuzzer()
	 *	功能：设置蜂鸣器开鸣时间
	 *	参数：szBuzzerSw[in]：蜂鸣器开鸣时间
	 *		  
	 *	返回值：-1，表示设置失败
	*********************************************************/
	public int setBuzzer(byte szBuzzerSw){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// szBuzzerSw is sent as is, with no range check in this wrapper.
					int res = commands.setBuzzer(szBuzzerSw);
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	/*********************************************************
	 *	函数名： setLed()
	 *	功能：设置读写模块LED闪烁时间
	 *	参数：szLedType[in]，指示类型
	 *		  szLedSw[in]，LED开启时间
	 *
	 *	返回值：-1，表示出错
	*********************************************************/
	public int setLed(byte szLedType, byte szLedSw){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// Both bytes go through unchanged. Which LED types and times are valid is
					// decided by ReaderCommands, not here.
					int res = commands.setLed(szLedType, szLedSw);
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	/*********************************************************
	 *	函数名：selectSlot
	 	功能：选择卡座，总是返回1
	 *	参数：szSlotIdx[in]：卡座索引
	*********************************************************/
	public int selectSlot(byte szSlotIdx){
		// The slot index is ignored and nothing is sent to the reader, even when it is not
		// connected. Commands that need a slot receive szSlotIdx directly.
		return 1;
	}

	/*********************************************************
	 *	函数名：activateCard
	 	功能：激活指定卡座的智能卡
	 *	参数：szSlotIdx[in]：卡座索引
	 		  szVolType[in]：电压类型
	 		  nAtrLen[out]：ATR的长度
	 		  szAtr[out]：ATR数据
	 *
	 *	返回值：-1，表示失败
	*********************************************************/
	public int activateCard(byte szSlotIdx, byte szVolType, int[] nAtrLen, byte[] szAtr){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// ReaderCommands takes the ATR buffer before the length array, which is the
					// reverse of this method's parameter order, so the two are swapped in the
					// call.
					int res = commands.activateCard(szSlotIdx,szVolType,  szAtr, nAtrLen);
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	/*********************************************************
	 *	函数名：checkCard
	 	功能：检测指定卡座的智能卡状态
	 *	参数：szSlotIdx[in]：卡座索引
	 *
	 *	返回值：-1，表示失败
	*********************************************************/
	public int checkCard(byte szSlotIdx){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// Returns the card state of szSlotIdx as reported by ReaderCommands. Lock
					// failure and not-connected both give -1.
					int res = commands.checkCard(szSlotIdx);
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	/*********************************************************
	 *	函数名：getCardState
	 	功能：获取当前所选卡座的智能卡类型
	 *	参数：无
	 *
	 *	返回值：-1，表示失败
	*********************************************************/
	public int getCardState(){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// No slot argument, so the state is read for whichever slot the reader treats
					// as current.
					int res = commands.getCardState();
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	/*********************************************************
	 *	函数名：transmitApdu
	 	功能：发送APDU命令
	 *	参数：szApdu[in]：要发送的数据
	 			nApduLen[in]：要发送数据的长度
	 			szSlotIdx[in]：卡座索引
	 			szAck[out]：接收到的数据
	 			nAckLen[out]：接收到的数据的长度

	 *	返回值：-1表示失败
	*********************************************************/
	public int transmitApdu(byte[] szApdu, char nApduLen, byte szSlotIdx, byte[] szAck, char[] nAckLen){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// This char overload passes true as the last argument, and the int overload
					// below passes false. The two overloads do not send the same command flag,
					// even for equal data.
					int res = commands.transmitApdu(szApdu,nApduLen,szSlotIdx,szAck, nAckLen,  true);
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	public int transmitApdu(byte[] szApdu, int nApduLen, byte szSlotIdx, byte[] szAck, int[] nAckLen){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// ArrayConverter makes a char copy of the length array because ReaderCommands
					// takes char[]. After the call the result is copied back into nAckLen[0],
					// widened from char to an int from 0 to 65535.
					char[] ackLen = ArrayConverter.toCharArray(nAckLen);
					// The (char) cast keeps only the low 16 bits of nApduLen, so 65537 becomes 1
					// and -1 becomes 65535.
					int res = commands.transmitApdu(szApdu,(char)nApduLen,szSlotIdx,szAck, 
							ackLen,  false);
					nAckLen[0] = ackLen[0];
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	/*********************************************************
	 *	函数名：authenticateSam
	 	功能：SAM卡认证
	 *	参数：info：SAM卡信息
	 		  szSlotIdx：卡座索引
	 		  szMasterKey：主控密钥
	 		  szAppKey：应用密钥
	 *	返回值：-1表示失败
	*********************************************************/
	public int authenticateSam(Psam_information_cls info, byte szSlotIdx, byte[] szMasterKey, byte[] szAppKey){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// info and both key arrays are handed to ReaderCommands as they are. Any
					// result it writes into info is seen by the caller through the same object.
					int res = commands.authenticateSam(info,szSlotIdx,szMasterKey, szAppKey);
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	/*********************************************************
	 *	函数名：desEncrypt
	 功能：使用SAM卡中特定密钥对数据做DES运算
	 *	参数：szDesData[in]，长度为szDesLen的待处理的数据
	 		szDesLen[in]，待处理数据的长度
	 		szSlotIdx[in]，卡座索引
	 		szMasterKey[in]，主控密钥
	 		szDesType[in]，DES运算类型
	 		szDesOut[out]，运算结果

	 *	返回值：-1表示失败
	*********************************************************/
	public int desEncrypt(byte[] szDesData, byte szDesLen, byte szSlotIdx, byte[] szMasterKey, byte szDesType, byte[] szDesOut){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// szDesLen is a signed byte, so a length above 127 reaches ReaderCommands as a
					// negative value.
					int res = commands.desEncrypt(szDesData, szDesLen, szSlotIdx, szMasterKey,
										    szDesType, szDesOut);
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
		/*********************************************************
	 *	函数名：readCardNumber
	 功能：读取卡号及有效日期
	 *	参数：szSlotIdx[in],卡座索引；
	 *		  szMasterKey[in],主控密钥；
	 		  szCardNo[out],卡号；
	 		  szValidDate[out],卡有效日期

	 *	返回值：-1表示失败
	*********************************************************/
	public int readCardNumber(byte szSlotIdx, byte[] szMasterKey, byte[] szCardNo, byte[] szValidDate){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// szCardNo and szValidDate are output buffers owned by the caller and filled
					// by ReaderCommands.
					int res = commands.readCardNumber(szSlotIdx, szMasterKey, szCardNo, szValidDate);
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	
	/*********************************************************
	 *	函数名：verifyPin
	 功能：校验密码
	 *	参数：szPin[in]，密码
	 		szPinLen[in]，密码的长度
	 		szLeftTime[out]，用户剩余验证次数
	 		szSlotIdx[in]，卡座索引
	 		szMasterKey[in]，主控密钥
	 *	返回值：-1表示失败
	*********************************************************/
	public int verifyPin(byte[] szPin, byte szPinLen, byte[] szLeftTime, byte szSlotIdx, byte[] szMasterKey){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// Only the start and the result code are logged, never the PIN bytes.
					Log.d(logTag," verifying pswd begin...");
					int res = commands.verifyPin(szPin,szPinLen,szLeftTime, szSlotIdx, szMasterKey);
					
					Log.v(logTag," verify res="+res);
					
					slam.syd.ajni.DeviceLock.release();
					
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	
	
	/*********************************************************
	 *	函数名：changePin
	 功能：修改密码
	 *	参数：szOldPin[in]，原密码
	 		szOldPinLen[in]，原密码的长度
	 		szNewPin[in]，新密码
	 		szNewPinLen[in]，新密码的长度
	 		szLeftTime[out]，用户剩余验证次数
	 		szSlotIdx[in]，卡座索引
	 		szMasterKey[in]，主控密钥
	 *	返回值：-1表示失败
	*********************************************************/
	public int changePin(byte[] szOldPin, byte szOldPinLen, byte[] szNewPin,
			byte szNewPinLen, byte[] szLeftTime, byte szSlotIdx,byte[] szMasterKey){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// Old and new PIN go out in one command while the lock is held, so no other
					// device call can run between them.
					int res = commands.changePin(szOldPin, szOldPinLen, szNewPin, szNewPinLen, szLeftTime, szSlotIdx, szMasterKey);
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	
	/*********************************************************
	 *	函数名：getIccid
	 功能：获取SIM卡的ICCID
	 *	参数：szIccid[out],数据存放的首地址；
	 		szIccidLen[out]，返回的ICCID数据的长度。
	 *	返回值：-1表示失败

	*********************************************************/
	public int getIccid(byte[] szIccid, byte[] szIccidLen){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// SIM-info calls go through simCommands but take the general acquire. The
					// SIM-file methods further down use acquireForSim instead.
					int res=simCommands.getIccid(szIccid, szIccidLen);
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	
	/*********************************************************
	 *	函数名：readSimImsi
	 功能：读SIM卡的IMSI
	 *	参数：szSimType[in]，SIM卡类型；
	 		szCheckRes[out]，检测结果；
	 		szImsi1[out]，szImsi1Len[out]，第一个IMSI及其长度；
	 		szImsi2[out]，szImsi2Len[out]，第二个IMSI及其长度。
	 *	返回值：-1表示失败

	*********************************************************/
	public int readSimImsi(byte szSimType, byte[] szCheckRes, byte[] szImsi1, byte[] szImsi1Len, byte[] szImsi2, byte[] szImsi2Len){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// One command fills the check result and both IMSI buffers with their lengths,
					// all under one lock hold.
					int res= simCommands.readSimImsi(szSimType, szCheckRes,szImsi1,szImsi1Len, szImsi2, szImsi2Len);
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	
	/*********************************************************
	 *	函数名：writeImsi
	 功能：写SIM卡的IMSI
	 *	参数：szImsi1[in]，第一个IMSI；
	 		szImsi2[in]，第二个IMSI。
	 *	返回值：-1表示失败

	*********************************************************/
	public int writeImsi(byte[] szImsi1, byte[] szImsi2){
		try{
			// The log line comes before the state check, so it appears even when the reader is not
			// connected.
			Log.e(logTag,"写IMSI接口调用开始...");
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					Log.e(logTag,"获取信号量成功, 开始调用...");
					// Both IMSIs are written in one command while the lock is held.
					int res= simCommands.writeImsi(szImsi1,  szImsi2);
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	/*********************************************************
	 *	函数名：getSmsc
	 功能：读SIM卡的短信中心号码
	 *	参数：szSmsc[out],数据存放首地址；
	 		szSlotIdx[in]，卡座索引。
	 *	返回值：-1表示失败

	*********************************************************/
	public int getSmsc(byte[] szSmsc, byte szSlotIdx){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{

					// szSmsc is an output buffer sized by the caller. The slot index goes straight
					// through.
					int res = simCommands.getSmsc(szSmsc, szSlotIdx);
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	/*********************************************************
	 *	函数名：sendMessage
	 功能：短信操作，未实现，总是返回-1
	 *	参数：szMsgType[in]，短信类型
	 		szRecID[in]，记录号
	 		szMsgLen[in]，短信长度
	 		szMsg[in]，短信内容
	 		szSlotIdx[in]，卡座索引

	*********************************************************/
	public int sendMessage(byte szMsgType, byte szRecID, byte szMsgLen, byte[] szMsg, byte szSlotIdx){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					slam.syd.ajni.DeviceLock.release();
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	/*********************************************************
	 *	函数名：sendMessage
	 功能：短信操作，未实现，总是返回-1
	 *	参数：szMsgType[in]，短信类型
	 		szRecID[in]，记录号
	 		szMsgLen，短信长度
	 		szMsg，短信内容
	 		szSlotIdx[in]，卡座索引

	*********************************************************/
	public int sendMessage(byte szMsgType, byte szRecID, byte[] szMsgLen, byte[] szMsg, byte szSlotIdx){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					slam.syd.ajni.DeviceLock.release();
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	/*********************************************************
	 *	函数名：getDeviceSerial
	 功能：获取设备序列号信息
	 *	返回值：-1表示失败

	*********************************************************/
	public int getDeviceSerial(){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// No output array is passed, so whatever the reader reports comes back only
					// through this int.
					int res = commands.getDeviceSerial();
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}

		return -1;
	}
	
	/*********************************************************
	 *	函数名：setParams
	 功能：设置蓝牙名称、配对码以及波特率等参数
	 *	参数：szParams：设置参数
	 *	返回值：-1表示失败
	 
	*********************************************************/
	public int setParams(byte[] szParams){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// szParams is passed through unchanged. This wrapper checks neither its length
					// nor its content.
					int res = commands.setParams(szParams);
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	 
	/*********************************************************
	 *	函数名：printText
	 功能：打印文本
	 *	参数：szPrintType：打印字体，szPrintStr：文本内容
	 *
	 *	返回值：-1表示失败
	*********************************************************/
	public int printText(byte szPrintType, byte[] szPrintStr){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// szPrintType and the text bytes are sent as given. No encoding or line
					// handling is done here.
					int res = commands.printText(szPrintType, szPrintStr);
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	/*********************************************************
	 *	函数名：printBitmap
	 功能：打印图像的位图
	 *	参数：nWidth：图像宽度
	 		  nHeight：高度
			  szBmp：黑白位图数据
			  szLocation：对齐方式
			  szTopSpace：打印区上方空白
			  szBottomSpace：打印区下方空白
	 
	*********************************************************/
	public int printBitmap(short nWidth, short nHeight, byte[] szBmp, byte szLocation, byte szTopSpace, byte szBottomSpace){
		try{
			if(initState==1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// Width and height are shorts, so values above 32767 cannot be passed. szBmp
					// is sent as is, without checking its size against them.
					int res = commands.printBitmap(nWidth, nHeight, szBmp, szLocation, szTopSpace, szBottomSpace);
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	/*********************************************************
	 *	函数名：getPrinterStatus
	 功能：获取打印机状态
	*********************************************************/
	public int getPrinterStatus(){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// Reads the printer status; a -1 from the printer looks the same as the
					// wrapper's own failure.
					int res = commands.getPrinterStatus();
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	/*********************************************************
	 *	函数名：getPaperState
	 功能：检查打印机缺纸信息
	*********************************************************/
	public int getPaperState(){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// Paper state comes back as the raw int from ReaderCommands.
					int res = commands.getPaperState();
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	/*********************************************************
	 *	函数名：setPrintDensity
	 功能：设置打印机打印浓度
	 *	参数：szDensity：浓度等级
	 *	
	 *	返回值：-1表示失败
	 
	*********************************************************/
	public int setPrintDensity(byte szDensity){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// The density level is passed without a range check.
					int res = commands.setPrintDensity(szDensity);
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	/*********************************************************
	 *	函数名：getDeviceStatus
	 功能：获取主板状态信息
	 *
	 *	返回值：-1表示失败
	*********************************************************/
	public int getDeviceStatus(){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// Returns the main board status as ReaderCommands reports it.
					int res = commands.getDeviceStatus();
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
 
	/*********************************************************
	 *	函数名：resetPrinter
	 功能：复位打印机，未实现，总是返回-1
	*********************************************************/
	public int resetPrinter(){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					slam.syd.ajni.DeviceLock.release();
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	/*********************************************************
	 *	函数名：readPrintTemp
	 功能：读取打印头的温度
	 *	参数：iPrintTemp：返回的打印头温度。
	*********************************************************/
	public int readPrintTemp(int[] iPrintTemp){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// iPrintTemp is handed to ReaderCommands as an output, so the caller must
					// allocate it.
					int res = commands.readPrintTemp(iPrintTemp);
					slam.syd.ajni.DeviceLock.release();
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	
	/*********************************************************
	 *	函数名：openCamera
	 功能：打开摄像头，JPEG质量为50
	 *参数：context :[IN] = 外部应用程序的上下文（Context）
	 */
	public void openCamera(Context context){
		try {
			// Same as the two-argument overload with a fixed JPEG quality of 50.
			camera.init(context,50);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/*********************************************************
	 *	函数名：openCamera
	 功能：打开摄像头
	 *参数：context :[IN] = 外部应用程序的上下文（Context）
	 	jpegQuality :[IN] = JPEG质量
	 */
	public void openCamera(Context context, int jpegQuality){
		try {
			// jpegQuality goes to Common.init unchanged. Exceptions are printed and dropped, so
			// the caller gets no sign that opening failed.
			camera.init(context, jpegQuality);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 关闭摄像头
	 */
	public void closeCamera(){
		try {
			// deinit failures are swallowed in the same way, because the method returns void.
			camera.deinit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 设置提示文字
	 */
	public void setTipText(String strTip, int iTextSize, int iColor){
		try {
			// This overload sets text size and colour with the tip. setTip below passes only the
			// text to the one-argument setTipInfo.
			camera.setTipInfo(strTip, iTextSize, iColor);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 设置提示文字
	 */
	public void setTip(String strTip){
		try {
			camera.setTipInfo(strTip);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 设置退出提示
	 */
	public void setExitTipText(String strExitTip, int iTextSize, int iColor){
		try {
			// Like setTipText, this overload also takes size and colour. setExitTip below uses the
			// one-argument setExitInfo.
			camera.setExitInfo(strExitTip, iTextSize, iColor);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	/**
	 * 设置退出提示
	 */
	public void setExitTip(String strExitTip){
		try {
			camera.setExitInfo(strExitTip);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * 设置拍照失败提示信息
	 */
	public void setAgainTipText(String strAgainTip, int iTextSize, int iColor){
		try {
			// Text shown after a failed capture, forwarded with its size and colour.
			camera.setTakeAgainInfo(strAgainTip, iTextSize, iColor);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 设置拍照成功提示信息
	 */
	public void setOkTipText(String strOkTip, int iTextSize, int iColor){
		try {
			// Text shown after a successful capture, forwarded with its size and colour.
			camera.setTakeOkInfo(strOkTip, iTextSize, iColor);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 设置摄像方向
	 */
	public void setDisplayOrientation(int displayOrientation){
		try {
			// The orientation value is forwarded unchanged and not range-checked here.
			camera.setDisplayOrientation(displayOrientation);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置闪光灯模式
	 */
	public void setFlashMode(int iFlashMode){
		try {
			// Flash and focus mode ints are forwarded unchanged to Common.
			camera.setFlashMode(iFlashMode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 设置聚焦模式
	 */
	public void setFocusMode(int iFocusMode){
		try {
			camera.setFocusMode(iFocusMode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 设置拍照方式，总是返回1
	 */
	public int setCameraOn(byte szCameraSw){
		// szCameraSw is ignored and nothing reaches the camera.
		return 1;
	}
	/**
	 * 设置成像比例
	 */
	public int setPreviewRatio(int iRatioX, int iRatioY){
		// -1 here means the scanner threw. Any other value is what Mini_camera_ratio returned.
		try {
			return camera.Mini_camera_ratio(iRatioX, iRatioY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * 拍照
	 */
	public int capturePhoto(byte[] szPicPath, byte[] szPicBuf, int[] iPicBufLen){
		try {
			// The terminal type is set to 0 right before every capture, so each call to
			// Mini_camera_play runs with that type.
			camera.setTerminalType(0);
			return camera.Mini_camera_play(szPicPath, szPicBuf, iPicBufLen);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	/**
	 * 设置识别等级
	 */
	public void setDetectLevel(int iDetLevel){
		try {
			// The blur detection level is forwarded unchanged.
			camera.setBlurDetectLevel(iDetLevel);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 分析图片
	 */
	public int analyzePhoto(byte[] szPicPath, byte[] szPicBuf, int iPicBufLen,byte[] szAnaRes, int[] iAnaResLen){
		try {
			// Fills szAnaRes and iAnaResLen through the five-argument Mini_pic_ana. getPhotoResult
			// below uses the three-argument overload, which returns strings instead.
			return  camera.Mini_pic_ana(szPicPath, szPicBuf, iPicBufLen, szAnaRes, iAnaResLen);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * 获取图片分析结果
	 */
	public String[] getPhotoResult(byte[] szPicPath, byte[] szPicBuf, int iPicBufLen){
		try {
			return  camera.Mini_pic_ana(szPicPath, szPicBuf, iPicBufLen);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An exception gives null rather than an empty array, so callers must check for null.
		return null;
	}
	
	/**
	 * 读取身份证信息，并将照片解码保存为bmp文件
	 * @param iTimeout      超时时间
	 * @param info          身份信息
	 * @param bmpPath       照片bmp文件路径
	 * @return 1表示成功，-2表示寻卡失败，-1表示读卡失败
	 */
	public int readIdCard(int iTimeout, IDCardInfo info, String bmpPath){
		// Holds the 50-byte card-finding response, which readIdCardBytes fills and readIdCardInfo
		// then sends back to the reader.
		byte[] szInfoIdCard = new byte[50];
		// Each step takes and releases the lock itself, so finding and reading happen under two
		// separate holds. For example, a find that returns 0 gives -2. A find that returns 1,
		// followed by a read whose Wlt2Bmp result is not 1, gives -1.
		if(readIdCardBytes(szInfoIdCard) != 1)
		{
			return -2;
		}
		// Passes type 1. Any result other than 1, including a raw device error code, becomes -1.
		if( readIdCardInfo(iTimeout, szInfoIdCard, info, bmpPath, 1)!=1)
			return  -1;
		
		return 1;
	}
	
	/**
	 * 寻卡并读取身份证原始数据（文字与照片），供IdCardDecoder解码
	 * @return 1表示成功，-1表示失败
	 */
	public int Mini_take_and_read_certificate(short[] nDataLen, byte[] szIdcardData){
		byte[] szInfoIdCard = new byte[50];
		if(readIdCardBytes(szInfoIdCard) != 1)
			return -1;
		try{
			// Short-circuit: acquire is only tried when the reader is connected. If either test is
			// false, control goes to the final -1 and the lock is not held.
			if(initState == 1 && slam.syd.ajni.DeviceLock.acquire())
			{
				// Uses a fixed 5000 timeout. The raw data goes to the caller undecoded, and no bmp
				// is written.
				int res = commands.readIdCardInfo((short)5000, szInfoIdCard, szIdcardData, nDataLen);
				slam.syd.ajni.DeviceLock.release();
				// Any result other than 1 is reported as -1.
				return res == 1 ? 1 : -1;
			}
		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	public int readIdCardBytes(byte[] szInfoIdCard){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// Fills szInfoIdCard with the reader's card-finding response. A result of 1 is
					// what readIdCard and Mini_take_and_read_certificate require before they read.
					int res = commands.readIdCardBytes(szInfoIdCard);
					slam.syd.ajni.DeviceLock.release(); 
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
	return -1;
	}
	
	public int readIdCardInfo(int iTimeout, byte[] szInfoIdCard, IDCardInfo info, String bmpPath, int type){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquire())
				{
					// Both buffers are fixed at 2048 bytes. If photoLen[0] is above 2048, the
					// write below throws, and the inner catch turns that into -1 with the lock
					// still released afterwards.
					byte[] cardData = new byte[2048];  //每次解码数据区的大小
					short[] cardDataLen = new short[1];
					byte[] photo = new byte[2048];
					int[] photoLen = new int[1];

					int res = commands.readIdCardInfo((short)iTimeout,  szInfoIdCard, cardData, cardDataLen);
					// A device error returns its own code, which may be other than -1, before any
					// decoding. The lock is released first.
					if(res != 1)
					{
						 slam.syd.ajni.DeviceLock.release(); 
						return res;
					}

					// The static card mode is set before each decoder is made, so each decoder is
					// created with mode 1.
					slam.syd.ajni.IdCardDecoder.setCardMode(1);

					slam.syd.ajni.IdCardDecoder cardDecoder = new slam.syd.ajni.IdCardDecoder();
					// decode fills info, photo and photoLen[0]. Its return value is not read, so
					// the file step runs on whatever it left.
					cardDecoder.decode(cardData, info, photoLen, photo);
					// 照片先写入wlt文件，再解码为bmp
					try {
						// A new file in the app's own temporary folder for every call, so the
						// photo is not readable by other apps.
						File wlt = File.createTempFile("image", ".wlt");
						String wltPath = wlt.getPath();
								
						// try-with-resources closes the stream before Wlt2Bmp opens the file, so
						// the decoder sees every byte written.
						try (FileOutputStream fs = new FileOutputStream(wltPath)) {
							fs.write(photo, 0, photoLen[0]);
							fs.flush();
						}

						DecodeWlt wltDecoder = new DecodeWlt();
						// Converts the wlt file just written into a bmp at bmpPath, then deletes
						// the wlt file.
						res =wltDecoder.Wlt2Bmp(wltPath, bmpPath);
						wlt.delete();
					} catch (Exception e1) {
						e1.printStackTrace();
						// A failure in the file or bmp step reports -1, even though info may
						// already hold the decoded text.
						res = -1;
					}
					// The lock is held from the device read through decoding and file work. Other
					// device calls cannot obtain it until the bmp step has finished.
					slam.syd.ajni.DeviceLock.release(); 
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	
	
	/*********************************************************
	 *	函数名：readIccid
	 功能：读SIM卡的ICCID
	 *	参数：iccid[out],数据存放的首地址；
	 		iccid_len[out]，返回的ICCID数据的长度。

	*********************************************************/
	public int readIccid(byte[] iccid, byte[] iccid_len){
		try{
			if(initState == 1)
			{
				// SIM-file methods take the lock with acquireForSim but give it back with the
				// common release(), both here and in the catch.
				if(slam.syd.ajni.DeviceLock.acquireForSim())
				{

					int res = simFileCommands.readIccid(iccid, iccid_len);
					slam.syd.ajni.DeviceLock.release(); 
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	/*********************************************************
	 *	函数名：readSimFile
	 功能：ICCID操作
	 *	参数：iccid,ICCID数据；
	 		iccid_len[in]，ICCID数据的长度。

	*********************************************************/
	public int readSimFile(byte[] iccid, byte iccid_len){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquireForSim())
				{

					// Here iccid is an input, with its length as a byte. In readIccid the same
					// names are output arrays.
					int res = simFileCommands.readSimFile(iccid, iccid_len);
					slam.syd.ajni.DeviceLock.release(); 
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	/*********************************************************
	 *	函数名：readImsi
	 功能：读SIM卡的imsi
	 *	参数：imsi[out],数据存放的首地址；
	 		imsi_len[out]，返回的imsi数据的长度。

	*********************************************************/
	public int readImsi(byte[] imsi, byte[] imsi_len){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquireForSim())
				{

					// imsi and imsi_len are output arrays, both allocated by the caller.
					int res= simFileCommands.readImsi(imsi, imsi_len);
					slam.syd.ajni.DeviceLock.release(); 
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
    	

	/*********************************************************
	 *	函数名：readImsiByte
	 功能：IMSI操作
	 *	参数：imsi,数据存放的首地址；
	 		imsi_len[in]，imsi数据的长度。

	*********************************************************/
	public int readImsiByte(byte[] imsi, byte imsi_len){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquireForSim())
				{

					// Input form of the IMSI call: imsi holds data and imsi_len gives its length
					// as a signed byte.
					int res= simFileCommands.readImsiByte(imsi, imsi_len);
					slam.syd.ajni.DeviceLock.release(); 
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	
	/*********************************************************
	 *	函数名：readSmsc
	 功能：读SIM卡的SMSC
	 *	参数：smsc[out],数据存放的首地址；
	 		smsc_len[out]，返回的smsc数据的长度。

	*********************************************************/
	public int readSmsc(byte[] smsc, byte[] smsc_len){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquireForSim())
				{

					// smsc and smsc_len are outputs filled by SimFileCommands.
					int res= simFileCommands.readSmsc(smsc, smsc_len);
					slam.syd.ajni.DeviceLock.release(); 
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	
	
	/*********************************************************
	 *	函数名：readSmscByte
	 功能：SMSC操作
	 *	参数：smsc,数据存放的首地址；
	 		smsc_len[in]，smsc数据的长度。

	*********************************************************/
	public int readSmscByte(byte[] smsc, byte smsc_len){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquireForSim())
				{
					// Input form of the SMSC call, with the length passed as a byte.
					int res= simFileCommands.readSmscByte(smsc, smsc_len);
					slam.syd.ajni.DeviceLock.release(); 
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	
	/*********************************************************
	 *	函数名：changeSimPin
	 功能：修改SIM卡的口令，未实现，总是返回-1

	*********************************************************/
	public int changeSimPin(byte[] old_pin, byte old_pin_len, byte[] new_pin,
			byte new_pin_len, byte[] old_puk, byte old_puk_len, byte[] new_puk,
			byte new_puk_len, byte type){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquireForSim())
				{
					slam.syd.ajni.DeviceLock.release(); 
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	
	/*********************************************************
	 *	函数名：readSeqNo
	 功能：读取序列号
	 *	参数：seqno[out],数据存放的首地址；
	 		seqno_len[out]，返回的序列号数据的长度。

	*********************************************************/
	public int readSeqNo(byte[] seqno, byte[] seqno_len){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquireForSim())
				{
					// seqno and seqno_len are output arrays filled by SimFileCommands.
					int res= simFileCommands.readSeqNo(seqno, seqno_len);
					slam.syd.ajni.DeviceLock.release(); 
					return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	
	/*********************************************************
	 *	函数名：initSimCard
	 功能：SIM卡的初始化，未实现，总是返回-1

	*********************************************************/
	public int initSimCard(byte[] iccid ,byte iccid_len , byte[] imsi,
            byte imsi_len , byte[] smsc , byte smsc_len , byte[] old_pin1,
            byte old_pin1_len , byte[] new_pin1 , byte new_pin1_len ,
            byte[] old_puk1 , byte old_puk1_len , byte[] new_puk1 , 
            byte new_puk1_len , byte[] old_pin2 , byte old_pin2_len ,
            byte[] new_pin2 , byte new_pin2_len , byte[] old_puk2 , 
            byte old_puk2_len , byte[] new_puk2 , byte new_puk2_len ,
            byte[] ki , byte ki_len){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquireForSim())
				{
					slam.syd.ajni.DeviceLock.release(); 
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
	/*********************************************************
	 *	函数名：readSimCardResult
	 功能：读取SIM卡文件内容
	 *	参数：szCardData：需要读取的SIM卡文件信息；
	 		nCardDataLen：szCardData的长度；
	 		szResult：返回读取的结果；
	 		nResultLen：返回结果的长度

	*********************************************************/
	public int readSimCardResult(byte[] szCardData , short nCardDataLen ,
			byte[] szResult, short[] nResultLen){
		try{
			if(initState == 1)
			{
				if(slam.syd.ajni.DeviceLock.acquireForSim())
				{
				// nCardDataLen is a short, so a request longer than 32767 bytes cannot be
				// described. szResult and nResultLen are outputs sized by the caller.
				int res= simFileCommands.readSimCardResult(szCardData, nCardDataLen, 
						szResult,nResultLen);
				slam.syd.ajni.DeviceLock.release(); 
				return res;
				}
			}
			else
			{
				return -1;
			}

		}catch(Exception e){
			e.printStackTrace();
			slam.syd.ajni.DeviceLock.release();
		}
		return -1;
	}
	
			
}
