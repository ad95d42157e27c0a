/*
 * Holds the package-wide configuration and shared capture state as static fields with defaults.
 * Common's setters overwrite these fields, CameraView reads and updates the capture size and the
 * shared bitmap, and the resource paths decide which files must exist.
 */
package scan.idcard.reg;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;

public class Global {
	protected static int screenWidth;
	protected static int screenHeight;
	
	public static final String INDENT4 = "    ";
	public static final String INDENT2 = "  ";
	public static final String INDENT1 = " ";
	
	/**
	 * Evaluated once at class load; every default path below is built from it.
	 */
	protected static final String externalStorageDir = Environment.getExternalStorageDirectory().getPath();
	protected static String fontDir = externalStorageDir + "/mini/font";
	protected static String cameraDir = externalStorageDir + "/example/camera";
	public static String libDir = "/data/data/com.example.mini/lib/";
	protected static String picDir = externalStorageDir + "/test";
	protected static String testFileName = "test.jpg";
	/**
	 * Built from the initial picDir, so a later change to picDir does not update it; Common sets
	 * both itself.
	 */
	protected static String picPath = picDir + "/" + testFileName;
	
	// 提示信息
	protected static String tipText = "请将身份证放入红框内后拍照！";
	protected static int tipTextSize = 20;
	protected static int tipColor = Color.BLUE;
	
	// 拍照按钮的大小
	protected static int buttonSize = 100;
	protected static String defaultBackground = "/default_background_66.png";
	protected static String pressedBackground = "/pressed_background_66.png";
	protected static String cameraImage = "/camera_66.png";
	
	// 关闭
	protected static boolean closeEnabled = true;
	protected static String closeText = "Close";
	protected static int closeTextSize = 20;
	protected static int closeTextColor = Color.BLACK;
	
	// 退出
	protected static String exitText = "Exit";
	protected static int exitTextSize = 20;
	protected static int exitTextColor = Color.BLACK;
	
	// 重新拍照的文字
	protected static String retakeText = "重新拍照";
	protected static int retakeTextSize = 15;
	protected static int retakeTextColor = Color.BLACK;
	
	// 拍照完成的文字
	protected static String takeOkText = "拍照完成";
	protected static int takeOkTextSize = 15;
	protected static int takeOkTextColor = Color.BLACK;
	
	// 终端类型
	protected static int terminalType = 0;
	
	// 拍照的分辨率
	protected static int picWidth = 1280;
	protected static int picHeight = 1024;
	
	// 保存jpeg的质量
	protected static int jpegQuality = 80;
	
	// 闪光灯选项
	protected static String flashMode = Camera.Parameters.FLASH_MODE_OFF;
	protected static String focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
	
	// 是否进行身份证清晰度检测
	protected static boolean blurDetectEnabled = true;
	protected static int blurDetectLevel = 0;	// 清晰度等级，取值0、1、2
	
	/**
	 * Last cropped capture; CameraView recycles it before decoding the next picture.
	 */
	protected static Bitmap bitmap = null;
	
	protected static boolean libDirSet = false;
	
	/**
	 * Set when autofocus starts and again after a capture, for the elapsed-time logs.
	 */
	protected static long snapStartTime = 0;
	protected static int displayOrientation = 0;
	
	public static String getFontDir() {
		return fontDir;
	}
	
	public static void setFontDir(String fontDir) {
		Global.fontDir = fontDir;
	}
	
	public static void setBlurDetectEnabled(boolean blurDetectEnabled) {
		Global.blurDetectEnabled = blurDetectEnabled;
	}

	/**
	 * Requests garbage collection and then sleeps 100 ms; an interrupt ends the sleep early and is
	 * logged.
	 */
	public static void gcAndSleep() {
		try {
			System.gc();
			Thread.sleep(100);
		} catch (InterruptedException e) {
			
			Log.e("InterruptedException", e.getMessage());
		}
	}
}
