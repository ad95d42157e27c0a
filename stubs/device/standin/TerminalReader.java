package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Device stand-in (stubs/): the Bluetooth reader terminal behind com.altenor.bluecard (put in
 * reach with ShadowReaderDevice.putInReach(mac, new TerminalReader(mac))). It answers the
 * command frames
 * 02 | length (2, big-endian) | cmd | data | BCC | 03 with 02 | length | cmd | status | data | BCC | 03
 * (BCC: XOR from cmd to the end of data; status 0 = success). It has a CPU card in slot 0 and a
 * SAM in slot 1 (master key 11 22 33 44 55 66 77 88, card PIN 123456 with 3 tries), the SIM
 * from READER_SIM (files 2FE2 iccid, 6F07 imsi, 4F07 imsi2, 6F42 smsc, as text), the ID card
 * from READER_CARD, and a printer that keeps what it was sent (printed()).
 */
public class TerminalReader implements ShadowReaderDevice.Reader {
	public static final byte[] MASTER_KEY = { 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88 };
	static final int OK = 0, NO_CARD = 1, BAD_PARAM = 2, WRONG_KEY = 3, WRONG_PIN = 4, BLOCKED = 5,
			NOT_AUTHENTICATED = 6, UNKNOWN = 7, NO_FILE = 8, BAD_FRAME = 9;
	private static final String[] VERSIONS = { "hardware 1.2", "firmware 3.4.1", "bluetooth 2.1", "id module 1.0",
			"sam 2.0", "printer 1.1" };
	private static final byte[][] ATR = { { 0x3B, 0x68, 0x00, 0x00, 0x00, 0x73, (byte) 0xC8, 0x40, 0x12, 0x00, (byte) 0x90, 0x00 },
			{ 0x3B, 0x6C, 0x00, 0x02, 0x53, 0x41, 0x4D, 0x00, 0x00, 0x00, 0x01, 0x02, 0x03, 0x04, (byte) 0x90, 0x00 } };

	private final int serial;
	private final boolean[] powered = new boolean[2];
	private int selected = -1;
	private byte[] pin = "123456".getBytes(StandardCharsets.US_ASCII);
	private int tries = 3;
	private byte[] appKey;
	private final List<String> printed = Collections.synchronizedList(new ArrayList<String>());

	/** The reader's serial is the last three bytes of its address. */
	public TerminalReader(String mac) {
		serial = Integer.parseInt(mac.replace(":", "").substring(6), 16);
	}

	/** What the printer printed: text lines, and each bitmap as rows of '#' and '.'. */
	public List<String> printed() {
		return printed;
	}

	@Override
	public void serve(InputStream fromPhone, OutputStream toPhone) throws IOException {
		DataInputStream in = new DataInputStream(fromPhone);
		try {
			while (true) {
				if (in.readUnsignedByte() != 0x02) {
					continue;
				}
				int len = in.readUnsignedShort();
				byte[] body = new byte[len];
				in.readFully(body);
				int bcc = in.readUnsignedByte(), etx = in.readUnsignedByte();
				int cmd = len > 0 ? body[0] & 0xff : 0;
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				int status = len == 0 || etx != 0x03 || bcc != xor(body, body.length) ? BAD_FRAME
						: answer(cmd, Arrays.copyOfRange(body, 1, len), data);
				reply(toPhone, cmd, status, data.toByteArray());
			}
		} catch (EOFException e) {
			// the phone closed the link
		}
	}

	private static void reply(OutputStream out, int cmd, int status, byte[] data) throws IOException {
		byte[] frame = new byte[data.length + 7];
		frame[0] = 0x02;
		frame[1] = (byte) ((data.length + 2) >> 8);
		frame[2] = (byte) (data.length + 2);
		frame[3] = (byte) cmd;
		frame[4] = (byte) status;
		System.arraycopy(data, 0, frame, 5, data.length);
		byte[] checked = Arrays.copyOfRange(frame, 3, 5 + data.length);
		frame[frame.length - 2] = (byte) xor(checked, checked.length);
		frame[frame.length - 1] = 0x03;
		out.write(frame);
		out.flush();
	}

	private static int xor(byte[] b, int len) {
		int x = 0;
		for (int i = 0; i < len; i++) {
			x ^= b[i] & 0xff;
		}
		return x;
	}

