/*
 * Reads an ID card through XtNfcReader's goReadNfc by starting the call, checking that NFC
 * foreground dispatch is on for the host activity, then bringing an ID-card tag to that activity
 * with ShadowIdCardTag and waiting for the answer. A DecodeServer on port 10002 runs for the
 * length of each read. Other tests check that dispatch is off after a read, how ifNfc answers for
 * each phone NFC state, and that showNfcSettings opens the NFC settings screen.
 */
package cn.jalrenix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.NfcAdapter;
import android.provider.Settings;

import cn.jalrenix.example.CordovaHost;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;

import standin.DecodeServer;
import standin.ShadowIdCardTag;

@RunWith(RobolectricTestRunner.class)
public class XtNfcReaderNfcTest {
	@After
	public void takeCardAway() {
		System.clearProperty("READER_CARD");
	}

	/** goReadNfc, then the card on the phone: the results. */
	private static String readTag(CordovaHost host) throws Exception {
		try (DecodeServer server = new DecodeServer(10002)) {
			// A wait of 0 hands back the result list at once, because the card arrives only after
			// the call; await collects the answer later.
			List<CordovaHost.Result> results = host.exec("XtNfcReader", "goReadNfc", "[]", 0);
			// Dispatch must already be enabled on this activity, or the tag brought next would not
			// reach the plugin.
			assertSame("dispatch on", host.activity, adapter(host).getEnabledActivity());
			ShadowIdCardTag.bringTo(host.activity);
			return host.await(results, 20000).toString();
		}
	}

	private static ShadowNfcAdapter adapter(CordovaHost host) {
		return shadowOf(NfcAdapter.getDefaultAdapter(host.activity));
	}

	@Test
	public void readsTheCardOfTheTagAndSwitchesDispatchOff() throws Exception {
		ShadowIdCardTag.setPhoneNfc("on");
		TestCards.put(1024);
		CordovaHost host = new CordovaHost();
		assertEquals("[OK: " + TestCards.ANSWER + "]", readTag(host));
		// Once answered, the plugin turns dispatch off again for the same activity.
		assertSame("dispatch off", host.activity, adapter(host).getDisabledActivity());
	}

	@Test
	public void aCardThatStopsAnsweringEndsInTheCardTextAfterTheRetries() throws Exception {
		ShadowIdCardTag.setPhoneNfc("on");
		// A 600-byte photo gives a card that stops answering partway through, which leads to
		// retries.
		TestCards.put(600);
		CordovaHost host = new CordovaHost();
		assertEquals("[OK: 请重新放置身份证(30004)]", readTag(host));
		// Three retry lines are logged before the re-place text (30004) is returned.
		assertEquals(3, ShadowLog.getLogsForTag("SENTER.STAGE_LOG").size());
		assertSame("dispatch off", host.activity, adapter(host).getDisabledActivity());
	}

	@Test
	public void ifNfcTellsWhetherThePhoneCanReadCards() throws Exception {
		CordovaHost host = new CordovaHost();
		// setPhoneNfc("on"), ("off") and ("absent") give ok, the enable-NFC prompt, and the
		// not-supported text.
		ShadowIdCardTag.setPhoneNfc("on");
		assertEquals("[OK: ok]", host.exec("XtNfcReader", "ifNfc", "[]", 5000).toString());
		ShadowIdCardTag.setPhoneNfc("off");
		assertEquals("[OK: 您的手机未开启NFC功能，请先开启NFC功能]", host.exec("XtNfcReader", "ifNfc", "[]", 5000).toString());
		ShadowIdCardTag.setPhoneNfc("absent");
		assertEquals("[OK: 您的手机不支持NFC功能]", host.exec("XtNfcReader", "ifNfc", "[]", 5000).toString());
	}

	@Test
	public void showNfcSettingsStartsTheSettingsScreen() throws Exception {
		CordovaHost host = new CordovaHost();
		// Nothing is started beforehand, so the activity seen next can only come from
		// showNfcSettings.
		assertNull(shadowOf(host.activity).getNextStartedActivity());
		assertEquals("[OK: OK]", host.exec("XtNfcReader", "showNfcSettings", "[]", 5000).toString());
		assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
	}
}
