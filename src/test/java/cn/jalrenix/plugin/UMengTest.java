/*
 * Runs the UMeng plugin's actions through CordovaHost and reads what they passed on to
 * MobclickAgent from the log lines under that tag, which ShadowLog captures. The test compares
 * those lines in call order against the actions made. An unknown action gives INVALID_ACTION.
 */
package cn.jalrenix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.jalrenix.example.CordovaHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UMengTest {
	/**
	 * Joins the captured MobclickAgent messages in log order, one per line.
	 */
	private static String analytics() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
			calls.add(item.msg);
		}
		return String.join("\n", calls);
	}

	@Test
	public void forwardsEachActionToTheAnalyticsService() throws Exception {
		CordovaHost host = new CordovaHost();
		assertEquals("[OK: Hello, ann]", host.exec("UMeng", "greet", "[\"ann\"]", 5000).toString());
		assertEquals("[OK: ok]", host.exec("UMeng", "record", "[\"login\",\"user\",\"ann\"]", 5000).toString());
		assertEquals("[OK: ok]", host.exec("UMeng", "recordWithDuration", "[\"read\",\"reader\",\"nfc\",\"1500\"]", 5000).toString());
		assertEquals("[OK: ok]", host.exec("UMeng", "setDebug", "[\"TRUE\"]", 5000).toString());
		assertEquals("[OK: ok]", host.exec("UMeng", "goResume", "[]", 5000).toString());
		// goPause sends no answer within 300 ms, yet its onPause still shows up in the log below.
		assertTrue(host.exec("UMeng", "goPause", "[]", 300).isEmpty());
		// The string "TRUE" arrives as setDebugMode true, the "1500" argument arrives as the
		// duration, and both resume and pause name the host's CordovaActivity.
		assertEquals("onEvent login {user=ann}\n"
				+ "onEventValue read {reader=nfc} duration=1500\n"
				+ "setDebugMode true\n"
				+ "onResume org.apache.cordova.CordovaActivity\n"
				+ "onPause org.apache.cordova.CordovaActivity", analytics());
	}

	@Test
	public void unknownActionIsInvalid() throws Exception {
		assertEquals("[INVALID_ACTION: Invalid action]", new CordovaHost().exec("UMeng", "fly", "[]", 5000).toString());
	}
}
