package com.altenor.bluecard;

/**
 * SIM file reads through the reader. The plain forms give the length in a byte array; the "Byte"
 * forms (readSimFile for the ICCID) take the buffer size and return the length.
 */
public class SimFileCommands {
	private final ReaderCommands commands;

	public SimFileCommands(ReaderCommands commands)
	{
		this.commands = commands;
	}

	private int read(int fid, byte[] out, int size)
	{
		byte[] buf = new byte[256];
		int n = commands.readSimFile(fid, buf);
		if (n <= 0)
			return -1;
		n = Math.min(n, Math.min(size & 0xff, out.length));
		System.arraycopy(buf, 0, out, 0, n);
		return n;
	}

	private int read(int fid, byte[] out, byte[] len)
	{
		int n = read(fid, out, out.length);
		if (n < 0)
			return -1;
		len[0] = (byte) n;
		return 1;
	}

	public int readIccid(byte[] iccid, byte[] iccidLen)
	{
		return read(SimInfoCommands.ICCID, iccid, iccidLen);
	}

	public int readSimFile(byte[] iccid, byte size)
	{
		return read(SimInfoCommands.ICCID, iccid, size);
	}

	public int readImsi(byte[] imsi, byte[] imsiLen)
	{
		return read(SimInfoCommands.IMSI, imsi, imsiLen);
	}

	public int readImsiByte(byte[] imsi, byte size)
	{
		return read(SimInfoCommands.IMSI, imsi, size);
	}

	public int readSmsc(byte[] smsc, byte[] smscLen)
	{
		return read(SimInfoCommands.SMSC, smsc, smscLen);
	}

	public int readSmscByte(byte[] smsc, byte size)
	{
		return read(SimInfoCommands.SMSC, smsc, size);
	}

	/** The SIM's serial number as the card stores it: the ICCID digits in BCD, low digit first. */
	public int readSeqNo(byte[] seqno, byte[] seqnoLen)
	{
		byte[] digits = new byte[32];
		int n = read(SimInfoCommands.ICCID, digits, digits.length);
		if (n < 0)
			return -1;
		int len = (n + 1) / 2;
		for (int i = 0; i < len; i++)
		{
			int lo = digits[2 * i] - '0';
			int hi = 2 * i + 1 < n ? digits[2 * i + 1] - '0' : 0xF;
			seqno[i] = (byte) (hi << 4 | lo & 0xF);
		}
		seqnoLen[0] = (byte) len;
		return 1;
	}

	/** Reads the file whose id is the last two bytes of the path in cardData. */
	public int readSimCardResult(byte[] cardData, short cardDataLen, byte[] result, short[] resultLen)
	{
		if (cardDataLen < 2)
			return -1;
		int fid = (cardData[cardDataLen - 2] & 0xff) << 8 | cardData[cardDataLen - 1] & 0xff;
		int n = read(fid, result, result.length);
		if (n < 0)
			return -1;
		resultLen[0] = (short) n;
		return 1;
	}
}
