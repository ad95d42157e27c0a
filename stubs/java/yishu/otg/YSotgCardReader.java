package yishu.otg;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import yishu.bluetooth.YSBluetoothCardReader;

/**
 * Replacement (stubs/) for the reader SDK's USB (OTG) card reader, which can't be had. It finds
 * the reader among the attached USB devices by its ids, claims its interface and reads the card
 * over the bulk endpoints with the frames of yishu.bluetooth.YSBluetoothCardReader, posting to the
 * caller's handler the same way. It connects to no server.
 */
public class YSotgCardReader {

	public static class OTGCardReader {
		/** The reader's USB ids (this replacement's own). */
		public static final int VENDOR_ID = 0xfff1, PRODUCT_ID = 0x0001;
		private final Handler handler;
		private final Activity activity;
		private UsbDeviceConnection connection;
		private UsbInterface usbInterface;
		private UsbEndpoint in, out;
		private UsbRequest request;

		public OTGCardReader(Handler handler, Activity activity) {
			this.handler = handler;
			this.activity = activity;
		}

		public void setTheServer(String server, int port) {
			// no server: this replacement decodes the card itself
		}

		/**
		 * Opens the attached reader; false when none is attached or it can't be opened. Without
		 * the user's permission it asks for it and gives false: the user tries again.
		 */
		public Boolean registerOTGCard() {
			UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
			for (UsbDevice device : manager.getDeviceList().values()) {
				if (device.getVendorId() != VENDOR_ID || device.getProductId() != PRODUCT_ID) {
					continue;
				}
				if (!manager.hasPermission(device)) {
					manager.requestPermission(device, PendingIntent.getBroadcast(activity, 0,
							new Intent("yishu.otg.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE));
					return false;
				}
				usbInterface = device.getInterface(0);
				for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
					UsbEndpoint endpoint = usbInterface.getEndpoint(i);
					if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
						if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
							in = endpoint;
						} else {
							out = endpoint;
						}
					}
				}
				connection = manager.openDevice(device);
				if (in == null || out == null || connection == null || !connection.claimInterface(usbInterface, true)) {
					return false;
				}
				request = new UsbRequest();
				return request.initialize(connection, in);
			}
			return false;
		}

		/** Reads the card, posts the result and releases the reader. */
		public void readCard() {
			YSBluetoothCardReader.readCard(handler, new InputStream() {
				@Override
				public int read() throws IOException {
					byte[] one = new byte[1];
					return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
				}

				@Override
				public int read(byte[] buffer, int offset, int length) throws IOException {
					ByteBuffer received = ByteBuffer.allocate(length);
					if (!request.queue(received) || connection.requestWait() != request) {
						throw new IOException("USB read failed");
					}
					received.flip();
					received.get(buffer, offset, received.remaining());
					return received.position();
				}
			}, new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					write(new byte[] { (byte) b }, 0, 1);
				}

				@Override
				public void write(byte[] buffer, int offset, int length) throws IOException {
					if (connection.bulkTransfer(out, buffer, offset, length, 3000) != length) {
						throw new IOException("USB write failed");
					}
				}
			});
			request.close();
			connection.releaseInterface(usbInterface);
			connection.close();
		}
	}
}
