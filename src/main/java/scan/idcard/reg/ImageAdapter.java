/*
 * Forwards each call to the ImageEngine it creates at construction and returns that result
 * unchanged. readImageProperty is the exception: it uses its own engine and packs the loaded
 * image's dimensions into an ImageProperty.
 */
package scan.idcard.reg;

public class ImageAdapter {

	private ImageEngine engine = null;
	
	public static final int MODE_DEFAULT = 0; 
	public static final int MODE_ONE = 1; 
	public static final int MODE_TWO = 2;
	
	public static final int QUALITY_LOW = 1;
	public static final int MODE_THREE = 3;
	
	public class ImageProperty {
		public int width = 0;
		public int height = 0;
		public int channels = 0; 
	}
	
	public ImageAdapter() {
		engine = new ImageEngine();
	}
	
	@Override
	public void finalize() {
		// Nulls the engine after finalizing it, so a second call does nothing; after this the
		// other methods cannot be used.
		if (engine != null) {
			engine.finalize();
			engine = null;
		}
	}
	
	public boolean initEncoder(int mode, int subsample) {
		return engine.initEncoder(mode, subsample);
	}
	
	public boolean saveImage(byte[] buffer, String filePath) {
		return engine.saveImage(buffer, filePath);
	}
	
	public int getWidth() {
		return engine.getWidth();
	}
	public int getHeight() {
		return engine.getHeight();
	}
	
	public int getChannels() {
		return engine.getChannels();
	}

	public long getBufferSize() {
		return engine.getBufferSize();
	}	
	
	public boolean scaleImage(String src, String dst, int width, int height) {
		
		return engine.scaleImage(src, dst, width, height);
	}
	
	public ImageProperty readImageProperty(String fileName) {
		ImageProperty property = null;
		
		// A separate engine, so reading a file's properties leaves this adapter's own engine
		// untouched; the method returns null if loadImage fails.
		ImageEngine ie = new ImageEngine();
		if (ie.loadImage(fileName)) {
			property = new ImageProperty();
			
			property.width = ie.getWidth();
			property.height = ie.getHeight();
			property.channels = ie.getChannels();
		}
		
		return property;
	}
}
