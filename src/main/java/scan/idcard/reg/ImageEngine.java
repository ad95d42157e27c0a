package scan.idcard.reg;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Image codec behind ImageAdapter, on android.graphics. It keeps the last image it decoded,
 * scaled or saved, and reports that image's size and channels.
 */
public class ImageEngine {
	// 编码方式 0..3：默认(JPEG 80)、低质量(JPEG 50)、高质量(JPEG 95)、无损(PNG)
	private static final int[] QUALITY = { 80, 50, 95, 100 };

	private int mode = 0;
	// 解码时的缩小倍数
	private int subsample = 1;
	private Bitmap image = null;

	@Override
	public void finalize() {
		if (image != null) {
			image.recycle();
			image = null;
		}
	}

	public boolean initEncoder(int mode, int subsample) {
		if (mode < 0 || mode >= QUALITY.length || subsample < 1) {
			return false;
		}
		this.mode = mode;
		this.subsample = subsample;
		return true;
	}

	/**
	 * buffer holds an encoded image (JPEG, PNG, ...); it is decoded, shrunk by the subsample, and
	 * written to filePath in the encoder's format.
	 */
	public boolean saveImage(byte[] buffer, String filePath) {
		if (buffer == null) {
			return false;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = subsample;
		return keep(BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options)) && write(filePath);
	}

	public boolean scaleImage(String src, String dst, int width, int height) {
		if (width < 1 || height < 1 || !loadImage(src)) {
			return false;
		}
		return keep(Bitmap.createScaledBitmap(image, width, height, true)) && write(dst);
	}

	public boolean loadImage(String fileName) {
		return keep(decode(fileName));
	}

	static Bitmap decode(String fileName) {
		try (FileInputStream in = new FileInputStream(fileName)) {
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		}
	}

	public int getWidth() {
		return image == null ? 0 : image.getWidth();
	}

	public int getHeight() {
		return image == null ? 0 : image.getHeight();
	}

	public int getChannels() {
		if (image == null) {
			return 0;
		}
		return image.getConfig() == Bitmap.Config.ALPHA_8 ? 1 : image.hasAlpha() ? 4 : 3;
	}

	/**
	 * Bytes of the image's pixels: width x height x channels.
	 */
	public long getBufferSize() {
		return (long) getWidth() * getHeight() * getChannels();
	}

	private boolean keep(Bitmap bitmap) {
		if (bitmap != image) {
			finalize();
			image = bitmap;
		}
		return image != null;
	}

	private boolean write(String path) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			return image.compress(mode == 3 ? CompressFormat.PNG : CompressFormat.JPEG, QUALITY[mode], out);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
