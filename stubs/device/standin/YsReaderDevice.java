package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import yishu.bluetooth.YSBluetoothCardReader;
import yishu.otg.YSotgCardReader.OTGCardReader;

/**
 * Device stand-in (stubs/): the YsReader plugin's card readers, Bluetooth
 * (ShadowReaderDevice.putInReach(mac, new YsReaderDevice())) and USB (attachOtg()). Each answers
 * the read frames of yishu.bluetooth.YSBluetoothCardReader with the card on the reader
 * (RawCard.onReader(), READER_CARD), or "no card".
 */
public class YsReaderDevice implements ShadowReaderDevice.Reader {

	/** Attaches the USB reader (bulk endpoints in and out) to the phone. */
	public static void attachOtg() {
		ShadowUsbReaderLink.attach("/dev/bus/usb/001/002", OTGCardReader.VENDOR_ID, OTGCardReader.PRODUCT_ID,
				new YsReaderDevice());
	}

	@Override
	public void serve(InputStream fromPhone, OutputStream toPhone) throws IOException {
		DataInputStream in = new DataInputStream(fromPhone);
		while (true) {
			if (in.readByte() != YSBluetoothCardReader.FRAME || in.readByte() != YSBluetoothCardReader.READ) {
				continue;
			}
			RawCard card = RawCard.onReader();
			byte[] body = card == null ? new byte[0] : card.bytes();
			toPhone.write(new byte[] { YSBluetoothCardReader.FRAME,
					card == null ? YSBluetoothCardReader.NO_CARD : YSBluetoothCardReader.OK,
					(byte) (body.length >> 8), (byte) body.length });
			toPhone.write(body);
			toPhone.flush();
		}
	}
}
