package com.altenor.bluecard;

import java.util.Arrays;

import slam.syd.ajni.Psam_information_cls;

/**
 * The reader's command set over its Bluetooth link. Every command is one frame and gets one reply:
 * <pre>
 * command: 02 | length (2 bytes, big-endian) | cmd | data | BCC | 03   length = 1 + data
 * reply:   02 | length                       | cmd | status | data | BCC | 03   length = 2 + data
 * </pre>
 * BCC is the XOR of the bytes from cmd to the end of data. Status 0 is success; any other status
 * fails the command (a wrong PIN answers with the tries left as data). Keys are 8 bytes.
 * Every command returns -1 on failure.
 */
public class ReaderCommands {
	private static final int STX = 0x02, ETX = 0x03;
	private static final long TIMEOUT = 3000;

	static final int GET_STATUS = 0x01, GET_VERSION = 0x02, GET_BATTERY = 0x03, GET_MODULE_STATUS = 0x04,
			SET_BUZZER = 0x05, SET_LED = 0x06, GET_SERIAL = 0x07, SET_PARAMS = 0x08, GET_DEVICE_STATUS = 0x09,
			ACTIVATE_CARD = 0x10, CHECK_CARD = 0x11, GET_CARD_STATE = 0x12, APDU = 0x13, SAM_AUTH = 0x14,
			DES = 0x15, READ_CARD_NUMBER = 0x16, VERIFY_PIN = 0x17, CHANGE_PIN = 0x18,
			PRINT_TEXT = 0x20, PRINT_BITMAP = 0x21, PRINTER_STATUS = 0x22, PAPER_STATE = 0x23,
			PRINT_DENSITY = 0x24, PRINT_TEMP = 0x25, FIND_ID_CARD = 0x30, READ_ID_CARD = 0x31,
			SIM_READ = 0x40, SIM_WRITE = 0x41;

	private final BluetoothClient2 client;
	// status and data of the last reply; status -1 when no valid reply came
	private int status = -1;
	private byte[] reply = new byte[0];

	public ReaderCommands(BluetoothClient2 client)
	{
		this.client = client;
	}

	/** Sends one command and reads its reply; true when the reply came with status 0. */
	boolean call(int cmd, long timeoutMs, byte... data)
	{
		status = -1;
		reply = new byte[0];
		byte[] frame = new byte[data.length + 6];
		frame[0] = STX;
		frame[1] = (byte) ((data.length + 1) >> 8);
		frame[2] = (byte) (data.length + 1);
		frame[3] = (byte) cmd;
		System.arraycopy(data, 0, frame, 4, data.length);
		frame[frame.length - 2] = bcc(frame, 3, data.length + 1);
		frame[frame.length - 1] = ETX;
		if (!client.send(frame))
			return false;
		long end = System.currentTimeMillis() + timeoutMs;
		int b;
		do {
			b = next(end);
		} while (b >= 0 && b != STX);
		int len = (next(end) << 8) | next(end);
		if (b < 0 || len < 2)
			return false;
		byte[] body = new byte[len];
		for (int i = 0; i < len; i++)
		{
			if ((b = next(end)) < 0)
				return false;
			body[i] = (byte) b;
		}
		int check = next(end);
		if (next(end) != ETX || check != (bcc(body, 0, len) & 0xff) || (body[0] & 0xff) != cmd)
		{
			client.printhextostring(body, len, "bad reply", 'e');
			return false;
		}
		status = body[1] & 0xff;
		reply = Arrays.copyOfRange(body, 2, len);
		return status == 0;
	}

	boolean call(int cmd, byte... data)
	{
		return call(cmd, TIMEOUT, data);
	}

	private int next(long end)
	{
		return client.receive(Math.max(1, end - System.currentTimeMillis()));
	}

	private static byte bcc(byte[] b, int from, int len)
	{
		byte x = 0;
		for (int i = from; i < from + len; i++)
			x ^= b[i];
		return x;
	}