	/** Runs one command: its status, its answer data written to out. */
	private synchronized int answer(int cmd, byte[] data, ByteArrayOutputStream out) throws IOException {
		switch (cmd) {
		case 0x01: // card slot status
			out.write(1 | (powered[0] ? 2 : 0));
			return OK;
		case 0x02: // version
			if (data.length != 1 || data[0] < 0 || data[0] >= VERSIONS.length) {
				return BAD_PARAM;
			}
			out.write(VERSIONS[data[0]].getBytes(StandardCharsets.US_ASCII));
			return OK;
		case 0x03: // battery: lithium, 3.9 V
			out.write(new byte[] { 1, 3900 >> 8, (byte) 3900 });
			return OK;
		case 0x04: // ID module: a card in its field
			out.write(RawCard.onReader() != null ? 1 : 0);
			return OK;
		case 0x05: // buzzer
			return data.length == 1 ? OK : BAD_PARAM;
		case 0x06: // LED: red, green, blue
			return data.length == 2 && data[0] >= 0 && data[0] <= 2 ? OK : BAD_PARAM;
		case 0x07:
			out.write(new byte[] { (byte) (serial >> 24), (byte) (serial >> 16), (byte) (serial >> 8), (byte) serial });
			return OK;
		case 0x08: // parameters taken
			return OK;
		case 0x09: // main board working
			out.write(1);
			return OK;
		case 0x10: // activate: slot, voltage
			if (data.length != 2 || data[0] < 0 || data[0] > 1) {
				return NO_CARD;
			}
			powered[data[0]] = true;
			selected = data[0];
			out.write(ATR[data[0]]);
			return OK;
		case 0x11:
			out.write(data.length == 1 && data[0] >= 0 && data[0] <= 1 ? 1 : 0);
			return OK;
		case 0x12:
			out.write(selected + 1);
			return OK;
		case 0x13: // APDU: slot, command
			if (data.length < 5 || data[0] < 0 || data[0] > 1 || !powered[data[0]]) {
				return NO_CARD;
			}
			out.write(apdu(Arrays.copyOfRange(data, 1, data.length)));
			return OK;
		case 0x14: // SAM: slot, master key, application key
			if (data.length != 17 || data[0] != 1) {
				return data.length == 17 ? NO_CARD : BAD_PARAM;
			}
			if (!Arrays.equals(Arrays.copyOfRange(data, 1, 9), MASTER_KEY)) {
				return WRONG_KEY;
			}
			appKey = Arrays.copyOfRange(data, 9, 17);
			return OK;
		case 0x15: // DES: slot, master key, type, length, data
			if (data.length < 11 || data.length != 11 + (data[10] & 0xff) || (data[10] & 7) != 0 || data[9] < 0 || data[9] > 1) {
				return BAD_PARAM;
			}
			if (!Arrays.equals(Arrays.copyOfRange(data, 1, 9), MASTER_KEY)) {
				return WRONG_KEY;
			}
			if (appKey == null) {
				return NOT_AUTHENTICATED;
			}
			try {
				Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
				des.init(data[9] == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(appKey, "DES"));
				out.write(des.doFinal(data, 11, data.length - 11));
			} catch (Exception e) {
				throw new IOException(e);
			}
			return OK;
		case 0x16: // card number: slot, master key
			if (data.length != 9 || !Arrays.equals(Arrays.copyOfRange(data, 1, 9), MASTER_KEY)) {
				return WRONG_KEY;
			}
			byte[] number = "6222020200112233445".getBytes(StandardCharsets.US_ASCII);
			out.write(number.length);
			out.write(number);
			out.write("20301231".getBytes(StandardCharsets.US_ASCII));
			return OK;
		case 0x17: // verify PIN: slot, master key, PIN
		case 0x18: // change PIN: slot, master key, old PIN, new PIN
			if (data.length < 10 || !Arrays.equals(Arrays.copyOfRange(data, 1, 9), MASTER_KEY)) {
				return WRONG_KEY;
			}
			int end = 10 + (data[9] & 0xff);
			if (end > data.length || cmd == 0x18 && (end >= data.length || end + 1 + (data[end] & 0xff) != data.length)) {
				return BAD_PARAM;
			}
			int status = checkPin(Arrays.copyOfRange(data, 10, end));
			if (status == OK && cmd == 0x18) {
				pin = Arrays.copyOfRange(data, end + 1, data.length);
			}
			out.write(tries);
			return status;
		case 0x20: // text: font, text
			if (data.length < 1) {
				return BAD_PARAM;
			}
			printed.add(new String(data, 1, data.length - 1, StandardCharsets.UTF_8));
			return OK;
		case 0x21: // bitmap: width, height, location, top, bottom, rows
			return data.length < 7 ? BAD_PARAM : bitmap(data);
		case 0x22: // printer ready
			out.write(0);
			return OK;
		case 0x23: // paper in
			out.write(1);
			return OK;
		case 0x24:
			if (data.length != 1 || data[0] < 0 || data[0] > 4) {
				return BAD_PARAM;
			}
			return OK;
		case 0x25: // the head warms up a degree a line
			out.write(Math.min(25 + printed.size(), 80));
			return OK;
		case 0x30: // find an ID card: its chip serial
			RawCard card = RawCard.onReader();
			if (card == null) {
				return NO_CARD;
			}
			out.write(chip(card));
			return OK;
		case 0x31: // read it: timeout, chip serial
			card = RawCard.onReader();
			if (card == null || data.length != 10 || !Arrays.equals(Arrays.copyOfRange(data, 2, 10), chip(card))) {
				return NO_CARD;
			}
			out.write(card.bytes());
			return OK;
		case 0x40: // read a SIM file
		case 0x41: // write a SIM file
			SimFile sim = SimFile.inReader();
			String key = data.length < 2 ? null : simKey((data[0] & 0xff) << 8 | data[1] & 0xff);
			if (sim == null) {
				return NO_CARD;
			}
			if (key == null) {
				return NO_FILE;
			}
			if (cmd == 0x40) {
				out.write(sim.get(key).getBytes(StandardCharsets.US_ASCII));
			} else {
				sim.put(key, new String(data, 2, data.length - 2, StandardCharsets.US_ASCII));
			}
			return OK;
		default:
			return UNKNOWN;
		}
	}

