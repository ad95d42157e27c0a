package cn.jalrenix.plugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Puts a card on the stand-in readers: a READER_CARD file of fixed UTF-16LE fields, then the photo. */
final class TestCards {
	static final String ANSWER = "张三|110101199001021234|北京市东城区景山前街4号|男|20150102|20350102|汉族|19900102|北京市公安局东城分局";

	static void put(int photoLength) throws IOException {
		String[] fields = { "张三", "1", "01", "19900102", "北京市东城区景山前街4号", "110101199001021234", "北京市公安局东城分局",
				"20150102", "20350102", "" };
		int[] widths = { 30, 2, 4, 16, 70, 36, 30, 16, 16, 36 };
		ByteArrayOutputStream card = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i++) {
			byte[] text = fields[i].getBytes(StandardCharsets.UTF_16LE);
			card.write(text);
			for (int at = text.length; at < widths[i]; at += 2) {
				card.write(new byte[] { ' ', 0 });
			}
		}
		for (int i = 0; i < photoLength; i++) {
			card.write(i * 7);
		}
		Path file = Files.createTempFile("card", ".bin");
		file.toFile().deleteOnExit();
		Files.write(file, card.toByteArray());
		System.setProperty("READER_CARD", file.toString());
	}
}
