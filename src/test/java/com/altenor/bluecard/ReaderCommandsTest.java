/*
 * Checks how ReaderCommands builds command frames and takes replies, against a device set up in
 * connect that records every frame sent and answers with bytes queued in advance. A frame is 02, a
 * two-byte length, the command and its data, an XOR check byte, then 03. The tests compare the
 * recorded frames byte for byte and feed replies that are valid, preceded by noise, wrong in the
 * check byte, meant for another command, or carrying an error status.
 */
package com.altenor.bluecard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowReaderDevice;

/** The command frames sent and how replies are taken, against a reader that answers with given bytes. */
@RunWith(RobolectricTestRunner.class)
public class ReaderCommandsTest {
	private final List<byte[]> sent = new ArrayList<>();
	/**
	 * Replies are queued by the test thread and taken by the device's thread, hence a concurrent
	 * queue.
	 */
	private final ConcurrentLinkedQueue<byte[]> replies = new ConcurrentLinkedQueue<>();
	private ReaderCommands commands;

	@Before
	public void connect() {
		// Reads the 3-byte head (02 and the length), then length + 2 more bytes for the check byte
		// and the closing 03; for example, head 02 00 03 reads 5 more bytes.
		ShadowReaderDevice.putInReach("00:11:22:33:44:55", (in, out) -> {
			byte[] head;
			while ((head = in.readNBytes(3)).length == 3) {
				byte[] rest = in.readNBytes(((head[1] & 0xff) << 8 | head[2] & 0xff) + 2);
				sent.add(ReaderCommands.join(head, rest));
				// Each frame received is answered with exactly one queued reply, in order.
				out.write(replies.poll());
			}
		});
		BluetoothClient2 client = new BluetoothClient2();
		client.setDevice("00:11:22:33:44:55");
		client.connect();
		commands = new ReaderCommands(client);
	}

	private static byte[] bytes(int... b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = (byte) b[i];
		return r;
	}

	@Test
	public void commandFramesCarryLengthCommandDataAndXorCheck() {
		// Reply to command 06 with status 00; its check byte is 06 ^ 00 = 06.
		replies.add(bytes(0x02, 0x00, 0x02, 0x06, 0x00, 0x06, 0x03));
		assertEquals(1, commands.setLed((byte) 1, (byte) 5));
		// Length 3 covers the command and its data (06 01 05). The check byte XORs those bytes
		// only: 06 ^ 01 ^ 05 = 02, while the length bytes are left out.
		assertArrayEquals(bytes(0x02, 0x00, 0x03, 0x06, 0x01, 0x05, 0x02, 0x03), sent.get(0));

		replies.add(bytes(0x02, 0x00, 0x02, 0x13, 0x00, 0x13, 0x03));
		commands.transmitApdu(bytes(0x00, 0x84, 0x00, 0x00, 0x08, 0x77), (char) 5, (byte) 0, new byte[8], new char[1], true);
		// The slot byte 00 comes first, then only the first 5 APDU bytes, so 0x77 is never sent.
		// The check is 13 ^ 00 ^ 00 ^ 84 ^ 00 ^ 00 ^ 08 = 9F.
		assertArrayEquals("slot, then the first len APDU bytes",
				bytes(0x02, 0x00, 0x07, 0x13, 0x00, 0x00, 0x84, 0x00, 0x00, 0x08, 0x9F, 0x03), sent.get(1));
	}

	@Test
	public void repliesAreCheckedBeforeTheirDataIsTaken() {
		// noise before the frame, then serial 0x00012345
		replies.add(bytes(0xFF, 0x02, 0x00, 0x06, 0x07, 0x00, 0x00, 0x01, 0x23, 0x45, 0x60, 0x03));
		// The leading 0xFF is skipped. The check 07 ^ 00 ^ 00 ^ 01 ^ 23 ^ 45 = 60 holds, so the
		// data 00 01 23 45 gives the serial.
		assertEquals(0x12345, commands.getDeviceSerial());
		// Same frame with check byte 61 instead of 60: rejected.
		replies.add(bytes(0x02, 0x00, 0x06, 0x07, 0x00, 0x00, 0x01, 0x23, 0x45, 0x61, 0x03));
		assertEquals("bad check byte", -1, commands.getDeviceSerial());
		// The check byte 66 is correct for command 01, but getDeviceSerial expects 07, so the
		// reply is refused.
		replies.add(bytes(0x02, 0x00, 0x06, 0x01, 0x00, 0x00, 0x01, 0x23, 0x45, 0x66, 0x03));
		assertEquals("reply to another command", -1, commands.getDeviceSerial());
		// Status 04 makes the call fail, yet its data byte 02 is still copied into left. The check
		// byte is 17 ^ 04 ^ 02 = 11.
		replies.add(bytes(0x02, 0x00, 0x03, 0x17, 0x04, 0x02, 0x11, 0x03));
		byte[] left = new byte[1];
		assertEquals("error status", -1, commands.verifyPin(bytes('1', '2'), (byte) 2, left, (byte) 0, new byte[8]));
		assertEquals("tries left from the failed reply", 2, left[0]);
	}
}
