package scan.idcard.reg;

import java.util.Arrays;

/**
 * Front of the OCR engine: it hands the picture to the engine and files the "label:value" lines
 * the engine reads off the card into a Bizcard.
 */
public class OcrAdapter {

	/**
	 * type and mode go to the engine as they are. Returns 1 when the engine read at least one
	 * known field, otherwise -1.
	 */
	public static int recognize(byte[] image, int type, int mode, Bizcard card, String path) {
		String text = OcrEngine.recognize(image, type, mode, path);
		if (text == null) {
			return -1;
		}
		
		int result = -1;
		for (String line : text.split("\r?\n")) {
			int colon = line.indexOf(':');
			int index = colon < 0 ? -1 : Arrays.asList(Bizcard.LABELS).indexOf(line.substring(0, colon).trim());
			if (index >= 0) {
				card.fields[index] = line.substring(colon + 1).trim();
				result = 1;
			}
		}
		
		return result;
	}
}
