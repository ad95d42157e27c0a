/*
 * Shows a live camera preview on its surface and captures one still image into a file. The surface
 * callbacks drive the camera's lifetime: it is opened when the surface is created, configured and
 * restarted when the surface changes, and released when the surface is destroyed. startAutoFocus
 * begins a capture; the focus callback takes the picture, and the JPEG callback releases the
 * camera, decodes and crops the image and writes it to Global.picPath. Progress and failures go to
 * the handler given at construction as integer Message.what codes, and sizes, modes and paths are
 * read from and written back to the shared Global statics.
 */
package scan.idcard.reg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraView extends SurfaceView implements
		SurfaceHolder.Callback {

	private SurfaceHolder holder = null;
	/**
	 * Null whenever no camera is open; releaseCamera always resets it, and the callers here check
	 * it before use.
	 */
	protected Camera camera = null;
	/**
	 * Receives every state code this view reports; sendState dereferences it without a check, so
	 * it must be non-null.
	 */
	private Handler handler = null;
	
	private final AutoFocusCallback autoFocusCallback = new AutoFocusCallback(){

		@Override
		public void onAutoFocus(boolean result, Camera camera) {
			// Checks the view's field rather than the callback argument, so no picture is taken if
			// the camera was released between starting focus and this callback. The focus result
			// itself is ignored, so a failed focus still captures.
			if (CameraView.this.camera != null) {
				try {
					
					CameraView.this.camera.takePicture(shutterCallback, rawCallback, jpegCallback);
				} catch (Exception e) {
					e.printStackTrace();
					
					// A failed takePicture is handled like a failed autoFocus in startAutoFocus:
					// release the camera and send state 3.
					releaseCamera();
					sendState(3);
				}
			}
		}
		
	};
	
	private ShutterListener shutterCallback = new ShutterListener();

	private RawPictureCallback rawCallback = new RawPictureCallback();
	private JpegPictureCallback jpegCallback = new JpegPictureCallback();
	
	private class ShutterListener implements ShutterCallback {

		@Override
		public void onShutter() {
			sendState(4);
		}
    }

	/**
	 * Also sends state 4, so one capture can report state 4 twice, once from the shutter and once
	 * here.
	 */
	private class RawPictureCallback implements PictureCallback {

		@Override
		public void onPictureTaken(byte[] rawData, Camera camera) {
			sendState(4);
		}
    }
	
	private class JpegPictureCallback implements PictureCallback {

		@Override
		public void onPictureTaken(byte[] jpegData, Camera camera) {
			// The camera is released before the slow decode and write, so a later capture needs
			// the camera reopened through surfaceCreated.
			releaseCamera();
			if (jpegData != null) {
				saveJpeg(jpegData);
				jpegData = null;
			}
			
			if (handler != null) {
				// Sent even when saveJpeg failed, because saveJpeg only logs its errors, so state
				// 2 alone does not prove the file was written.
				sendState(2);
			}
		}
    }
	
	public CameraView(Context context, Handler handler) {
		super(context);
		
		this.handler = handler;
		try {
			holder = getHolder();
			// Registering this view as the holder callback is what makes the surface lifecycle
			// open and close the camera; failures here are only printed.
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			System.out.println(" CV: surfaceCreated...");
			
			// Opens camera id 0; a null result or any exception from opening or attaching the
			// preview sends state 1.
			camera = Camera.open(0);
			if (camera == null) {
				System.out.println(" CV: open camera failed!");
				sendState(1);
			} else {
				camera.setDisplayOrientation(Global.displayOrientation);
				camera.setPreviewDisplay(holder);
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			sendState(1);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		System.out.println(" CV: surfaceChanged...");
		
		try {
			if (camera != null) {
				// Preview is stopped before the parameters change, because a new preview size
				// cannot be applied while preview runs.
				camera.stopPreview();
				
				long time = SystemClock.uptimeMillis();
				setCameraParameters();
				System.out.println(" CV: set Parameters in " + (SystemClock.uptimeMillis() - time) + " ms");
				
				camera.startPreview();
				System.out.println(" CV: start preview ok");
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			sendState(1);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		System.out.println(" CV: surfaceDestroyed...");
		
		releaseCamera();
	}
	
	/**
	 * Clears the preview callback, stops preview and then releases; the field is nulled even if
	 * one of these throws, so later calls see no camera.
	 */
	private void releaseCamera() {
		try {
			if (camera != null) {
		        camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		camera = null;
	}
	
	/**
	 * 设置预览尺寸、照片尺寸、闪光灯和对焦模式
	 */
	private void setCameraParameters() {
		Camera.Parameters params = camera.getParameters();
		System.out.println(" CV: setting params...");
		
		List<Size> previewsize = params.getSupportedPreviewSizes();
		if (previewsize != null) {
			List<Integer> widths = new ArrayList<Integer>();
			int screen_width = Math.max(Global.screenWidth, Global.screenHeight);
			int i, size = previewsize.size();
			
			System.out.printf(" CV: preview count=%d, size= \r\n", size);
			for (i = 0; i < size; i++) {
				widths.add(previewsize.get(i).width);
				System.out.printf(" %d", previewsize.get(i).width);
			}
			System.out.println();

			Collections.sort(widths);
			// Picks the largest preview width not above the longer screen side. For example,
			// widths 640, 1280, 1920 with a screen of 1500: the search returns -3, the insertion
			// point is 2, and index 1 selects 1280.
			int index = Collections.binarySearch(widths, screen_width);
			if (index < 0) {
				// 取不大于屏幕宽度的最大值
				index = -index - 2;
			}
			
			// Index -1 means every supported width is larger than the screen (a screen of 500
			// gives insertion point 0, so 0 - 1), and the preview size is then left at the
			// camera's default.
			if (index > -1) {
				int preview_width = widths.get(index);
				// With duplicate widths, the height comes from the first matching entry in the
				// camera's original order.
				for (i = 0; i < size; i++) {
					if (previewsize.get(i).width == preview_width) {
						
						System.out.println(" CV: setPreviewSize width=" + previewsize.get(i).width
								+ ", height=" + previewsize.get(i).height);
						
						params.setPreviewSize(previewsize.get(i).width, previewsize.get(i).height);
						break;
					}
				}
			}
		}
		
		List<Size> picturesize = params.getSupportedPictureSizes();
		if (picturesize != null) {
			List<Integer> pic_widths = new ArrayList<Integer>();
			int pic_size = picturesize.size(), i;

			System.out.printf(" CV: picture count=%d, size= \r\n", pic_size);
			for (i = 0; i < pic_size; i++) {
				pic_widths.add(picturesize.get(i).width);
				System.out.printf(" (%d,%d) \r\n", picturesize.get(i).width, picturesize.get(i).height);
			}
			System.out.println();
			
			Collections.sort(pic_widths);
			// Picks the smallest width at or above the requested Global.picWidth. For example,
			// widths 640, 1280, 2592 with a target of 1600 give insertion point 2 and select 2592;
			// a target of 3000 gives point 3 and is clamped to the last index, 2592.
			int pic_index = Collections.binarySearch(pic_widths, Global.picWidth);
			if (pic_index < 0) {
				pic_index = -pic_index - 1;
			}
			
			if (pic_index > -1) {
				if (pic_index >= pic_widths.size()) {	// 没有大于等于Global.picWidth的值
					pic_index = pic_widths.size() - 1;
				}
				int picture_width = pic_widths.get(pic_index);
				for (i = 0; i < pic_size; i++) {
					if (picturesize.get(i).width == picture_width) {
						// Overwrites the requested size with the one actually chosen, so saveJpeg
						// crops to it and the next configuration targets it.
						Global.picWidth = picturesize.get(i).width;
						Global.picHeight = picturesize.get(i).height;
						
						System.out.println(" CV: gRatioX=" + Global.picWidth + ", gRatioY=" + Global.picHeight);
						
						params.setPictureSize(picturesize.get(i).width, Global.picHeight);
						break;
					}
				}
			}
		}
		
		params.setFlashMode(Global.flashMode);
		params.setFocusMode(Global.focusMode);
		
		// The camera encodes at full quality; the lossy re-encode in saveJpeg applies
		// Global.jpegQuality instead.
		params.setJpegQuality(100);
		// All settings are applied in one call; an exception here propagates to surfaceChanged,
		// which sends state 1.
		camera.setParameters(params);
		
		System.out.println(" CV: set params ok");
	}

	public void sendState(int state) {
		Message message = new Message();
		message.what = state;
		handler.sendMessage(message);
	}
	
	/**
	 * Returns true only when the autoFocus request was issued; the capture itself finishes later
	 * through the callbacks. The timeout argument is not read.
	 */
	public boolean startAutoFocus(int timeout) {
		boolean result = false;
		try {
			if (camera == null) {
				sendState(3);
			} else {		// 此种方式丢弃传进来的参数
				// Start time for the timing logs printed in saveJpeg.
				Global.snapStartTime = SystemClock.uptimeMillis();

				System.out.println(" CV: starting auto focus...");

				camera.autoFocus(autoFocusCallback);
				System.out.println(" CV: start auto focus ok");
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			releaseCamera();
			sendState(3);
		}
		
		return result;
	}
	
	private void saveJpeg(byte[] jpegData) {
		try {	
	        System.out.println(" CV: Snap photo in " + (SystemClock.uptimeMillis() - Global.snapStartTime) + " ms");
	        Global.snapStartTime = SystemClock.uptimeMillis(); 
			System.out.println(" CV: " + Global.picPath);
			
			if (Global.bitmap != null) {
				// The previous shared bitmap is recycled before decoding a new one so that two
				// full-size images are not held at once.
				Global.bitmap.recycle();
				Global.bitmap = null;
			}
			Global.bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
			
			if (Global.bitmap == null) {
				System.out.println(" CV: decode jpeg data failed...");
			} else {
			
			// Terminal type 1 drops the top 20 rows, for example 1280x1024 becomes 1280x1004;
			// other types keep the full picWidth x picHeight. If the decoded image is smaller than
			// that region, createBitmap throws and the outer catch logs a write failure.
			if (Global.terminalType == 1) {
				Global.bitmap = Bitmap.createBitmap(Global.bitmap, 0, 20, Global.picWidth, Global.picHeight - 20);
			} else {
				Global.bitmap = Bitmap.createBitmap(Global.bitmap, 0, 0, Global.picWidth, Global.picHeight);
			}
	        // try-with-resources closes the stream even if compress throws; Global.bitmap keeps
	        // the cropped image after the write.
	        try (FileOutputStream out = new FileOutputStream(Global.picPath)) {
	        	Global.bitmap.compress(CompressFormat.JPEG, Global.jpegQuality, out);
	        	out.flush();
	        }
	        
			System.out.println(" CV: write jpeg file in " + (SystemClock.uptimeMillis() - Global.snapStartTime) + " ms");
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			System.out.println(" CV: write jpeg file fail...");
		}
	}
	
}
