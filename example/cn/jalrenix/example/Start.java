package cn.jalrenix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.BlueSimReader;
import standin.BluetoothIdReader;
import standin.DecodeServer;
import standin.ShadowIdCardTag;
import standin.ShadowReaderDevice;
import standin.TerminalReader;
import standin.YsReaderDevice;

/**
 * The start: `./start PLUGIN ACTION 'JSON-ARGS'` brings up the Cordova host, sends the action to
 * the plugin as cordova.js would, and prints every result that reaches the callback.
 * Robolectric runs only inside its own runner, so main hands the command line on through
 * system properties and runs this class under it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		if (args.length < 2) {
			System.err.println("usage: start PLUGIN ACTION ['[json, args]']");
			System.exit(2);
		}
		System.setProperty("start.plugin", args[0]);
		System.setProperty("start.action", args[1]);
		System.setProperty("start.args", args.length > 2 ? args[2] : "[]");
		org.junit.runner.Result run = new JUnitCore().run(Start.class);
		for (Failure failure : run.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(run.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		String plugin = System.getProperty("start.plugin");
		CordovaHost host = new CordovaHost();
		String reader = System.getProperty("start.reader");
		if (reader != null) {
			// the plugin's Bluetooth reader stand-in goes in reach at the given address
			switch (plugin) {
			case "YsReader":
				// start.reader=otg attaches its USB reader instead
				if (reader.equals("otg")) {
					YsReaderDevice.attachOtg();
				} else {
					ShadowReaderDevice.putInReach(reader, new YsReaderDevice());
				}
				break;
			case "SydReader":
				ShadowReaderDevice.putInReach(reader, new TerminalReader(reader));
				break;
			case "SydU53Reader":
				ShadowReaderDevice.putInReach(reader, new BlueSimReader());
				break;
			case "XtNfcReader":
				ShadowReaderDevice.putInReach(reader, new BluetoothIdReader());
				break;
			default:
				throw new IllegalArgumentException("no Bluetooth reader stand-in for " + plugin);
			}
		}
		if (plugin.equals("XtNfcReader") && !"off".equals(System.getProperty("start.server"))) {
			new DecodeServer(10002); // the decode-server stand-in at senter-online.cn
		}
		ShadowIdCardTag.setPhoneNfc(System.getProperty("start.nfc", "on")); // absent, off or on
		long timeout = Long.getLong("start.timeout", 20000);
		boolean tag = System.getProperty("start.tag") != null;
		List<CordovaHost.Result> results = host.exec(plugin,
				System.getProperty("start.action"), System.getProperty("start.args"), tag ? 0 : timeout);
		if (tag) {
			ShadowIdCardTag.bringTo(host.activity); // the card of READER_CARD on the phone's NFC
			host.await(results, timeout);
		}
		Intent started = shadowOf(host.activity).getNextStartedActivity();
		if (started != null) {
			System.out.println("started " + started);
		}
		if (results.isEmpty()) {
			System.out.println("no reply within " + timeout + " ms");
		}
		for (CordovaHost.Result result : results) {
			System.out.println("result " + result);
		}
	}
}
