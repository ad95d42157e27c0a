/*
 * Runs the SDK's `OCardRead` against an `OtgIdReader` USB device. The device is attached, attached
 * with its permission revoked, or left out, as the mode argument says. A `DecodeServer` on port
 * 10002 runs while the reader registers and, if registration succeeds, reads the card. Every
 * message the reader posts goes to a main-looper handler, which prints it. The test thread drives
 * the looper until the handler sees one of two finishing codes or a time limit runs out.
 */
package cn.jalrenix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.mediator.OCardRead;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DecodeServer;
import standin.OtgIdReader;

/**
 * Example of the SDK's OTG reader (OCardRead): attaches the USB reader stand-in (none: no reader;
 * denied: attached without the user's permission), starts the decode-server stand-in, registers
 * the reader, reads the card (READER_CARD) and prints what reaches the handler. Runs under
 * Robolectric like Start: OtgCardExample [attached|none|denied]
 */
@RunWith(RobolectricTestRunner.class)
public class OtgCardExample {
	/**
	 * The mode defaults to "attached" when no argument is given.
	 */
	public static void main(String[] args) {
		System.setProperty("example.reader", args.length > 0 ? args[0] : "attached");
		org.junit.runner.Result run = new JUnitCore().run(OtgCardExample.class);
		for (Failure failure : run.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(run.wasSuccessful() ? 0 : 1);
	}

	private volatile boolean done;

	@Test
	public void run() throws Exception {
		String mode = System.getProperty("example.reader", "attached");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.INTERNET");
		// "denied" attaches the device and then revokes the app's permission for it, while "none"
		// attaches nothing.
		if (!mode.equals("none")) {
			UsbDevice device = OtgIdReader.attach();
			if (mode.equals("denied")) {
				shadowOf(app.getSystemService(UsbManager.class)).revokePermission(device, app.getPackageName());
			}
		}
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A byte array is shown by its length and an `IdentityCard` by its fields joined
				// with "|". Anything else is shown through `String.valueOf`, which prints "null"
				// for no object.
				String content = msg.obj instanceof byte[] ? ((byte[]) msg.obj).length + " bytes" : String.valueOf(msg.obj);
				if (msg.obj instanceof IdentityCard) {
					IdentityCard card = (IdentityCard) msg.obj;
					content = String.join("|", card.name, card.sex, card.ehtnic, card.birthday, card.address, card.number, card.signedBy,
							card.startDate, card.endDate);
				}
				System.out.println("handler: " + msg.what + " arg1=" + msg.arg1 + " " + content);
				// `|=` keeps `done` true once either code has been seen.
				done |= msg.what == 40000004 || msg.what == 90000009;
			}
		};
		// The server is closed when the try block ends, after the waiting loop.
		try (DecodeServer server = new DecodeServer(10002)) {
			OCardRead reader = new OCardRead(handler, app);
			reader.setTheServer("senter-online.cn", 10002);
			boolean registered = reader.registerOTGCard();
			// a permission request leaves its broadcast PendingIntent behind
			System.out.println("registerOTGCard: " + registered + ", permission asked: " + (PendingIntent.getBroadcast(app, 0,
					new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), PendingIntent.FLAG_NO_CREATE) != null));
			if (registered) {
				reader.readCard();
			}
			// Waits up to 30 seconds after a successful registration and 2 seconds otherwise.
			long end = System.currentTimeMillis() + (registered ? 30000 : 2000);
			while (!done && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		}
	}
}