	/** The parts one after another; a byte[] is taken whole, a Number as one byte. */
	static byte[] join(Object... parts)
	{
		byte[] all = new byte[0];
		for (Object p : parts)
		{
			byte[] b = p instanceof byte[] ? (byte[]) p : new byte[] { ((Number) p).byteValue() };
			all = Arrays.copyOf(all, all.length + b.length);
			System.arraycopy(b, 0, all, all.length - b.length, b.length);
		}
		return all;
	}

	/** The first len bytes (len taken unsigned), as a length byte and the bytes. */
	private static byte[] field(byte[] b, int len)
	{
		return join((byte) len, Arrays.copyOf(b, len & 0xff));
	}

	private static byte[] key(byte[] k)
	{
		return Arrays.copyOf(k, 8);
	}

	/** Byte i of the last reply (0-255), or -1. */
	private int at(int i)
	{
		return i < reply.length ? reply[i] & 0xff : -1;
	}

	/** Copies the last reply data from offset into out as far as it fits; returns the length copied. */
	private int put(int offset, byte[] out)
	{
		int n = Math.min(Math.max(0, reply.length - offset), out.length);
		System.arraycopy(reply, Math.min(offset, reply.length), out, 0, n);
		return n;
	}

	/** A one-byte answer, or -1. */
	private int value(int cmd, byte... data)
	{
		return call(cmd, data) ? at(0) : -1;
	}

	private int done(int cmd, byte... data)
	{
		return call(cmd, data) ? 1 : -1;
	}

	/** Card slot status: bit 0 card present, bit 1 card powered. */
	public int getStatus()
	{
		return value(GET_STATUS);
	}

	/** Version text of the given part, NUL-terminated. */
	public int getVersion(byte type, byte[] version)
	{
		if (!call(GET_VERSION, type))
			return -1;
		Arrays.fill(version, (byte) 0);
		System.arraycopy(reply, 0, version, 0, Math.min(reply.length, version.length - 1));
		return 1;
	}

	public int getBatteryVoltage(byte[] type, short[] millivolts)
	{
		if (!call(GET_BATTERY) || reply.length < 3)
			return -1;
		type[0] = reply[0];
		millivolts[0] = (short) (at(1) << 8 | at(2));
		return 1;
	}

	/** ID card module: 1 a card is in its field, 0 none. */
	public int getModuleStatus()
	{
		return value(GET_MODULE_STATUS);
	}

	public int setBuzzer(byte time)
	{
		return done(SET_BUZZER, time);
	}

	public int setLed(byte type, byte time)
	{
		return done(SET_LED, type, time);
	}

	public int getDeviceSerial()
	{
		return call(GET_SERIAL) && reply.length == 4 ? at(0) << 24 | at(1) << 16 | at(2) << 8 | at(3) : -1;
	}

	public int setParams(byte[] params)
	{
		return done(SET_PARAMS, params);
	}

	public int getDeviceStatus()
	{
		return value(GET_DEVICE_STATUS);
	}

	public int activateCard(byte slot, byte voltage, byte[] atr, int[] atrLen)
	{
		if (!call(ACTIVATE_CARD, slot, voltage))
			return -1;
		atrLen[0] = put(0, atr);
		return 1;
	}

	/** 1 a card is in the slot, 0 none. */
	public int checkCard(byte slot)
	{
		return value(CHECK_CARD, slot);
	}

	/** Type of the card in the slot last activated: 0 none, 1 CPU card, 2 SAM. */
	public int getCardState()
	{
		return value(GET_CARD_STATE);
	}

	/**
	 * Sends an APDU to the card in the slot; the answer (with SW1 SW2) goes to ack and its length
	 * to ackLen. lenOut: the result is 1 and the caller takes the length from ackLen; else the
	 * result is the length.
	 */
	public int transmitApdu(byte[] apdu, char len, byte slot, byte[] ack, char[] ackLen, boolean lenOut)
	{
		if (!call(APDU, join(slot, Arrays.copyOf(apdu, len))))
			return -1;
		ackLen[0] = (char) put(0, ack);
		return lenOut ? 1 : ackLen[0];
	}

	public int authenticateSam(Psam_information_cls info, byte slot, byte[] masterKey, byte[] appKey)
	{
		return call(SAM_AUTH, join(slot, key(masterKey), key(appKey))) ? 1 : -1;
	}

