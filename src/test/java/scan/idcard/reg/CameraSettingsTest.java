package scan.idcard.reg;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
	private final Common common = Common.getInstance();

	@Test
	public void cameraViewTakesThePreviewUpToTheScreenAndThePictureFromTheRequestUp() {
		CameraView view = new CameraView(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
		// the stand-in camera: previews 320x240, 640x480; pictures 320x240, 640x480, 800x600
		int[][] screenAndRequest = { { 700, 700 }, { 300, 320 }, { 470, 2000 }, { 640, 640 } };
		List<String> chosen = new ArrayList<>();
		for (int[] c : screenAndRequest) {
			Global.screenWidth = 200;
			Global.screenHeight = c[0];
			Global.picWidth = c[1];
			view.surfaceCreated(view.getHolder());
			view.surfaceChanged(view.getHolder(), 0, 200, c[0]);
			Camera.Size preview = view.camera.getParameters().getPreviewSize();
			chosen.add(preview.width + "x" + preview.height + " " + Global.picWidth + "x" + Global.picHeight);
			view.surfaceDestroyed(view.getHolder());
		}
		assertEquals("[640x480 800x600, 640x480 320x240, 320x240 800x600, 640x480 640x480]", chosen.toString());
	}

	@Test
	public void settingsFollowCommonsRules() {
		List<String> got = new ArrayList<>();
		for (int mode = -1; mode <= 3; mode++) {
			common.setFlashMode(mode);
			common.setFocusMode(mode);
			got.add(Global.flashMode + "/" + Global.focusMode);
		}
		for (int level : new int[] { 5, 1, -1, 3 }) {
			common.setBlurDetectLevel(level);
			got.add(Global.blurDetectEnabled + ":" + Global.blurDetectLevel);
		}
		Global.picWidth = 1280;
		got.add(common.Mini_camera_ratio(639, 480) + " " + Global.picWidth);
		got.add(common.Mini_camera_ratio(640, 2000) + " " + Global.picWidth + "x" + Global.picHeight);
		for (int type = 1; type <= 2; type++) {
			common.setTerminalType(type);
			got.add(Global.buttonSize + Global.cameraImage + Global.defaultBackground + Global.pressedBackground);
		}
		assertEquals("[auto/auto, off/macro, on/fixed, auto/infinity, auto/auto, true:2, true:0, false:0, true:2, -1 1280, "
				+ "1 640x2000, 100/camera_66.png/default_background_66.png/pressed_background_66.png, "
				+ "40/camera_71.png/default_background_71.png/pressed_background_71.png]", got.toString());
	}
}
