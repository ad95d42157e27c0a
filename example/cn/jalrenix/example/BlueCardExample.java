/*
 * Builds a Bluetooth card-reader session against a `TerminalReader` registered under the MAC from
 * the command line, then runs one call from each group and prints every return code and decoded
 * result. `main` hands the five arguments to the Robolectric test through a system property, and
 * `run` reads them back. The reader is wired to a `BluetoothClient2` aimed at that MAC before
 * `connectDevice`. All later calls go through that connection, and it ends with a disconnect.
 */
package cn.jalrenix.example;

import com.altenor.bluecard.BluetoothCardReader;
import com.altenor.bluecard.BluetoothClient2;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import slam.syd.ajni.IDCardInfo;
import standin.ShadowReaderDevice;
import standin.TerminalReader;

/**
 * Example of the Bluetooth card reader library: puts the reader stand-in in reach at MAC,
 * connects, makes a call of each group (device, smart card, SIM, printer, ID card) with the
 * input given and prints each result. Runs under Robolectric like Start:
 * BlueCardExample MAC PIN IMSI TEXT BMP-PATH
 */
@RunWith(RobolectricTestRunner.class)
public class BlueCardExample {
	/**
	 * Exits with 2 on fewer than five arguments. Otherwise it exits with 0 or 1 from the JUnit
	 * result, after printing each failure's trace.
	 */
	public static void main(String[] args) {
		if (args.length < 5) {
			System.err.println("usage: BlueCardExample MAC PIN IMSI TEXT BMP-PATH");
			System.exit(2);
		}
		System.setProperty("example.args", String.join("\n", args));
		org.junit.runner.Result run = new JUnitCore().run(BlueCardExample.class);
		for (Failure failure : run.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(run.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Decodes UTF-8 and cuts at the first NUL, so a 32-byte buffer holding "V1" and thirty zero
	 * bytes gives "V1". With no NUL the whole buffer is kept.
	 */
	private static String text(byte[] b) {
		String s = new String(b, StandardCharsets.UTF_8);
		return s.indexOf(0) < 0 ? s : s.substring(0, s.indexOf(0));
	}

	@Test
	public void run() {
		String[] args = System.getProperty("example.args").split("\n");
		TerminalReader terminal = new TerminalReader(args[0]);
		// The terminal must be registered under the MAC before `connectDevice`, so the client
		// finds a device at that address.
		ShadowReaderDevice.putInReach(args[0], terminal);
		BluetoothCardReader reader = new BluetoothCardReader();
		BluetoothClient2 client = new BluetoothClient2();
		client.setDevice(args[0]);
		reader.setBluetoothClient(client);
		System.out.println("connectDevice: " + reader.connectDevice());

		// One-element arrays act as out-parameters that the reader fills.
		byte[] version = new byte[32];
		short[] volts = new short[1];
		System.out.println("getVersion: " + reader.getVersion((byte) 1, version) + " " + text(version));
		System.out.println("getBatteryVoltage: " + reader.getBatteryVoltage(new byte[1], volts) + " " + volts[0] + " mV");
		System.out.println("getDeviceSerial: " + reader.getDeviceSerial() + ", setLed: " + reader.setLed((byte) 1, (byte) 5));

		// `atrLen` receives the ATR length, and `left` receives the tries left after `verifyPin`.
		byte[] atr = new byte[40], left = new byte[1];
		int[] atrLen = new int[1];
		System.out.println("activateCard: " + reader.activateCard((byte) 0, (byte) 1, atrLen, atr) + " ATR "
				+ atrLen[0] + " bytes");
		byte[] pin = args[1].getBytes(StandardCharsets.US_ASCII);
		// The PIN's byte count is passed as a byte, so the ASCII PIN "1234" is sent with length 4.
		System.out.println("verifyPin " + args[1] + ": " + reader.verifyPin(pin, (byte) pin.length, left, (byte) 0,
				TerminalReader.MASTER_KEY) + ", tries left " + left[0]);

		byte[] iccid = new byte[32], len = new byte[1], imsi = new byte[32], imsi2 = new byte[32], smsc = new byte[32];
		System.out.println("getIccid: " + reader.getIccid(iccid, len) + " " + new String(iccid, 0, len[0]));
		byte[] imsiIn = args[2].getBytes(StandardCharsets.US_ASCII);
		// The same IMSI bytes are passed as both arguments.
		System.out.println("writeImsi " + args[2] + ": " + reader.writeImsi(imsiIn, imsiIn));
		System.out.println("readSimImsi: " + reader.readSimImsi((byte) 1, new byte[2], imsi, len, imsi2, new byte[1]) + " "
				+ new String(imsi, 0, len[0]));
		System.out.println("getSmsc: " + reader.getSmsc(smsc, (byte) 0) + " " + text(smsc));

		System.out.println("printText: " + reader.printText((byte) 0, args[3].getBytes(StandardCharsets.UTF_8)));
		byte[] arrow = { 0x18, 0x3C, 0x7E, 0x18 };
		System.out.println("printBitmap: " + reader.printBitmap((short) 8, (short) 4, arrow, (byte) 0, (byte) 0, (byte) 0)
				+ ", getPrinterStatus: " + reader.getPrinterStatus());
		// Lists what `TerminalReader` recorded from the print calls above, one entry per line.
		System.out.println("printed:\n  " + String.join("\n  ", terminal.printed()));

		IDCardInfo info = new IDCardInfo();
		// Waits up to 5000 for the card and passes the photo path from the command line. The byte
		// fields are cut at NUL by `text`, and `sex` and `nation` are printed as they are.
		System.out.println("readIdCard: " + reader.readIdCard(5000, info, args[4]) + " " + text(info.name) + "|" + info.sex
				+ "|" + info.nation + "|" + text(info.birthdate) + "|" + text(info.address) + "|"
				+ text(info.id_number) + "|" + text(info.organize) + "|" + text(info.valid_period) + ", photo " + args[4]);
		// Calling `getDeviceSerial` again after the disconnect shows what the reader answers with
		// no connection.
		System.out.println("disconnectDevice: " + reader.disconnectDevice() + ", then getDeviceSerial: "
				+ reader.getDeviceSerial());
	}
}