	/** DES with the application key of the last SAM authentication; type 0 encrypts, 1 decrypts. */
	public int desEncrypt(byte[] data, byte len, byte slot, byte[] masterKey, byte type, byte[] out)
	{
		if (!call(DES, join(slot, key(masterKey), type, field(data, len))))
			return -1;
		put(0, out);
		return 1;
	}

	/** Card number (NUL-terminated) and valid date (YYYYMMDD). */
	public int readCardNumber(byte slot, byte[] masterKey, byte[] cardNo, byte[] validDate)
	{
		if (!call(READ_CARD_NUMBER, join(slot, key(masterKey))) || at(0) < 0 || reply.length < 1 + at(0) + 8)
			return -1;
		Arrays.fill(cardNo, (byte) 0);
		System.arraycopy(reply, 1, cardNo, 0, Math.min(at(0), cardNo.length - 1));
		put(1 + at(0), validDate);
		return 1;
	}

	/** A wrong PIN fails with the tries left in leftTime[0]. */
	public int verifyPin(byte[] pin, byte pinLen, byte[] leftTime, byte slot, byte[] masterKey)
	{
		boolean ok = call(VERIFY_PIN, join(slot, key(masterKey), field(pin, pinLen)));
		if (reply.length > 0)
			leftTime[0] = reply[0];
		return ok ? 1 : -1;
	}

	public int changePin(byte[] oldPin, byte oldLen, byte[] newPin, byte newLen, byte[] leftTime, byte slot,
			byte[] masterKey)
	{
		boolean ok = call(CHANGE_PIN, join(slot, key(masterKey), field(oldPin, oldLen), field(newPin, newLen)));
		if (reply.length > 0)
			leftTime[0] = reply[0];
		return ok ? 1 : -1;
	}

	/** Prints the text up to its NUL in the given font. */
	public int printText(byte font, byte[] text)
	{
		int n = 0;
		while (n < text.length && text[n] != 0)
			n++;
		return done(PRINT_TEXT, join(font, Arrays.copyOf(text, n)));
	}

	/** Prints a 1-bit bitmap, rows of (width + 7) / 8 bytes, most significant bit leftmost. */
	public int printBitmap(short width, short height, byte[] bmp, byte location, byte topSpace, byte bottomSpace)
	{
		byte[] bits = Arrays.copyOf(bmp, (width + 7) / 8 * height);
		return done(PRINT_BITMAP, join(width >> 8, width, height >> 8, height, location, topSpace, bottomSpace, bits));
	}

	/** 0 ready, 1 busy, 2 overheated. */
	public int getPrinterStatus()
	{
		return value(PRINTER_STATUS);
	}

	/** 1 paper in, 0 out of paper. */
	public int getPaperState()
	{
		return value(PAPER_STATE);
	}

	public int setPrintDensity(byte density)
	{
		return done(PRINT_DENSITY, density);
	}

	/** Print head temperature in degrees Celsius. */
	public int readPrintTemp(int[] temp)
	{
		if (!call(PRINT_TEMP) || reply.length < 1)
			return -1;
		temp[0] = reply[0];
		return 1;
	}

	/** Looks for an ID card; its chip serial (8 bytes) goes to found. */
	public int readIdCardBytes(byte[] found)
	{
		if (!call(FIND_ID_CARD))
			return -1;
		put(0, found);
		return 1;
	}

	/** Reads the raw data of the card found (its chip serial in found), waiting up to timeout ms. */
	public int readIdCardInfo(short timeout, byte[] found, byte[] data, short[] dataLen)
	{
		int ms = timeout > 0 ? timeout : 5000;
		if (!call(READ_ID_CARD, TIMEOUT + ms, join(ms >> 8, ms, Arrays.copyOf(found, 8))))
			return -1;
		dataLen[0] = (short) put(0, data);
		return 1;
	}

	/** Reads a SIM file (2-byte file id); returns its length or -1. */
	int readSimFile(int fid, byte[] out)
	{
		return call(SIM_READ, join(fid >> 8, fid)) ? put(0, out) : -1;
	}

	int writeSimFile(int fid, byte[] data)
	{
		return done(SIM_WRITE, join(fid >> 8, fid, data));
	}
}
