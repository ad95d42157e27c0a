package cn.jalrenix.plugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Cards for the stand-in readers (the READER_CARD format): fixed UTF-16LE fields, then the photo;
 * and SIMs (READER_SIM: iccid=, imsi=, smsc= lines).
 */
public final class TestCards {
	public static final String ANSWER = "张三|110101199001021234|北京市东城区景山前街4号|男|20150102|20350102|汉族|19900102|北京市公安局东城分局";
	public static final String[] ZHANG = { "张三", "1", "01", "19800102", "北京市东城区1号", "11010119800102001X", "东城分局",
			"20100101", "长期" };

	/** The raw card of the fields (else those of ANSWER) and a photo of photoLength bytes. */
	public static byte[] card(int photoLength, String... fields) {
		String[] f = fields.length > 0 ? fields : new String[] { "张三", "1", "01", "19900102", "北京市东城区景山前街4号",
				"110101199001021234", "北京市公安局东城分局", "20150102", "20350102" };
		int[] widths = { 30, 2, 4, 16, 70, 36, 30, 16, 16, 36 };
		ByteArrayOutputStream card = new ByteArrayOutputStream();
		for (int i = 0; i < widths.length; i++) {
			card.writeBytes(String.format("%-" + widths[i] / 2 + "s", i < f.length ? f[i] : "").getBytes(StandardCharsets.UTF_16LE));
		}
		for (int i = 0; i < photoLength; i++) {
			card.write(i * 7);
		}
		return card.toByteArray();
	}

	/** Puts that card on the reader. */
	public static void put(int photoLength, String... fields) throws IOException {
		Path file = Files.createTempFile("card", ".bin");
		file.toFile().deleteOnExit();
		Files.write(file, card(photoLength, fields));
		System.setProperty("READER_CARD", file.toString());
	}

	/** Puts a SIM with that text in the reader; its file. */
	public static File sim(String text) throws IOException {
		Path file = Files.createTempFile("sim", ".txt");
		file.toFile().deleteOnExit();
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
		System.setProperty("READER_SIM", file.toString());
		return file.toFile();
	}
}
