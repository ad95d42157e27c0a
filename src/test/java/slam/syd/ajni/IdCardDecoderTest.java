package slam.syd.ajni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class IdCardDecoderTest {
	/** Raw card data: the fields padded to their widths, then the photo. */
	public static byte[] card(String... fields) {
		int[] widths = { 30, 2, 4, 16, 70, 36, 30, 16, 16, 36 };
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < widths.length; i++) {
			String f = i < fields.length ? fields[i] : "";
			b.writeBytes(String.format("%-" + widths[i] / 2 + "s", f).getBytes(StandardCharsets.UTF_16LE));
		}
		for (int i = 0; i < 1024; i++)
			b.write(i * 7);
		return b.toByteArray();
	}

	public static final String[] ZHANG = { "张三", "1", "01", "19800102", "北京市东城区1号", "11010119800102001X", "东城分局",
			"20100101", "长期" };

	public static String cardFile(String... fields) throws Exception {
		File f = File.createTempFile("card", ".bin");
		f.deleteOnExit();
		Files.write(f.toPath(), card(fields));
		return f.getPath();
	}

	public static String text(byte[] field) {
		return new String(field, StandardCharsets.UTF_8).split("\0", 2)[0];
	}

	@Test
	public void decodesFieldsAndPhoto() {
		byte[] raw = Arrays.copyOf(card(ZHANG), 2048);
		IDCardInfo info = new IDCardInfo();
		int[] photoLen = new int[1];
		byte[] photo = new byte[2048];
		new IdCardDecoder().decode(raw, info, photoLen, photo);
		assertEquals("张三|1|1|19800102|北京市东城区1号|11010119800102001X|东城分局|20100101长期",
				String.join("|", text(info.name), "" + info.sex, "" + info.nation, text(info.birthdate), text(info.address),
						text(info.id_number), text(info.organize), text(info.valid_period)));
		assertEquals(1024, photoLen[0]);
		assertArrayEquals(Arrays.copyOfRange(raw, 256, 1280), Arrays.copyOf(photo, 1024));

		IdCardDecoder.setCardMode(0);
		new IdCardDecoder().decode(card("李四", "2", "03", "", "", "", "", "20200101", "20400101"), info, photoLen, photo);
		IdCardDecoder.setCardMode(1);
		assertEquals("text only, longer fields cleared", "李四||2020010120400101|0",
				text(info.name) + "|" + text(info.address) + "|" + text(info.valid_period) + "|" + photoLen[0]);
	}
}
