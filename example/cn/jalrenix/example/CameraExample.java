package cn.jalrenix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.altenor.bluecard.BluetoothCardReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import scan.idcard.reg.CameraView;
import scan.idcard.reg.Global;
import scan.idcard.reg.ImageAdapter;

/**
 * Example of the camera library (scan.idcard.reg) with the stand-in camera:
 * `CameraExample PHOTO [WIDTH HEIGHT]` opens the camera through BluetoothCardReader, captures a picture of
 * about WIDTH x HEIGHT to PHOTO (pressing the shutter and ok on the capture screen, whose picture
 * it saves as PHOTO-screen.png), recognises PHOTO (analyzePhoto's text, getPhotoResult's fields;
 * the stand-in OCR engine reads what the card says from the .txt file beside PHOTO) and prints
 * the fields, then saves, scales and reads the properties of the picture through ImageAdapter
 * (PHOTO-saved.jpg, PHOTO-scaled.jpg).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraExample {
	/** The button images shipped with the code. */
	public static final String ART = new File("src/main/assets/mini/font").getAbsolutePath();

	public static void main(String[] args) {
		if (args.length != 1 && args.length != 3) {
			System.err.println("usage: CameraExample PHOTO [WIDTH HEIGHT]");
			System.exit(2);
		}
		System.setProperty("example.photo", new File(args[0]).getAbsolutePath());
		System.setProperty("example.size", args.length == 3 ? args[1] + "x" + args[2] : "800x600");
		org.junit.runner.Result run = new JUnitCore().run(CameraExample.class);
		for (Failure failure : run.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(run.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		String photo = System.getProperty("example.photo");
		String[] size = System.getProperty("example.size").split("x");
		String base = photo.replaceFirst("\\.[^./]*$", "");

		Global.setFontDir(ART);
		RuntimeEnvironment.setQualifiers("+land");
		Activity app = Robolectric.setupActivity(Activity.class);
		BluetoothCardReader camera = new BluetoothCardReader();
		camera.openCamera(app, 80);
		camera.setOkTipText("OK", 15, Color.BLACK);
		System.out.println("setPreviewRatio: " + camera.setPreviewRatio(Integer.parseInt(size[0]), Integer.parseInt(size[1])));
		byte[] path = photo.getBytes("GBK");
		int taken = withScreens(app, () -> camera.capturePhoto(path, new byte[1], new int[1]), screen -> {
			saveScreen(screen, base + "-screen.png");
			click(screen, "");
			click(screen, "OK");
		});
		System.out.println("capturePhoto: " + taken);

		byte[] text = new byte[1024];
		int[] length = new int[1];
		int analysed = withScreens(app, () -> camera.analyzePhoto(path, new byte[1], 0, text, length), screen -> { });
		System.out.println("analyzePhoto: " + analysed + ", " + length[0] + " bytes of GBK text");
		String[] fields = withScreens(app, () -> camera.getPhotoResult(path, new byte[1], 0), screen -> { });
		System.out.println("getPhotoResult: " + (fields == null ? null : String.join(" | ", fields)));

		ImageAdapter images = new ImageAdapter();
		images.initEncoder(ImageAdapter.MODE_DEFAULT, 2);
		System.out.println("saveImage (half size): " + images.saveImage(Files.readAllBytes(new File(photo).toPath()), base + "-saved.jpg")
				+ ", " + images.getWidth() + "x" + images.getHeight() + ", " + images.getChannels() + " channels, "
				+ images.getBufferSize() + " bytes");
		System.out.println("scaleImage 320x200: " + images.scaleImage(photo, base + "-scaled.jpg", 320, 200));
		ImageAdapter.ImageProperty property = images.readImageProperty(base + "-scaled.jpg");
		System.out.println("readImageProperty: " + (property == null ? null
				: property.width + "x" + property.height + ", " + property.channels + " channels"));
	}

	/**
	 * Runs a call that waits on a screen (the camera's capture and recognition do) on its own thread,
	 * as an app would, and plays the system's and the user's part: each screen the call starts is
	 * brought up once the call waits, its camera surface is shown, `user` acts on it as it comes
	 * up, then it gets the window focus; a screen that finishes is taken down.
	 */
	public static <T> T withScreens(Activity app, Callable<T> call, Consumer<Activity> user) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Thread worker = new Thread(task);
		worker.setDaemon(true);
		worker.start();
		List<ActivityController<? extends Activity>> screens = new ArrayList<>();
		long end = System.currentTimeMillis() + 60000;
		while (!task.isDone() || !screens.isEmpty()) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("no answer within a minute");
			}
			CordovaHost.idle();
			Intent intent = shadowOf(app).peekNextStartedActivity();
			if (intent != null && worker.getState() == Thread.State.WAITING) {
				shadowOf(app).getNextStartedActivity();
				ActivityController<? extends Activity> screen = Robolectric.buildActivity(
						Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
				screens.add(screen);
				for (CameraView view : cameraViews(screen.get().getWindow().getDecorView(), new ArrayList<>())) {
					ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
					for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
						callback.surfaceCreated(holder);
					}
					holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
				}
				user.accept(screen.get());
				if (!screen.get().isFinishing()) {
					screen.windowFocusChanged(true);
				}
			}
			for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
				if (screen.get().isFinishing()) {
					for (CameraView view : cameraViews(screen.get().getWindow().getDecorView(), new ArrayList<>())) {
						SurfaceHolder holder = view.getHolder();
						new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks()).forEach(c -> c.surfaceDestroyed(holder));
					}
					screen.pause().stop().destroy();
					screens.remove(screen);
				}
			}
			Thread.sleep(5);
		}
		CordovaHost.idle();
		return task.get();
	}

	private static List<CameraView> cameraViews(View view, List<CameraView> found) {
		if (view instanceof CameraView) {
			found.add((CameraView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				cameraViews(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}

	/** Clicks the shown button with that text (the image button for ""), then lets the screen answer. */
	public static void click(Activity screen, String text) {
		List<View> views = new ArrayList<>();
		collect(screen.getWindow().getDecorView(), views);
		for (View view : views) {
			boolean match = view instanceof ImageButton ? text.isEmpty()
					: view instanceof Button && ((Button) view).getText().toString().equals(text);
			if (match && view.isShown()) {
				view.performClick();
				for (int i = 0; i < 5; i++) {
					CordovaHost.idle();
				}
				return;
			}
		}
		throw new IllegalStateException("no button " + text + " on " + screen.getClass().getSimpleName());
	}

	private static void collect(View view, List<View> views) {
		views.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), views);
			}
		}
	}

	/** Draws the screen as it shows into a PNG file. */
	public static void saveScreen(Activity screen, String path) {
		View view = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
