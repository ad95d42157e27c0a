package standin;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Parcelable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Device stand-in (stubs/): USB card readers attached to the phone, on Robolectric's USB shadows.
 * An attached reader is a device in the UsbManager's list, with the user's permission. Each
 * connection that claims an interface of it gets a link served by the reader on its own thread:
 * the reader reads what the phone sends with bulkTransfer, and its answers reach the phone
 * through the UsbRequest the phone has initialized on the connection. Registered in
 * robolectric.properties.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbReaderLink extends ShadowUsbDeviceConnection {
	private static final Map<String, ShadowReaderDevice.Reader> READERS = new ConcurrentHashMap<>();

	@RealObject
	private UsbDeviceConnection connection;

	/**
	 * Attaches a reader with these ids (one interface, bulk endpoints in and out) to the phone's
	 * USB port, with the user's permission; the reader serves it.
	 */
	public static UsbDevice attach(String name, int vendorId, int productId, ShadowReaderDevice.Reader reader) {
		UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] {
				new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
		configuration.setInterfaces(new Parcelable[] { usbInterface });
		UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
				new UsbConfiguration[] { configuration }, null, false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		READERS.put(device.getDeviceName(), reader);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
		return device;
	}

	@Implementation
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		boolean claimed = super.claimInterface(usbInterface, force);
		UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
		ShadowReaderDevice.Reader reader = READERS.get(device.getDeviceName());
		if (claimed && reader != null) {
			OutputStream toPhone = new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					write(new byte[] { (byte) b }, 0, 1);
				}

				@Override
				public void write(byte[] buffer, int offset, int length) throws IOException {
					try {
						writeIncomingData(Arrays.copyOfRange(buffer, offset, offset + length));
					} catch (IllegalStateException e) {
						throw new IOException("the phone reads nothing", e); // its UsbRequest is closed
					}
				}

				@Override
				public void flush() {
					Object listener = ReflectionHelpers.getField(ShadowUsbReaderLink.this, "dataListener");
					if (listener != null) {
						UsbRequest request = ReflectionHelpers.callInstanceMethod(listener, "getUsbRequest");
						wake(ReflectionHelpers.getField(Shadow.extract(request), "incomingDataPipedInputStream"));
					}
				}
			};
			Thread thread = new Thread(() -> {
				try {
					reader.serve(getOutgoingDataStream(), toPhone);
				} catch (IOException e) {
					// the phone released the interface
				}
			}, "reader " + device.getDeviceName());
			thread.setDaemon(true);
			thread.start();
		}
		return claimed;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		int sent = super.bulkTransfer(endpoint, buffer, offset, length, timeout);
		wake(ReflectionHelpers.getField(this, "outgoingDataPipedInputStream"));
		return sent;
	}

	/** Java's pipes wake a waiting reader only on flush, which the shadows never call; this does it. */
	private static void wake(Object pipe) {
		synchronized (pipe) {
			pipe.notifyAll();
		}
	}
}
