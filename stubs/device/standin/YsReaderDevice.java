package standin;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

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
		UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] {
				new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
		configuration.setInterfaces(new Parcelable[] { usbInterface });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", OTGCardReader.VENDOR_ID,
				OTGCardReader.PRODUCT_ID, 0, 0, 0, null, null, "1.0", new UsbConfiguration[] { configuration },
				null, false, false, false, false, false).build(new IUsbSerialReader.Default());
		ShadowUsbReaderLink.attach(device, new YsReaderDevice());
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
