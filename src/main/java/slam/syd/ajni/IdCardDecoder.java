package slam.syd.ajni;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Decodes an ID card's raw data as the reader gives it: 256 bytes of UTF-16LE text in fixed
 * fields (name 30, sex 2, nation 4, birth 16, address 70, id number 36, authority 30, valid from
 * 16, valid to 16, rest 36), then the 1024-byte photo. Text fields go into IDCardInfo as
 * NUL-terminated UTF-8, valid_period as YYYYMMDDYYYYMMDD.
 */
public class IdCardDecoder {
	private static final int TEXT_LEN = 256;
	private static final int PHOTO_LEN = 1024;
	private static final int[] WIDTHS = { 30, 2, 4, 16, 70, 36, 30, 16, 16 };

	// 1: text and photo, 0: text only
	private static int cardMode = 1;

	public static void setCardMode(int mode)
	{
		cardMode = mode;
	}

	/** Returns 1, or -1 when data is shorter than the card's text. */
	public int decode(byte[] data, IDCardInfo info, int[] photoLen, byte[] photo)
	{
		if (data.length < TEXT_LEN)
			return -1;
		String[] fields = new String[WIDTHS.length];
		for (int i = 0, at = 0; i < WIDTHS.length; at += WIDTHS[i++])
			fields[i] = new String(data, at, WIDTHS[i], StandardCharsets.UTF_16LE).replace('\0', ' ').trim();
		put(info.name, fields[0]);
		info.sex = number(fields[1]);
		info.nation = number(fields[2]);
		put(info.birthdate, fields[3]);
		put(info.address, fields[4]);
		put(info.id_number, fields[5]);
		put(info.organize, fields[6]);
		put(info.valid_period, fields[7] + fields[8]);
		photoLen[0] = 0;
		if (cardMode == 1 && data.length >= TEXT_LEN + PHOTO_LEN)
		{
			System.arraycopy(data, TEXT_LEN, photo, 0, PHOTO_LEN);
			photoLen[0] = PHOTO_LEN;
		}
		return 1;
	}

	// the text, cut to leave room for its NUL
	private static void put(byte[] field, String text)
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		Arrays.fill(field, (byte) 0);
		System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, field.length - 1));
	}

	private static int number(String text)
	{
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
