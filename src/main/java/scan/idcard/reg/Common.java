/*
 * Singleton entry point that stores caller options into Global and runs the capture and
 * recognition flows. Setters translate integer codes or values into the Global fields that the
 * camera view and the UI read. Mini_camera_play starts a capture activity and then blocks the
 * calling thread on pictureSemaphore until a permit arrives, and reads pictureResult to decide
 * success. Both Mini_pic_ana overloads start a recognition activity, and then recognizeCard blocks
 * on ocrSemaphore before it reads the image file, runs recognition and formats the card fields.
 * init must be called first, or the play and analyse methods return failure; shared state lives in
 * static fields.
 */
package scan.idcard.reg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class Common {

	/**
	 * Set only by the first init after class load or after deinit, and used to start the
	 * activities.
	 */
	private static Context context = null;
	
	/**
	 * 0 before init and after deinit, 1 after init.
	 */
	private static byte initialized = 0;
	private static Common instance = new Common();

	public void initLibDir(String libDir)  
	{  
	   Global.libDir = libDir; 
	   Global.libDirSet = true; 
	}

	private Common() {
		
	}
	
	public static Common getInstance() {
		return instance;
	}

	/**
	 * The JPEG quality is replaced on every call, but the context only while uninitialized, so a
	 * second init with a different context keeps the first one until deinit. init(context) uses a
	 * quality of 80.
	 */
	public void init(Context context, int compress) {
		Global.jpegQuality = compress;
		if (initialized == 0) {
			Common.context = context;
			initialized = 1;
		}
	}
	
	public void init(Context context) {
		init(context, 80);
	}
	
	public void deinit() {
		context = null;
		initialized = 0;
	}
    
	public void setTipInfo(String strTip, int iFontSize, int iFontColor) {
		Global.tipText = strTip;
		Global.tipTextSize = iFontSize;
		Global.tipColor = iFontColor;
	}

	public void setTipInfo(String strTip) { 
		setTipInfo(strTip, 20, Color.BLUE);
	}

	/**
	 * Terminal type 2 selects 40-pixel buttons and the _71 image files; any other value selects
	 * 100 pixels and the _66 files. This changes which files hasResourceFiles requires.
	 */
	public void setTerminalType(int terminaltype) {
		Global.terminalType = terminaltype;
		
		System.out.println(" Common: terminal type=" + Global.terminalType);
		if (terminaltype != 2) {
			Global.buttonSize = 100;
			Global.defaultBackground = "/default_background_66.png";
			Global.pressedBackground = "/pressed_background_66.png";
			Global.cameraImage = "/camera_66.png";
		}
		else
		{
			Global.buttonSize = 40;
			Global.defaultBackground = "/default_background_71.png";
			Global.pressedBackground = "/pressed_background_71.png";
			Global.cameraImage = "/camera_71.png";			
		}

	}
	
	public void setExitInfo(String strExitText, int iFontSize, int iFontColor) {
		Global.exitText = strExitText;
		Global.exitTextSize = iFontSize;
		Global.exitTextColor = iFontColor;
	}
	
	public void setExitInfo(String strExitText) {
		setExitInfo(strExitText, 20, Color.BLACK);
	}
	
	public void setTakeAgainInfo(String strTakeAgain, int iFontSize, int iFontColor) {
		Global.retakeText = strTakeAgain;
		Global.retakeTextSize = iFontSize;
		Global.retakeTextColor = iFontColor;
	}
	
	public void setTakeOkInfo(String strTakeOk, int iFontSize, int iFontColor) {
		Global.takeOkText = strTakeOk;
		Global.takeOkTextSize = iFontSize;
		Global.takeOkTextColor = iFontColor;
	}
	
	public void setDisplayOrientation(int orientation) {
		Global.displayOrientation = orientation;
	}
	
	/**
	 * 0 means off, 1 means on, and any other value, negative included, means auto.
	 */
	public void setFlashMode(int flashmode) {
		if (flashmode == 0) {
			Global.flashMode = Camera.Parameters.FLASH_MODE_OFF;
		} else if (flashmode == 1) {
			Global.flashMode = Camera.Parameters.FLASH_MODE_ON;
		} else {
			Global.flashMode = Camera.Parameters.FLASH_MODE_AUTO;
		}
	}
	
	/**
	 * 0 is macro, 1 fixed and 2 infinity; any other value falls back to auto.
	 */
	public void setFocusMode(int focusmode) {
		if (focusmode == 0) {
			Global.focusMode = Camera.Parameters.FOCUS_MODE_MACRO;
		} else if (focusmode == 1) {
			Global.focusMode = Camera.Parameters.FOCUS_MODE_FIXED;
		} else if (focusmode == 2) {
			Global.focusMode = Camera.Parameters.FOCUS_MODE_INFINITY;
		} else {
			Global.focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
		}
	}

	/**
	 * Rejects widths under 640 without changing anything. An accepted size is only a target,
	 * because CameraView replaces it with the nearest supported picture size.
	 */
	public int 		Mini_camera_ratio(int width,int height)
	{
		//如果横向(水平方向)得到的尺寸比640小，则认为错误。
		if(width<640)
			return -1;
		
		Global.picWidth  = width;
		Global.picHeight = height;

		return 1;
	}
	
	/**
	 * Clamps the level to 0..3; 0 disables detection, and 1..3 map to stored levels 0..2. For
	 * example, 5 is clamped to 3 and stored as 2.
	 */
	public void setBlurDetectLevel(int level) {
		if (level < 0) {
			level = 0;
		}
		if (level > 3) {
			level = 3;
		}
		
		if (level == 0) {
			Global.blurDetectEnabled = false;
		} else {
			Global.blurDetectEnabled = true;
			Global.blurDetectLevel = level - 1;
		}
	}
	
	/**
	 * True only if the camera image and both button backgrounds exist under Global.fontDir, using
	 * the names chosen by setTerminalType.
	 */
	private boolean hasResourceFiles() {
		boolean result = false;
		
		File file = new File(Global.fontDir + Global.cameraImage);
		if (file.exists()) {
			file = new File(Global.fontDir + Global.defaultBackground);
			if (file.exists()) {
				file = new File(Global.fontDir + Global.pressedBackground);
				if (file.exists()) {
					result = true;
				}
			}
		}
		
		return result;
	}

	/**
	 * Returns 1 or -1 and does not write pic_ret or pic_ret_len. The checks run in order:
	 * initialized, non-null path, resource files present, then path parsing.
	 */
	public int 		Mini_camera_play(byte[] pic_path, byte[] pic_ret, int[] pic_ret_len)
	{
		int result = -1;
		
        System.out.println(" Common: Mini_camera_play calling...");
        if (initialized == 0) {
        	System.out.println(" Common: please init first...");
        } else if (pic_path == null) {
        	System.out.println(" Common: file path is null...");
        } else if (!hasResourceFiles()) {	// 判断一下相关的图像资源文件
        	System.out.println(" Common: lost pic file...");
        } else {
        	BidcLayout.pictureTaken = false;
        	
        	try {
        		// The caller's path bytes are decoded as GBK; a decode failure returns -1 before
        		// any activity starts.
        		Global.picPath = new String(pic_path, "GBK");
        		File file = new File(Global.picPath);
        		
        		if (file.isDirectory()) {
        			System.out.println(" Common: pic path illegal...");
        			
        			return result;
        		}
        		
        		// getParent is null for a bare file name with no directory part.
        		Global.picDir = file.getParent();
        		
        		System.out.println(" Common: 拍照文件夹为" + Global.picDir);
        		System.out.println(" Common: 拍照文件为" + Global.picPath);
        	} catch (Exception e) {
        		e.printStackTrace();
        		System.out.println(" Common: analyse pic path fail...");
        		result = -1;
                
        		return result;
        	}

        	try {
    			Intent intent = new Intent(context, BIDC.class);
        		context.startActivity(intent);
        		
    			// Reset before waiting so that a 1 left from an earlier capture cannot count as
    			// success.
    			pictureResult = 0;

    			// Drops stale permits so that a release left over from an earlier run cannot end
    			// this wait at once.
    			drainPictureSignals();
    			
    		    // Waits with no timeout; an interrupt lands in the catch and returns -1.
    		    pictureSemaphore.acquire();

    		    if (pictureResult == 1) {
        			System.out.println(" Common: take picture ok...");
        			result = 1;
    		    } else {
        			System.out.println(" Common: take picture fail...");
        			result = -1;
    		    }
        	} catch (Exception e) {
        		e.printStackTrace();
    			System.out.println(" Common: take picture fail, exception!!!");
    			result = -1;
        	}
        }
		
		return result;
	}

	private void drainPictureSignals() {
		try {
			// A zero-wait tryAcquire returns false as soon as no permits remain, which ends the
			// loop.
			while (pictureSemaphore.tryAcquire(0, TimeUnit.MILLISECONDS)) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void drainOcrSignals() {
		try {
			while (ocrSemaphore.tryAcquire(0, TimeUnit.MILLISECONDS)) {
			}
			
			// Marks recognition as running, so a cancel flag left from an earlier run is cleared.
			recognizeState = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private Bizcard recognizeCard() {
		Bizcard result = null;
		try {
			// Blocks until some thread releases an OCR permit; an interrupt returns null without
			// reading the file.
			ocrSemaphore.acquire();
		} catch (InterruptedException e) {
			System.out.println(" Common: acquire ocr permit failed...");
			
			return result;
		}
		
		Bizcard bizcard = new Bizcard();

		byte[] imgbuffer = readFileBytes(new File(Common.filePath));
		if (imgbuffer != null) {
			int ret = OcrAdapter.recognize(imgbuffer, 2, 1, bizcard, Common.filePath);
			
			imgbuffer = null;
			
			// When cancelled, the result is discarded and no message is sent.
			if (recognizeState == 1) {
				recognizeState = 0;
				
				System.out.println(" Common: recognize canceled...");
			} else {
				// Message 1 is sent whether or not recognition succeeded, and resultHandler must
				// already be set; only a return code of 1 yields the card.
				Message message = new Message();
				message.what = 1;
				Common.resultHandler.sendMessage(message);
				
				System.out.println(" Common: recognize res=" + ret);
				if (ret == 1) {
					result = bizcard;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns null for an early end of stream, any exception, or a file longer than
	 * Integer.MAX_VALUE. An empty file yields a non-null empty array, which is still passed to
	 * recognition.
	 */
	private byte[] readFileBytes(File f) {
		byte[] result = null;
		
		try {
			if (f.length() <= Integer.MAX_VALUE) {
				try (FileInputStream in = new FileInputStream(f)) {
					result = new byte[(int) f.length()];
				
					int offset = 0, left = result.length, len;
					while (offset < result.length) {
						// read may return fewer bytes than asked, so the loop advances offset and
						// left until the array is full.
						len = in.read(result, offset, left);
						if (len < 0) {
							return null;
						} else {
							offset += len;
							left -= len;
						}
					}
				}
			}
		} catch (Exception e) {
			result = null;
		}
		
		return result;
	}

	/**
	 * Shared between Mini_pic_ana and recognizeCard, which reads the image from it.
	 */
	static protected String filePath;
	
	static protected Handler resultHandler;

	static protected byte pictureResult = 0;
	// 写1表示拍照完成，写0表示拍照失败
	static protected Semaphore pictureSemaphore = new Semaphore(0);
	
	/**
	 * Starts with no permits, so recognizeCard waits until one is released.
	 */
	static protected Semaphore ocrSemaphore = new Semaphore(0);
	/**
	 * -1 未开始，0 进行中，1 取消
	 */
	static protected byte recognizeState = -1;
    
	/**
	 * Returns 1 only when a card was recognized. Without a usable path argument it falls back to
	 * Global.picPath; a decode failure also leaves that fallback in place.
	 */
	public int Mini_pic_ana(byte[] pic_path, byte[] ANA_TYPE, int ANA_TYPE_len,
			byte[] pic_ana_result, int[] pic_ana_result_len) {
		int result = -1;		

		Common.filePath = Global.picPath;
		if (pic_path != null) {
			try {
				Common.filePath = new String(pic_path, "GBK");
			} catch (UnsupportedEncodingException e) {
				System.out.println("\r\n Common: get file path fail \r\n");
			}
		}
		System.out.println(Common.filePath);
		
		File file = new File(Common.filePath);
		if (!file.exists()) {
			System.out.println("Common: file not exist...");
		} else if (initialized == 0) {
			System.out.println(" Common: please init first...");
		} else {
			try {
				Intent intent = new Intent(context, ARecognise.class);
				context.startActivity(intent);
				
				drainOcrSignals();
				Bizcard bizcard = recognizeCard();
				if (bizcard == null) {
					// On failure the output is an empty, zero-terminated result, and result stays
					// -1.
					pic_ana_result_len[0] = 0;
					pic_ana_result[0] = 0;
				} else {
					String text = "姓名:" + bizcard.getName() + "\n"
							+ "身份证号:" + bizcard.getIdNumber() + "\n"
							+ "性别:" + bizcard.getSex() + "\n"
							+ "民族:" + bizcard.getNation() + "\n"
							+ "出生:" + bizcard.getBirthday() + "\n"
							+ "住址:" + bizcard.getAddress() + "\n"
							+ "签发机关:" + bizcard.getIssueAuthority() + "\n"
							+ "有效期:" + bizcard.getValidPeriod() + "\n";

					System.out.println(text);
					// The GBK text is copied whole, so pic_ana_result must hold at least
					// bytes.length bytes and pic_ana_result_len at least one element; otherwise
					// the copy throws an exception this catch does not handle.
					byte[] bytes = text.getBytes("GBK");
					pic_ana_result_len[0] = bytes.length;
					System.arraycopy(bytes, 0, pic_ana_result, 0, pic_ana_result_len[0]);
					bytes = null;
					result = 1;
				}
			} catch (UnsupportedEncodingException e) {
				System.out.println(" Common: convert string fail...");
			}
		}

		return result;
	}

/**
 * Like the byte-array overload, but returns the eight fields as strings, or null on any failure.
 */
public String[] Mini_pic_ana(byte[] pic_path, byte[] ANA_TYPE, int ANA_TYPE_len) {
	String[] result = null;
	
	Common.filePath = Global.picPath;
	if (pic_path != null) {
		try {
			Common.filePath = new String(pic_path, "GBK");
		} catch (UnsupportedEncodingException e) {
			System.out.println("\r\n Common: get file path fail \r\n");
		}
	}
	System.out.println(Common.filePath);
	
	File file = new File(Common.filePath);
	if (!file.exists()) {
		System.out.println("Common: file not exist...");
	} else if (initialized == 0) {
		System.out.println(" Common: please init first...");
	} else {
					Intent intent = new Intent(context, ARecognise.class);
					context.startActivity(intent);
					
					drainOcrSignals();
					Bizcard bizcard = recognizeCard();
					if (bizcard != null) {

					        // The order differs from the text overload: name, sex, nation, birth
					        // date, address, ID number, issuing authority, validity.
					        String[] fields = new String[8];  
					        
					        fields[0] = "姓名:" + bizcard.getName();
					        fields[1] = "性别:" + bizcard.getSex();
					        fields[2] = "民族:" + bizcard.getNation();

					        fields[3] = "出生:" + bizcard.getBirthday();

					        fields[4] = "住址:" + bizcard.getAddress();

					        fields[5] = "身份证号:" + bizcard.getIdNumber();

					        fields[6] = "签发机关:" + bizcard.getIssueAuthority();

					        fields[7] = "有效期:" + bizcard.getValidPeriod();

					        result = fields;
					for (int i = 0; i < result.length; i++) {
						System.out.println(result[i]);
					}					
				}
	
	}

	return result;
}
	public boolean logout(String strlog) {
		return true;
	}

	public boolean logoutbyte(byte[] strbytes, int bytes_len) {
		return true;
	}
}
