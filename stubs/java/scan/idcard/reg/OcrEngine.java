package scan.idcard.reg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in (stubs/) for the OCR engine behind OcrAdapter.recognize. It does not look at the
 * picture: what the card in it says comes from a UTF-8 text file beside the image (the image's
 * name with the extension .txt), one "label:value" a line, returned as it is read. No such file:
 * nothing was read (null).
 */
class OcrEngine {

	static String recognize(byte[] image, int type, int mode, String imagePath) {
		String name = imagePath;
		int dot = name.lastIndexOf('.');
		if (dot > name.lastIndexOf('/')) {
			name = name.substring(0, dot);
		}
		try {
			return new String(Files.readAllBytes(Paths.get(name + ".txt")), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}
}
