package com.altenor.bluecard;

import java.util.Arrays;

/**
 * SIM information through the reader: ICCID, the blank check with the SIM's two IMSIs, the IMSI
 * write and the SMS centre number. SIM files hold their values as ASCII text.
 */
public class SimInfoCommands {
	static final int ICCID = 0x2FE2, IMSI = 0x6F07, IMSI2 = 0x4F07, SMSC = 0x6F42;

	private final ReaderCommands commands;

	public SimInfoCommands(ReaderCommands commands)
	{
		this.commands = commands;
	}

	public int getIccid(byte[] iccid, byte[] iccidLen)
	{
		int n = commands.readSimFile(ICCID, iccid);
		if (n <= 0)
			return -1;
		iccidLen[0] = (byte) n;
		return 1;
	}

	/**
	 * Reads both IMSIs (the SIM type does not change which files are read); checkRes[0] is 0 for
	 * a blank SIM (no IMSI yet), else 1.
	 */
	public int readSimImsi(byte simType, byte[] checkRes, byte[] imsi1, byte[] imsi1Len, byte[] imsi2,
			byte[] imsi2Len)
	{
		int n1 = commands.readSimFile(IMSI, imsi1);
		int n2 = commands.readSimFile(IMSI2, imsi2);
		if (n1 < 0 || n2 < 0)
			return -1;
		imsi1Len[0] = (byte) n1;
		imsi2Len[0] = (byte) n2;
		checkRes[0] = (byte) (n1 + n2 == 0 ? 0 : 1);
		return 1;
	}

	/** Writes the first and second IMSI (each up to its NUL). */
	public int writeImsi(byte[] imsi1, byte[] imsi2)
	{
		if (commands.writeSimFile(IMSI, text(imsi1)) != 1)
			return -1;
		return commands.writeSimFile(IMSI2, text(imsi2));
	}

	/** The SMS centre number, NUL-terminated. */
	public int getSmsc(byte[] smsc, byte slot)
	{
		byte[] buf = new byte[64];
		int n = commands.readSimFile(SMSC, buf);
		if (n <= 0)
			return -1;
		Arrays.fill(smsc, (byte) 0);
		System.arraycopy(buf, 0, smsc, 0, Math.min(n, smsc.length - 1));
		return 1;
	}

	static byte[] text(byte[] b)
	{
		int n = 0;
		while (n < b.length && b[n] != 0)
			n++;
		return Arrays.copyOf(b, n);
	}
}