	private int checkPin(byte[] given) {
		if (tries == 0) {
			return BLOCKED;
		}
		if (!Arrays.equals(given, pin)) {
			tries--;
			return tries == 0 ? BLOCKED : WRONG_PIN;
		}
		tries = 3;
		return OK;
	}

	/** The card's answer to an APDU: GET CHALLENGE, SELECT, VERIFY (the card PIN); else 6D00. */
	private byte[] apdu(byte[] command) {
		int ins = command[1] & 0xff;
		if (ins == 0x84) {
			byte[] response = new byte[(command[4] & 0xff) + 2];
			new SecureRandom().nextBytes(response);
			response[response.length - 2] = (byte) 0x90;
			response[response.length - 1] = 0x00;
			return response;
		}
		if (ins == 0xA4) {
			return new byte[] { (byte) 0x90, 0x00 };
		}
		if (ins == 0x20 && command.length >= 5 + (command[4] & 0xff)) {
			int status = checkPin(Arrays.copyOfRange(command, 5, 5 + (command[4] & 0xff)));
			return status == OK ? new byte[] { (byte) 0x90, 0x00 }
					: status == BLOCKED ? new byte[] { 0x69, (byte) 0x83 } : new byte[] { 0x63, (byte) (0xC0 | tries) };
		}
		return new byte[] { 0x6D, 0x00 };
	}

	private int bitmap(byte[] data) {
		int width = (data[0] & 0xff) << 8 | data[1] & 0xff, height = (data[2] & 0xff) << 8 | data[3] & 0xff;
		int row = (width + 7) / 8;
		if (width == 0 || data.length != 7 + row * height) {
			return BAD_PARAM;
		}
		for (int y = 0; y < height; y++) {
			StringBuilder line = new StringBuilder();
			for (int x = 0; x < width; x++) {
				line.append((data[7 + y * row + x / 8] >> (7 - x % 8) & 1) != 0 ? '#' : '.');
			}
			printed.add(line.toString());
		}
		return OK;
	}

	/** The chip serial: the last 16 digits of the card's id number in BCD. */
	private static byte[] chip(RawCard card) {
		String digits = ("0000000000000000" + card.field(RawCard.NUMBER).replaceAll("[^0-9]", "")).replaceAll(".*(.{16})$", "$1");
		byte[] bcd = new byte[8];
		for (int i = 0; i < 8; i++) {
			bcd[i] = (byte) ((digits.charAt(2 * i) - '0') << 4 | digits.charAt(2 * i + 1) - '0');
		}
		return bcd;
	}

	private static String simKey(int fid) {
		switch (fid) {
		case 0x2FE2:
			return "iccid";
		case 0x6F07:
			return "imsi";
		case 0x4F07:
			return "imsi2";
		case 0x6F42:
			return "smsc";
		default:
			return null;
		}
	}
}
