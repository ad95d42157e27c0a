/*
 * Decodes raw card bytes from TestCards and checks the photo copy and, in card mode 0, the text
 * fields.
 */
package slam.syd.ajni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.jalrenix.plugin.TestCards;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class IdCardDecoderTest {
	/**
	 * Reads a field as UTF-8 up to its first NUL, dropping the zero padding.
	 */
	public static String text(byte[] field) {
		return new String(field, StandardCharsets.UTF_8).split("\0", 2)[0];
	}

	@Test
	public void decodesFieldsAndPhoto() {
		byte[] raw = TestCards.card(1024);
		IDCardInfo info = new IDCardInfo();
		int[] photoLen = new int[1];
		byte[] photo = new byte[2048];
		new IdCardDecoder().decode(raw, info, photoLen, photo);
		assertEquals(1024, photoLen[0]);
		// The photo is raw bytes 256 to 1280.
		assertArrayEquals(Arrays.copyOfRange(raw, 256, 1280), Arrays.copyOf(photo, 1024));

		// The mode is static, so it is set back to 1 right after the one decode that needs 0.
		IdCardDecoder.setCardMode(0);
		new IdCardDecoder().decode(TestCards.card(1024, "李四", "2", "03", "", "", "", "", "20200101", "20400101"), info, photoLen, photo);
		IdCardDecoder.setCardMode(1);
		assertEquals("text only, longer fields cleared", "李四||2020010120400101|0",
				text(info.name) + "|" + text(info.address) + "|" + text(info.valid_period) + "|" + photoLen[0]);
	}
}
