/*
 * Exercises the ID-card camera through BluetoothCardReader, with withScreens running each capture
 * or recognition while a callback acts on the screens it shows. Settings go through the reader or
 * Common into Global, and the screen's layout and the camera's parameters read them back from
 * there. setUp reopens the camera with fixed settings before every test. Other tests drive
 * ImageAdapter's encode, scale and read calls and CameraView's choice of preview and picture sizes
 * directly.
 */
package scan.idcard.reg;

import static cn.jalrenix.example.CameraExample.click;
import static cn.jalrenix.example.CameraExample.withScreens;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;

import cn.jalrenix.example.CameraExample;
import com.altenor.bluecard.BluetoothCardReader;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
	/**
	 * Holds the photo path, card.txt and the image files; removed after each test.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private final Common common = Common.getInstance();
	private final BluetoothCardReader reader = new BluetoothCardReader();
	private Activity app;
	private String photo;

	@Before
	public void setUp() {
		// Points at CameraExample.ART; the capture test later points it at an empty folder and
		// capture fails with -1.
		Global.setFontDir(CameraExample.ART);
		app = Robolectric.setupActivity(Activity.class);
		// Closes any camera left open from before, so openCamera starts fresh.
		reader.closeCamera();
		reader.openCamera(app, 80);
		reader.setPreviewRatio(1280, 1024);
		// By the rules in settingsFollowCommonsRules, focus mode -1 gives auto and detect level 1
		// turns blur detection on with stored level 0.
		reader.setFocusMode(-1);
		reader.setDetectLevel(1);
		photo = dir.getRoot() + "/card.jpg";
	}

	private int capture(Consumer<Activity> user) throws Exception {
		// The path goes in GBK bytes; user acts on each screen shown while the capture runs, and
		// its return code is passed back.
		return withScreens(app, () -> reader.capturePhoto(photo.getBytes("GBK"), null, null), user);
	}

	private <T> T recognise(Callable<T> call) throws Exception {
		// Runs a recognition call with no clicks, so its wait screen closes on its own.
		return withScreens(app, call, screen -> { });
	}

	@Test
	public void shutterSavesTheCardAtThePath() throws Exception {
		// Clicking the control with empty text takes the shot, then 拍照完成 confirms it and the
		// result is 1.
		assertEquals(1, capture(screen -> {
			click(screen, "");
			click(screen, "拍照完成");
		}));
		// Checks the saved JPEG's type and size against the picture size stored in Global.
		byte[] jpeg = Files.readAllBytes(new File(photo).toPath());
		BitmapFactory.Options options = new BitmapFactory.Options();
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		// the stand-in camera's largest size is nearest
		assertEquals("image/jpeg 800x600 800x600", options.outMimeType + " " + options.outWidth + "x"
				+ options.outHeight + " " + Global.picWidth + "x" + Global.picHeight);
	}

	@Test
	public void captureAnswersMinusOneOnExitWithoutInitOrArt() throws Exception {
		// Leaving with Exit answers -1, and so do a closed camera and a font folder without the
		// art, even with no clicks at all.
		assertEquals(-1, capture(screen -> click(screen, "Exit")));
		reader.closeCamera();
		assertEquals(-1, capture(null));
		reader.openCamera(app, 80);
		Global.setFontDir(dir.getRoot().getPath());
		assertEquals(-1, capture(null));
	}

	@Test
	public void settingsReachTheScreenAndTheCamera() throws Exception {
		reader.setTipText("Card here", 18, Color.RED);
		reader.setFlashMode(1);
		reader.setFocusMode(2);
		// 640×480 is accepted and becomes the picture size seen on the camera below.
		assertEquals(1, reader.setPreviewRatio(640, 480));
		List<String> seen = new ArrayList<>();
		Consumer<Activity> user = screen -> {
			// Reads the BIDC screen's layout to see the tip text and the camera parameters the
			// settings produced.
			BidcLayout layout = ((BIDC) screen).layout;
			Camera.Parameters params = layout.cameraView.camera.getParameters();
			seen.add(layout.tipView.getText() + " " + params.getFlashMode() + " " + params.getFocusMode() + " "
					+ params.getPictureSize().width + "x" + params.getPictureSize().height);
			// After the shot, the tip and whether the OK button shows tell whether the photo was
			// kept.
			click(screen, "");
			seen.add(layout.tipView.getText() + " ok " + layout.okButton.isShown());
			click(screen, "Exit");
		};
		// focused far away, the stand-in camera's card is blurred
		capture(user);
		// With detect level 0 the same blurred shot is accepted: the tip stays "Card here" and OK
		// shows.
		reader.setDetectLevel(0);
		capture(user);
		// Flash mode 1 became "on" and focus mode 2 became "infinity"; the first pass rejected the
		// blurred photo and hid OK.
		assertEquals("[Card here on infinity 640x480, 照片模糊，请重新拍照！ ok false, "
				+ "Card here on infinity 640x480, Card here ok true]", seen.toString());
	}

	@Test
	public void recognitionGivesTheLabelledFields() throws Exception {
		String card = "姓名:张三\n身份证号:110101199001011234\n性别:男\n民族:汉\n出生:19900101\n住址:北京\n签发机关:东城\n"
				+ "有效期:20150101-20350101\n";
		String[] lines = card.split("\n");
		// The photo is a single byte; the fields come from card.txt beside it, as rewriting that
		// file later shows.
		Files.write(new File(photo).toPath(), new byte[] { 1 });
		Files.write(dir.newFile("card.txt").toPath(), card.getBytes("UTF-8"));
		byte[] path = photo.getBytes("GBK"), text = new byte[200], none = (photo + "x").getBytes("GBK");
		int[] length = new int[1];
		assertArrayEquals(new String[] { lines[0], lines[2], lines[3], lines[4], lines[5], lines[1], lines[6], lines[7] },
				recognise(() -> reader.getPhotoResult(path, null, 0)));
		assertEquals(1, (int) recognise(() -> reader.analyzePhoto(path, null, 0, text, length)));
		// analyzePhoto copies the whole text in GBK, with its byte count in length[0].
		assertEquals(card, new String(text, 0, length[0], "GBK"));
		// closing the wait screen cancels; no file or no known label: nothing
		assertNull(withScreens(app, () -> reader.getPhotoResult(path, null, 0), screen -> click(screen, "Close")));
		// A path with no file gives -1 or null directly, with no wait screen to drive.
		assertEquals(-1, reader.analyzePhoto(none, null, 0, text, length));
		assertNull(reader.getPhotoResult(none, null, 0));
		Files.write(new File(dir.getRoot(), "card.txt").toPath(), "名字:张三\n".getBytes("UTF-8"));
		// With 名字 in place of 姓名 no label is recognised, so the result is null.
		assertNull(recognise(() -> reader.getPhotoResult(path, null, 0)));
	}

	@Test
	public void imageAdapterSavesScalesAndReadsImages() throws Exception {
		Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		// A half-transparent blue 64×48 image, so the PNG keeps four channels.
		image.eraseColor(Color.argb(128, 0, 0, 255));
		File png = dir.newFile("in.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		String saved = dir.getRoot() + "/saved.jpg", scaled = dir.getRoot() + "/scaled.png";
		ImageAdapter adapter = new ImageAdapter();
		// Factor 2 halves the image to 32×24, and the buffer is 32 × 24 × 4 = 3072 bytes. The JPEG
		// read back has three channels.
		adapter.initEncoder(ImageAdapter.MODE_DEFAULT, 2);
		adapter.saveImage(Files.readAllBytes(png.toPath()), saved);
		ImageAdapter.ImageProperty property = adapter.readImageProperty(saved);
		assertEquals("32x24 4 3072, 32x24 3", adapter.getWidth() + "x" + adapter.getHeight() + " " + adapter.getChannels()
				+ " " + adapter.getBufferSize() + ", " + property.width + "x" + property.height + " " + property.channels);
		adapter.initEncoder(ImageAdapter.MODE_THREE, 1);
		// Scales to exactly 20×10, and the PNG output keeps its four channels.
		adapter.scaleImage(png.getPath(), scaled, 20, 10);
		property = adapter.readImageProperty(scaled);
		assertEquals("20x10 4", property.width + "x" + property.height + " " + property.channels);
		// A missing file gives null, not an exception.
		assertNull(adapter.readImageProperty(dir.getRoot() + "/none.png"));
	}

	@Test
	public void cameraViewChoosesPreviewAndPictureSizes() {
		CameraView view = new CameraView(RuntimeEnvironment.getApplication(), null);
		// stand-in camera: previews 320, 640 wide; pictures 320, 640, 800 wide
		List<String> chosen = new ArrayList<>();
		// Each pair is {screen height, wanted picture width}. Wanted 700 and 2000 both end at
		// 800×600, while 320 and 640 are met exactly; screen height 470 gives a 320×240 preview,
		// the others 640×480.
		for (int[] c : new int[][] { { 700, 700 }, { 300, 320 }, { 470, 2000 }, { 640, 640 } }) {
			// Global sizes are set before surfaceCreated so the view picks sizes from them.
			Global.screenWidth = 0;
			Global.screenHeight = c[0];
			Global.picWidth = c[1];
			view.surfaceCreated(view.getHolder());
			view.surfaceChanged(view.getHolder(), 0, 200, 200);
			Camera.Size preview = view.camera.getParameters().getPreviewSize();
			chosen.add(preview.width + "x" + preview.height + " " + Global.picWidth + "x" + Global.picHeight);
			// Destroying the surface each round lets the next round open the camera again.
			view.surfaceDestroyed(view.getHolder());
		}
		assertEquals("[640x480 800x600, 640x480 320x240, 320x240 800x600, 640x480 640x480]", chosen.toString());
	}

	@Test
	public void settingsFollowCommonsRules() {
		List<String> got = new ArrayList<>();
		// Modes -1 to 3 give flash/focus auto/auto, off/macro, on/fixed, auto/infinity, auto/auto.
		for (int mode = -1; mode <= 3; mode++) {
			common.setFlashMode(mode);
			common.setFocusMode(mode);
			got.add(Global.flashMode + "/" + Global.focusMode);
		}
		// Levels 5, 1, -1 and 3 give true:2, true:0, false:0 and true:2.
		for (int level : new int[] { 5, 1, -1, 3 }) {
			common.setBlurDetectLevel(level);
			got.add(Global.blurDetectEnabled + ":" + Global.blurDetectLevel);
		}
		// A width of 639 is refused with -1 and leaves picWidth at 1280; 640×2000 is accepted as
		// given and answers 1.
		got.add(common.Mini_camera_ratio(639, 480) + " " + Global.picWidth);
		got.add(common.Mini_camera_ratio(640, 2000) + " " + Global.picWidth + "x" + Global.picHeight);
		// Type 1 gives button size 100 with pressed_background_66.png, and type 2 gives 40 with
		// pressed_background_71.png.
		for (int type = 1; type <= 2; type++) {
			common.setTerminalType(type);
			got.add(Global.buttonSize + Global.pressedBackground);
		}
		assertEquals("[auto/auto, off/macro, on/fixed, auto/infinity, auto/auto, true:2, true:0, false:0, true:2, -1 1280, "
				+ "1 640x2000, 100/pressed_background_66.png, 40/pressed_background_71.png]", got.toString());
	}
}
