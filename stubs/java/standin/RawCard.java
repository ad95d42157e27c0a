package standin;

import cn.com.ralvivan.model.IdentityCardZ;
import cn.jalrenix.plugin.SydM71Reader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Stand-in helper (stubs/): the raw data of an ID card as a card reader gives it, and the card on
 * the stand-in readers. The raw data is 256 bytes of UTF-16LE text in fixed fields (name 30,
 * sex 2, nation 4, birth 16, address 70, id number 36, authority 30, valid from 16, valid to 16,
 * rest 36), then the 1024-byte photo. The card on the reader is the file named by READER_CARD
 * (a system property, else the environment variable); no such file means no card.
 */
public class RawCard {
	public static final int TEXT_LENGTH = 256;
	public static final int PHOTO_LENGTH = 1024;
	private static final int[] WIDTHS = { 30, 2, 4, 16, 70, 36, 30, 16, 16, 36 };
	public static final int NAME = 0, SEX = 1, NATION = 2, BIRTH = 3, ADDRESS = 4, NUMBER = 5,
			AUTHORITY = 6, VALID_FROM = 7, VALID_TO = 8;

	private final byte[] data;

	public RawCard(byte[] data) {
		this.data = data;
	}

	/** The card on the reader, or null when there is none. */
	public static RawCard onReader() {
		String path = System.getProperty("READER_CARD", System.getenv("READER_CARD"));
		try {
			return path == null ? null : new RawCard(Files.readAllBytes(Paths.get(path)));
		} catch (IOException e) {
			return null;
		}
	}

	/** The whole raw data: text then photo. */
	public byte[] bytes() {
		return data;
	}

	public byte[] text() {
		return Arrays.copyOf(data, TEXT_LENGTH);
	}

	public byte[] photo() {
		return Arrays.copyOfRange(data, TEXT_LENGTH, TEXT_LENGTH + PHOTO_LENGTH);
	}

	/** One text field (NAME ... VALID_TO), without its padding. */
	public String field(int index) {
		int start = 0;
		for (int i = 0; i < index; i++) {
			start += WIDTHS[i];
		}
		return new String(data, start, WIDTHS[index], StandardCharsets.UTF_16LE).trim();
	}

	/** The card's text as the SDK replacements give it: nation by name, period YYYYMMDD-YYYYMMDD. */
	public IdentityCardZ toIdentityCardZ() {
		IdentityCardZ card = new IdentityCardZ();
		card.name = field(NAME);
		card.sex = "1".equals(field(SEX)) ? "男" : "女";
		card.ethnicity = SydM71Reader.GetNationString(Integer.parseInt(field(NATION)));
		card.birth = field(BIRTH);
		card.address = field(ADDRESS);
		card.cardNo = field(NUMBER);
		card.authority = field(AUTHORITY);
		card.period = field(VALID_FROM) + "-" + field(VALID_TO);
		return card;
	}
}
