package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Device stand-in (stubs/): the Bluetooth ID-card reader of XtNfcReader, served on each RFCOMM
 * link (put it in reach with ShadowReaderDevice.putInReach). Commands are two bytes: A5 01 reads
 * the card in READER_CARD (read anew each time) and answers with the 2-byte big-endian length of
 * the whole answer, then the card's raw data; with no card it answers FF FF FF. A5 02 (a read
 * failed) has no answer.
 */
public class BluetoothIdReader implements ShadowReaderDevice.Reader {
	@Override
	public void serve(InputStream fromPhone, OutputStream toPhone) throws IOException {
		for (int first; (first = fromPhone.read()) >= 0;) {
			int command = fromPhone.read();
			if (first != 0xA5 || command != 0x01) {
				continue;
			}
			RawCard card = RawCard.onReader();
			if (card == null) {
				toPhone.write(new byte[] { -1, -1, -1 });
			} else {
				int length = card.bytes().length + 2;
				toPhone.write(new byte[] { (byte) (length >> 8), (byte) length });
				toPhone.write(card.bytes());
			}
			toPhone.flush();
		}
	}
}
