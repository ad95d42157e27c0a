/*
 * Drives the card, scanner, message-packing and QR-scan calls under Robolectric and checks each
 * return code and output buffer. The first test runs one card session in order: the search fills
 * uid, the password check uses it, and a written block then reads back. The second test checks the
 * failure codes. The READER_QRCODE property names the file the scan reads.
 */
package slam.syd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import slam.syd.bjni.BjniMethod;
import slam.syd.cjni.CjniAdvance;

@RunWith(RobolectricTestRunner.class)
public class NativeDriversTest {
	private static final byte[] KEY_A = { -1, -1, -1, -1, -1, -1 };

	@After
	public void clear() {
		// The property is cleared after each test so a path set in the first test cannot give the
		// scan in the second test input, where it must fail with -2.
		System.clearProperty("READER_QRCODE");
	}

	@Test
	public void devicesAnswerThroughTheWrappers() throws Exception {
		byte[] uid = new byte[4], type = new byte[1], data = new byte[16], block = "sixteen bytes!!!".getBytes();
		assertEquals(4, BjniMethod.Mini_rfid_search((byte) 0, 1000, uid, type));
		assertEquals(0, new BjniMethod().Mini_rfid_card_is_find(100));
		assertEquals(0, BjniMethod.Mini_rfid_m1card_pswd_verify((byte) 2, (byte) 0, KEY_A, uid));
		assertEquals(0, BjniMethod.Mini_rfid_m1card_write((byte) 8, block));
		assertEquals(0, BjniMethod.Mini_rfid_m1card_read((byte) 8, null, data));
		assertArrayEquals(block, data);
		int[] value = { 30 };
		assertEquals(0, BjniMethod.Mini_rfid_ewallet_init((byte) 9, 100));
		assertEquals(0, BjniMethod.Mini_rfid_ewallet_charge((byte) 1, (byte) 9, value));
		assertEquals(0, BjniMethod.Mini_rfid_ewallet_read((byte) 9, value));
		// The wallet starts at 100, and a charge of 30 in mode 1 leaves 70 in value[0].
		assertEquals(70, value[0]);

		byte[] echo = new byte[8];
		BjniMethod.Mini_scangun_control_java((byte) 1);
		assertEquals(5, BjniMethod.Mini_scangun_snd_and_rcv_java("12345".getBytes(), (short) 5, echo));
		assertEquals("12345", new String(echo, 0, 5));

		// a 200-byte message: its length travels as (byte) 200
		byte[] msg = new byte[200], packed = new byte[205], out = new byte[200], key = { 7, 1, 9 }, iv = new byte[16];
		Arrays.fill(msg, (byte) 'm');
		short[] len = new short[1];
		assertEquals(0, BjniMethod.Mini_pack_msg((short) 3, (byte) 1, msg, (byte) 200, packed, key, (short) 3, iv, len));
		// len[0] holds the packed length, which also wraps when narrowed to a byte; the unpacked
		// bytes must still match all 200 of msg.
		assertEquals(0, BjniMethod.Mini_unpack_msg((short) 3, (byte) 1, packed, (byte) len[0], out, key, (short) 3, iv, len));
		assertArrayEquals(msg, out);

		File code = File.createTempFile("qrcode", ".txt");
		Files.writeString(code.toPath(), "ticket 42\n");
		System.setProperty("READER_QRCODE", code.getPath());
		assertEquals(0, CjniAdvance.Mini_Scan_Qrcode((byte) 1, data, len));
		// The scan returns the file text without its trailing newline, so len[0] is 9.
		assertEquals("ticket 42", new String(data, 0, len[0]));
		code.delete();
	}

	@Test
	public void failsPlainly() {
		byte[] uid = new byte[4], data = new byte[16];
		short[] len = { 5 };
		// The search puts a uid in place before the reads, as in the first test.
		BjniMethod.Mini_rfid_search((byte) 0, 1000, uid, new byte[1]);
		// an M1 block never written, a scan with no input
		assertEquals(-2, BjniMethod.Mini_rfid_m1card_read((byte) 13, KEY_A, data));
		assertEquals(-2, CjniAdvance.Mini_Scan_Qrcode((byte) 1, data, len));
		// A failed scan also resets len[0] from 5 to 0.
		assertEquals(0, len[0]);
		// The same block read with a different six-byte key fails with -3 instead.
		assertEquals(-3, BjniMethod.Mini_rfid_m1card_read((byte) 13, new byte[6], data));
	}
}
