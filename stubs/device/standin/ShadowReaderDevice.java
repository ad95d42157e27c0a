package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Device stand-in (stubs/): Bluetooth card readers in reach of the phone, on Robolectric's
 * Bluetooth shadows. A reader put in reach is a bonded device at its address; each RFCOMM
 * socket the app opens to it gets a fresh link served by the reader on its own thread. A socket
 * to an address with no reader fails to connect. Registered in robolectric.properties.
 */
@Implements(BluetoothDevice.class)
public class ShadowReaderDevice extends ShadowBluetoothDevice {
	/** A reader's side of one link: reads what the phone sends, writes its answers. */
	public interface Reader {
		void serve(InputStream fromPhone, OutputStream toPhone) throws IOException;
	}

	private static final Map<String, Reader> READERS = new ConcurrentHashMap<>();

	@RealObject
	private BluetoothDevice device;

	/** Switches Bluetooth on and puts the reader in reach as a bonded device at the address. */
	public static void putInReach(String address, Reader reader) {
		READERS.put(address, reader);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
		bonded.add(adapter.getRemoteDevice(address));
		shadowOf(adapter).setBondedDevices(bonded);
	}

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket link = shadowOf(socket);
		Reader reader = READERS.get(device.getAddress());
		if (reader == null) {
			// the shadow throws this exception from connect() on a closed socket
			link.setConnectException(new IOException("no reader in reach at " + device.getAddress()));
			socket.close();
			return socket;
		}
		Thread thread = new Thread(() -> {
			try {
				reader.serve(new LinkInput(socket, link), new LinkOutput(socket, link));
			} catch (IOException e) {
				// the phone closed the link
			}
		}, "reader " + device.getAddress());
		thread.setDaemon(true);
		thread.start();
		return socket;
	}

	/**
	 * What the phone wrote. Java's pipes fail while the thread that last wrote has ended, so a
	 * read waits for the next write instead; it ends (-1) once the phone closes the socket.
	 */
	private static class LinkInput extends InputStream {
		private final BluetoothSocket socket;
		private final ShadowBluetoothSocket link;
		private boolean opened;

		LinkInput(BluetoothSocket socket, ShadowBluetoothSocket link) {
			this.socket = socket;
			this.link = link;
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			while (true) {
				opened |= socket.isConnected();
				if (opened && !socket.isConnected()) {
					return -1;
				}
				try {
					return link.getOutputStreamSink().read(buffer, offset, length);
				} catch (IOException e) {
					// the phone's writing thread has ended: wait for its next write
				}
				pause();
			}
		}
	}

	/** The reader's answers; a write waits while the phone has no thread reading. */
	private static class LinkOutput extends OutputStream {
		private final BluetoothSocket socket;
		private final ShadowBluetoothSocket link;

		LinkOutput(BluetoothSocket socket, ShadowBluetoothSocket link) {
			this.socket = socket;
			this.link = link;
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] buffer, int offset, int length) throws IOException {
			while (true) {
				try {
					link.getInputStreamFeeder().write(buffer, offset, length);
					link.getInputStreamFeeder().flush();
					return;
				} catch (IOException e) {
					if (!socket.isConnected()) {
						throw e;
					}
					pause();
				}
			}
		}
	}

	private static void pause() throws IOException {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
}
