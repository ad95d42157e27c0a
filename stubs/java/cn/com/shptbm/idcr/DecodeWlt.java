package cn.com.shptbm.idcr;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Plain stand-in (stubs/) for the ID photo codec, which turns a card's .wlt photo into a .bmp.
 * It writes a plain 24-bit BMP of the photo size (102x126) whose grey pixels repeat the .wlt
 * bytes, so different photos give different pictures.
 */
public class DecodeWlt {
	private static final int WIDTH = 102, HEIGHT = 126;

	/** Returns 1 on success, -1 when the .wlt file is missing or empty or the .bmp can't be written. */
	public int Wlt2Bmp(String wltPath, String bmpPath) {
		try {
			byte[] wlt = Files.readAllBytes(Paths.get(wltPath));
			if (wlt.length == 0) {
				return -1;
			}
			int row = (WIDTH * 3 + 3) & ~3;
			byte[] bmp = new byte[54 + row * HEIGHT];
			bmp[0] = 'B';
			bmp[1] = 'M';
			putLittleEndian(bmp, 2, bmp.length);
			putLittleEndian(bmp, 10, 54);
			putLittleEndian(bmp, 14, 40);
			putLittleEndian(bmp, 18, WIDTH);
			putLittleEndian(bmp, 22, HEIGHT);
			bmp[26] = 1;
			bmp[28] = 24;
			putLittleEndian(bmp, 34, row * HEIGHT);
			for (int y = 0; y < HEIGHT; y++) {
				for (int x = 0; x < WIDTH; x++) {
					byte grey = wlt[(y * WIDTH + x) % wlt.length];
					int at = 54 + y * row + x * 3;
					bmp[at] = bmp[at + 1] = bmp[at + 2] = grey;
				}
			}
			try (FileOutputStream out = new FileOutputStream(bmpPath)) {
				out.write(bmp);
			}
			return 1;
		} catch (Exception e) {
			return -1;
		}
	}

	private static void putLittleEndian(byte[] b, int at, int value) {
		for (int i = 0; i < 4; i++) {
			b[at + i] = (byte) (value >> (8 * i));
		}
	}
}
