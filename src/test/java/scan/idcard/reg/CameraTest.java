package scan.idcard.reg;

import static cn.jalrenix.example.CameraExample.click;
import static cn.jalrenix.example.CameraExample.withScreens;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;

import cn.jalrenix.example.CameraExample;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private final Common common = Common.getInstance();
	private Activity app;
	private String photo;

	@Before
	public void setUp() {
		Global.setFontDir(CameraExample.ART);
		app = Robolectric.setupActivity(Activity.class);
		common.deinit();
		common.init(app, 80);
		common.Mini_camera_ratio(1280, 1024);
		common.setFocusMode(-1);
		common.setBlurDetectLevel(1);
		photo = new File(dir.getRoot(), "card.jpg").getPath();
	}

	private int capture(Consumer<Activity> user) throws Exception {
		return withScreens(app, () -> common.Mini_camera_play(photo.getBytes("GBK"), new byte[1], new int[1]), user);
	}

	@Test
	public void shutterSavesTheCardAtThePath() throws Exception {
		assertEquals(1, capture(screen -> {
			click(screen, "");
			click(screen, "拍照完成");
		}));
		BitmapFactory.Options options = new BitmapFactory.Options();
		BitmapFactory.decodeByteArray(Files.readAllBytes(new File(photo).toPath()), 0, (int) new File(photo).length(), options);
		// the stand-in camera's largest size, 800 x 600, is the nearest to 1280 x 1024
		assertEquals("image/jpeg 800x600 800x600", options.outMimeType + " " + options.outWidth + "x" + options.outHeight
				+ " " + Global.picWidth + "x" + Global.picHeight);
	}

	@Test
	public void captureAnswersMinusOneOnExitWithoutInitOrArt() throws Exception {
		assertEquals(-1, capture(screen -> click(screen, "Exit")));
		assertFalse(new File(photo).exists());
		common.deinit();
		assertEquals(-1, capture(screen -> { }));
		common.init(app, 80);
		Global.setFontDir(dir.getRoot().getPath());
		assertEquals(-1, capture(screen -> { }));
	}

	@Test
	public void settingsReachTheScreenAndTheCamera() throws Exception {
		common.setTipInfo("Card here", 18, Color.RED);
		common.setFlashMode(1);
		common.setFocusMode(2);
		assertEquals(-1, common.Mini_camera_ratio(600, 480));
		assertEquals(1, common.Mini_camera_ratio(640, 480));
		List<String> seen = new ArrayList<>();
		Consumer<Activity> user = screen -> {
			BidcLayout layout = ((BIDC) screen).layout;
			Camera.Parameters params = layout.cameraView.camera.getParameters();
			seen.add(layout.tipView.getText() + " " + params.getFlashMode() + " " + params.getFocusMode() + " "
					+ params.getPictureSize().width + "x" + params.getPictureSize().height);
			click(screen, "");
			seen.add(layout.tipView.getText() + " ok " + (layout.okButton.getVisibility() == View.VISIBLE));
			click(screen, "Exit");
		};
		// focused far away, the stand-in camera's card is blurred: refused while blur detection is on
		capture(user);
		common.setBlurDetectLevel(0);
		capture(user);
		assertEquals("[Card here on infinity 640x480, 照片模糊，请重新拍照！ ok false, "
				+ "Card here on infinity 640x480, Card here ok true]", seen.toString());
	}

	@Test
	public void recognitionGivesTheLabelledFields() throws Exception {
		Files.write(new File(photo).toPath(), new byte[] { 1 });
		String card = "姓名:张三\n身份证号:110101199001011234\n性别:男\n民族:汉\n出生:19900101\n住址:北京市东城区\n"
				+ "签发机关:东城分局\n有效期:20150101-20350101\n";
		Files.write(new File(dir.getRoot(), "card.txt").toPath(), card.getBytes("UTF-8"));
		byte[] path = photo.getBytes("GBK");
		assertArrayEquals(new String[] { "姓名:张三", "性别:男", "民族:汉", "出生:19900101", "住址:北京市东城区",
				"身份证号:110101199001011234", "签发机关:东城分局", "有效期:20150101-20350101" },
				withScreens(app, () -> common.Mini_pic_ana(path, new byte[1], 0), screen -> { }));
		byte[] text = new byte[200];
		int[] length = new int[1];
		assertEquals(1, (int) withScreens(app, () -> common.Mini_pic_ana(path, new byte[1], 0, text, length), screen -> { }));
		assertEquals(card, new String(text, 0, length[0], "GBK"));
		// closing the wait screen cancels; a card with no known label or no file: nothing
		assertNull(withScreens(app, () -> common.Mini_pic_ana(path, new byte[1], 0), screen -> click(screen, "Close")));
		Files.write(new File(dir.getRoot(), "card.txt").toPath(), "名字:张三\n".getBytes("UTF-8"));
		assertNull(withScreens(app, () -> common.Mini_pic_ana(path, new byte[1], 0), screen -> { }));
		assertEquals(-1, common.Mini_pic_ana((photo + "x").getBytes("GBK"), new byte[1], 0, text, length));
		assertNull(common.Mini_pic_ana((photo + "x").getBytes("GBK"), new byte[1], 0));
	}

	@Test
	public void imageAdapterSavesScalesAndReadsImages() throws Exception {
		Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.argb(128, 0, 0, 255));
		File png = dir.newFile("in.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ImageAdapter adapter = new ImageAdapter();
		assertFalse(adapter.initEncoder(4, 1));
		adapter.initEncoder(ImageAdapter.MODE_DEFAULT, 2);
		String saved = dir.getRoot() + "/saved.jpg", scaled = dir.getRoot() + "/scaled.png";
		assertEquals(true, adapter.saveImage(Files.readAllBytes(png.toPath()), saved));
		assertEquals("32x24 4 3072", adapter.getWidth() + "x" + adapter.getHeight() + " " + adapter.getChannels() + " " + adapter.getBufferSize());
		ImageAdapter.ImageProperty property = adapter.readImageProperty(saved);
		assertEquals("32x24 3", property.width + "x" + property.height + " " + property.channels);
		adapter.initEncoder(ImageAdapter.MODE_THREE, 1);
		assertEquals(true, adapter.scaleImage(png.getPath(), scaled, 20, 10));
		property = adapter.readImageProperty(scaled);
		assertEquals("20x10 4", property.width + "x" + property.height + " " + property.channels);
		assertFalse(adapter.scaleImage(dir.getRoot() + "/none.png", scaled, 20, 10));
		assertNull(adapter.readImageProperty(dir.getRoot() + "/none.png"));
	}
}
