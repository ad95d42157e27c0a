/*
 * Calls BluetoothCardReader's device, smart-card, SIM, printer and ID-card methods over a
 * BluetoothClient2 connected to a TerminalReader at one address. The @Before step connects and the
 * @After step disconnects and clears the SIM and card properties, so each test starts on a freshly
 * connected reader. Most methods answer 1 on success and -1 on failure and fill caller-supplied
 * arrays, and the tests read the results from those arrays.
 */
package com.altenor.bluecard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static slam.syd.ajni.IdCardDecoderTest.text;

import android.os.Environment;

import cn.jalrenix.plugin.TestCards;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import slam.syd.ajni.IDCardInfo;
import standin.ShadowReaderDevice;
import standin.TerminalReader;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCardReaderTest {
	private final TerminalReader terminal = new TerminalReader("00:11:22:AA:BB:CC");
	private final BluetoothCardReader reader = new BluetoothCardReader();
	/**
	 * PIN calls use the TerminalReader's own master key; readCardNumber below is given a different
	 * key.
	 */
	private static final byte[] KEY = TerminalReader.MASTER_KEY;

	@Before
	public void connect() {
		ShadowReaderDevice.putInReach("00:11:22:AA:BB:CC", terminal);
		BluetoothClient2 client = new BluetoothClient2();
		client.setDevice("00:11:22:AA:BB:CC");
		reader.setBluetoothClient(client);
		// The serial is -1 until connectDevice succeeds, and again after disconnectDevice.
		assertEquals("before connect", -1, reader.getDeviceSerial());
		assertEquals(1, reader.connectDevice());
	}

	@After
	public void disconnect() {
		reader.disconnectDevice();
		System.clearProperty("READER_SIM");
		System.clearProperty("READER_CARD");
	}

	@Test
	public void deviceInfoAndControlsUntilDisconnect() {
		byte[] version = new byte[32];
		short[] mv = new short[1];
		assertEquals(1, reader.getVersion((byte) 1, version));
		assertEquals(1, reader.getBatteryVoltage(new byte[1], mv));
		// The version text, 3900 in mv[0], and the serial 0xAABBCC, which matches the last three
		// bytes of the address.
		assertEquals("firmware 3.4.1 3900 " + 0xAABBCC, text(version) + " " + mv[0] + " " + reader.getDeviceSerial());
		assertEquals(1, reader.setLed((byte) 1, (byte) 5));
		// LED 7 does not exist, so the call fails with -1 without breaking the connection.
		assertEquals("no such LED", -1, reader.setLed((byte) 7, (byte) 5));
		reader.disconnectDevice();
		assertEquals(-1, reader.getDeviceSerial());
	}

	@Test
	public void smartCard() {
		byte[] atr = new byte[40], ack = new byte[16], left = new byte[1];
		assertEquals(1, reader.activateCard((byte) 0, (byte) 1, new int[1], atr));
		char[] ackLen = new char[1];
		// The char-length overload answers 1 and puts the reply length, 10, into ackLen.
		assertEquals(1, reader.transmitApdu(new byte[] { 0, (byte) 0x84, 0, 0, 8 }, (char) 5, (byte) 0, ack, ackLen));
		assertEquals("length copied", 10, ackLen[0]);
		int[] intLen = new int[1];
		// The int-length overload returns the reply length itself (10) and also stores it.
		assertEquals(10, reader.transmitApdu(new byte[] { 0, (byte) 0x84, 0, 0, 8 }, 5, (byte) 0, ack, intLen));
		assertEquals("int length copied", 10, intLen[0]);
		// A wrong PIN fails and reports 2 tries left; a later correct verify brings the count back
		// to 3.
		assertEquals(-1, reader.verifyPin("1111".getBytes(), (byte) 4, left, (byte) 0, KEY));
		assertEquals("tries left", 2, left[0]);
		// Changes the PIN from 123456 to 2468, which the next verify then accepts.
		assertEquals(1, reader.changePin("123456".getBytes(), (byte) 6, "2468".getBytes(), (byte) 4, left, (byte) 0, KEY));
		assertEquals(1, reader.verifyPin("2468".getBytes(), (byte) 4, left, (byte) 0, KEY));
		assertEquals(3, left[0]);
		// readCardNumber is given a key other than KEY, so it fails with -1.
		assertEquals("wrong master key", -1, reader.readCardNumber((byte) 0, new byte[8], new byte[32], new byte[8]));
	}

	@Test
	public void failedCallsFreeTheReader() {
		// A zero-length buffer makes the call throw inside; it still answers -1 and leaves the
		// reader usable, as the next setLed shows.
		assertEquals("throws inside", -1, reader.getBatteryVoltage(new byte[0], new short[1]));
		assertEquals(1, reader.setLed((byte) 1, (byte) 5));
		reader.disconnectDevice();
		reader.setBluetoothClient(null);
		// With the client removed, connectDevice answers -1 instead of throwing; after a new
		// client is set, it connects again.
		assertEquals("no client", -1, reader.connectDevice());
		BluetoothClient2 client = new BluetoothClient2();
		client.setDevice("00:11:22:AA:BB:CC");
		reader.setBluetoothClient(client);
		assertEquals(1, reader.connectDevice());
		assertEquals(0xAABBCC, reader.getDeviceSerial());
	}

	@Test
	public void simReadAndWrite() throws Exception {
		byte[] iccid = new byte[32], len = new byte[1], check = new byte[2], imsi = new byte[32], smsc = new byte[32];
		// No READER_SIM is set, so reading the ICCID fails.
		assertEquals("no SIM", -1, reader.getIccid(iccid, len));
		TestCards.sim("iccid=8986001234\nsmsc=+8613800210500\n");
		assertEquals(1, reader.readSimImsi((byte) 1, check, imsi, len, new byte[32], new byte[1]));
		// This SIM has no imsi line, so check[0] is 0; after writeImsi it becomes 1.
		assertEquals("blank", 0, check[0]);
		assertEquals(1, reader.writeImsi("460001234567890".getBytes(), new byte[0]));
		reader.readSimImsi((byte) 1, check, imsi, len, new byte[32], new byte[1]);
		assertEquals(1, check[0]);
		assertEquals(1, reader.getSmsc(smsc, (byte) 0));
		// len[0] holds the IMSI length (15), and the SMS centre comes from the SIM file as it
		// stands.
		assertEquals("460001234567890 +8613800210500", new String(imsi, 0, len[0]) + " " + text(smsc));
		byte[] seq = new byte[16];
		assertEquals(1, reader.readSeqNo(seq, len));
		// The ICCID "8986001234" comes back as 5 bytes with each digit pair swapped: "89" gives
		// 0x98, "86" gives 0x68, "00" gives 0x00, "12" gives 0x21, "34" gives 0x43.
		assertArrayEquals(new byte[] { (byte) 0x98, 0x68, 0x00, 0x21, 0x43 }, Arrays.copyOf(seq, len[0]));
	}

	@Test
	public void printer() {
		// The text ends at the NUL, so "junk" never reaches the printed lines.
		assertEquals(1, reader.printText((byte) 0, "收据 1\0junk".getBytes(StandardCharsets.UTF_8)));
		// A 10-dot row from 0x81 0xC0, most significant bit first with a set bit printed as #:
		// 1000000111 gives "#......###".
		assertEquals(1, reader.printBitmap((short) 10, (short) 1, new byte[] { (byte) 0x81, (byte) 0xC0 }, (byte) 0, (byte) 0, (byte) 0));
		assertEquals("[收据 1, #......###]", terminal.printed().toString());
		assertEquals(0, reader.getPrinterStatus());
	}

	@Test
	public void readIdCard() throws Exception {
		IDCardInfo info = new IDCardInfo();
		File bmp = File.createTempFile("photo", ".bmp");
		bmp.deleteOnExit();
		// With no card the answer is -2, not -1.
		assertEquals("no card", -2, reader.readIdCard(3000, info, bmp.getPath()));
		TestCards.put(1024, TestCards.ZHANG);
		assertEquals(1, reader.readIdCard(3000, info, bmp.getPath()));
		// valid_period holds the start date directly followed by the end text: "20100101长期".
		assertEquals("张三 11010119800102001X 20100101长期", text(info.name) + " " + text(info.id_number) + " " + text(info.valid_period));
		// A 54-byte BMP header plus 126 rows of 308 bytes.
		assertEquals(54 + 308 * 126, bmp.length());
		// The raw photo must not be left behind as image.wlt on external storage.
		assertFalse("no photo left on shared storage", new File(Environment.getExternalStorageDirectory(), "image.wlt").exists());
	}
}
