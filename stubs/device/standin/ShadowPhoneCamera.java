package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Device stand-in (stubs/): the phone's camera, on Robolectric's camera shadow (which gives the
 * camera and its parameters). Like a real camera it answers on the main looper: focusing always
 * succeeds, and a picture is a JPEG of the set picture size showing an ID card held in front of
 * the lens, sharp when the focus mode reaches it (auto, macro), blurred when focus is set far
 * away (infinity, fixed). Registered in robolectric.properties.
 */
@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {
	@RealObject
	private Camera camera;

	private final Handler main = new Handler(Looper.getMainLooper());

	@Implementation
	@Override
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		super.autoFocus(callback);
		main.post(() -> callback.onAutoFocus(true, camera));
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		Camera.Parameters params = camera.getParameters();
		Camera.Size size = params.getPictureSize();
		String focus = params.getFocusMode();
		boolean sharp = Camera.Parameters.FOCUS_MODE_AUTO.equals(focus) || Camera.Parameters.FOCUS_MODE_MACRO.equals(focus);
		main.post(() -> {
			if (shutter != null) {
				shutter.onShutter();
			}
			if (raw != null) {
				raw.onPictureTaken(null, camera);
			}
			if (jpeg != null) {
				jpeg.onPictureTaken(picture(size.width, size.height, sharp), camera);
			}
		});
	}

	/** A blurred picture is drawn at an eighth of the size and enlarged. */
	private static byte[] picture(int width, int height, boolean sharp) {
		int shrink = sharp ? 1 : 8;
		Bitmap scene = Bitmap.createBitmap(width / shrink, height / shrink, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(scene);
		canvas.scale(1f / shrink, 1f / shrink);
		canvas.drawColor(Color.rgb(0x5d, 0x40, 0x37));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float cardHeight = height * 0.7f, cardWidth = cardHeight * 85.6f / 54f;
		float left = (width - cardWidth) / 2, top = (height - cardHeight) / 2;
		paint.setColor(Color.rgb(0xe3, 0xee, 0xf5));
		canvas.drawRoundRect(new RectF(left, top, left + cardWidth, top + cardHeight), cardHeight / 20, cardHeight / 20, paint);
		paint.setColor(Color.DKGRAY);
		for (int line = 0; line < 6; line++) {
			float y = top + cardHeight * (0.1f + line * 0.13f);
			canvas.drawRect(left + cardWidth * 0.06f, y, left + cardWidth * (line == 5 ? 0.9f : 0.55f), y + cardHeight * 0.06f, paint);
		}
		canvas.drawRect(left + cardWidth * 0.65f, top + cardHeight * 0.1f, left + cardWidth * 0.92f, top + cardHeight * 0.62f, paint);
		if (!sharp) {
			scene = Bitmap.createScaledBitmap(scene, width, height, true);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		scene.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}
}
