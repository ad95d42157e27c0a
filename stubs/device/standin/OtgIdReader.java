package standin;

import android.hardware.usb.UsbDevice;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import cn.com.ralvivan.sdkdefault.net.socket.ByteUtils;

/**
 * Device stand-in (stubs/): the USB (OTG) ID-card reader of OCardRead (vendor 2414, product 1539),
 * attached to the phone with attach(). Frames from the phone: A5 03 resets the card; A5 04, a
 * 2-byte length and an APDU for the card. Each answer is its own 2-byte length, then the card's
 * reply. The card (RawCard.onReader(), READER_CARD, read at each SELECT) has two files, 01 01 the
 * 256 bytes of text and 01 02 the 1024-byte photo: SELECT (00 A4 00 00 02 id) answers 90 00,
 * READ BINARY (00 B0 offset length) the data then 90 00; no card or file gives 6A 82, a read past
 * the end 6B 00.
 */
public class OtgIdReader implements ShadowReaderDevice.Reader {
	public static final int VENDOR_ID = 2414, PRODUCT_ID = 1539;
	private static final byte[] OK = { (byte) 0x90, 0 }, NOT_FOUND = { 0x6A, (byte) 0x82 }, PAST_END = { 0x6B, 0 };

	/** Attaches the reader (bulk endpoints in and out) to the phone, with the user's permission. */
	public static UsbDevice attach() {
		return ShadowUsbReaderLink.attach("/dev/bus/usb/001/003", VENDOR_ID, PRODUCT_ID, new OtgIdReader());
	}

	@Override
	public void serve(InputStream fromPhone, OutputStream toPhone) throws IOException {
		DataInputStream in = new DataInputStream(fromPhone);
		byte[] file = null;
		while (true) {
			if (in.readUnsignedByte() != 0xA5) {
				continue;
			}
			int command = in.readUnsignedByte();
			byte[] reply = OK;
			if (command == 0x03) {
				file = null;
			} else if (command == 0x04) {
				byte[] apdu = new byte[in.readUnsignedShort()];
				in.readFully(apdu);
				if (apdu.length == 7 && apdu[1] == (byte) 0xA4) {
					RawCard card = RawCard.onReader();
					file = card == null || apdu[5] != 1 ? null : apdu[6] == 1 ? card.text() : apdu[6] == 2 ? card.photo() : null;
					reply = file == null ? NOT_FOUND : OK;
				} else if (apdu.length == 5 && apdu[1] == (byte) 0xB0 && file != null) {
					int offset = (apdu[2] & 0xff) << 8 | apdu[3] & 0xff, end = offset + (apdu[4] & 0xff);
					reply = end > file.length ? PAST_END : ByteUtils.concat(Arrays.copyOfRange(file, offset, end), OK);
				} else {
					reply = NOT_FOUND;
				}
			} else {
				continue;
			}
			toPhone.write(ByteUtils.concat(ByteUtils.intToShortBytes(reply.length + 2), reply));
			toPhone.flush();
		}
	}
}
