/*
 * Runs the capture screen: button taps arrive in onClick, and the camera view's outcomes arrive as
 * handler messages on the main thread. After a shot, pictureSaved keeps the picture only if it was
 * saved and passes isSharp. answer acts only on its first call, so the answer(0) in onDestroy
 * changes nothing after ok or exit.
 */
package scan.idcard.reg;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

/**
 * The capture screen. The shutter focuses and takes the picture, which CameraView saves at
 * Global.picPath; the saved card is checked for blur, then kept (ok) or taken again. Whatever
 * ends the screen answers Common's waiting Mini_camera_play once: pictureResult 1 for ok, 0 else.
 */
public class BIDC extends Activity implements View.OnClickListener {
	// 各清晰度等级要求的最低清晰度（灰度拉普拉斯的均方值）
	private static final int[] SHARPNESS = { 20, 60, 150 };

	protected BidcLayout layout;
	private boolean answered = false;

	/**
	 * BidcLayout passes this handler on to CameraView. It runs on the main looper, so its cases
	 * can change the views.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:		// 打开摄像头或预览失败
				answer(0);
				finish();
				break;
			case 2:		// 照片已处理
				pictureSaved();
				break;
			case 3:		// 对焦或拍照失败，重新预览
				layout.restartPreview();
				layout.showButtons(false, false);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Global.screenWidth = metrics.widthPixels;
		Global.screenHeight = metrics.heightPixels;

		layout = new BidcLayout(this, handler, this);
		setContentView(layout);
	}

	@Override
	public void onClick(View view) {
		if (view == layout.shutterButton) {
			// 旧文件先删掉，拍完后以文件是否存在判断保存成功
			new File(Global.picPath).delete();
			// showButtons enables the shutter again, so a second tap cannot start a second focus
			// while this one runs.
			layout.shutterButton.setEnabled(false);
			layout.cameraView.startAutoFocus(0);
		} else if (view == layout.retakeButton) {
			// Clears the shared flag and puts back the tip, which pictureSaved may have replaced
			// with an error.
			BidcLayout.pictureTaken = false;
			layout.tipView.setText(Global.tipText);
			layout.restartPreview();
			layout.showButtons(false, false);
		} else if (view == layout.okButton) {
			answer(1);
			finish();
		} else if (view == layout.exitButton) {
			answer(0);
			finish();
		}
	}

	private void pictureSaved() {
		// Both the file and Global.bitmap must exist, and blur is checked only on a saved picture.
		boolean saved = new File(Global.picPath).exists() && Global.bitmap != null;
		boolean sharp = saved && isSharp(Global.bitmap);
		BidcLayout.pictureTaken = sharp;
		if (!saved) {
			layout.tipView.setText("拍照失败，请重新拍照！");
		} else if (!sharp) {
			layout.tipView.setText("照片模糊，请重新拍照！");
		}
		layout.showButtons(true, sharp);
	}

	/**
	 * With blur detection off every picture passes; otherwise the mean squared Laplacian of the
	 * grey image must reach the level's minimum.
	 */
	static boolean isSharp(Bitmap bitmap) {
		if (!Global.blurDetectEnabled) {
			return true;
		}
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			// Grey level weighs red, green and blue 3:6:1. For white 0xFFFFFF that is 2550 / 10 =
			// 255.
			pixels[i] = (((p >> 16) & 0xff) * 3 + ((p >> 8) & 0xff) * 6 + (p & 0xff)) / 10;
		}

		long sum = 0;
		// Border pixels are skipped because they lack a neighbour. A picture under 3 pixels on a
		// side adds nothing, so it never passes.
		for (int y = 1; y < height - 1; y++) {
			for (int x = 1; x < width - 1; x++) {
				int i = y * width + x;
				// A lone grey 100 among zeros gives 4 x 100 = 400, which squares to 160000, while
				// a flat area gives 0. The sum is a long because a large picture's squares would
				// overflow an int.
				long laplacian = 4 * pixels[i] - pixels[i - 1] - pixels[i + 1] - pixels[i - width] - pixels[i + width];
				sum += laplacian * laplacian;
			}
		}
		long count = (long) (width - 2) * (height - 2);
		// Global.blurDetectLevel must be 0, 1 or 2, or the lookup throws.
		return count > 0 && sum / count >= SHARPNESS[Global.blurDetectLevel];
	}

	private void answer(int result) {
		if (!answered) {
			answered = true;
			Common.pictureResult = (byte) result;
			Common.pictureSemaphore.release();
		}
	}

	@Override
	protected void onDestroy() {
		// 未经确认就关闭（返回键、系统结束）算作拍照失败
		answer(0);
		super.onDestroy();
	}
}
