/*
 * Drives the SydM71Reader plugin through CordovaHost against cards and SIMs that TestCards places
 * through the READER_CARD and READER_SIM properties. The tests check the answers of goRead,
 * getIccid and writeCard, and the SIM file after a write. answersOfTwoCalls is shared with
 * SydM71NfcReaderTest to check that a second call made while the first is still running is
 * answered too.
 */
package cn.jalrenix.plugin;

import static org.junit.Assert.assertEquals;

import cn.jalrenix.example.CordovaHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SydM71ReaderTest {
	private static final String WRITE = "[\"00:11:22:33:44:55\",\"1\",\"\",\"460009876543210\",\"13800138000\"]";

	@After
	public void clear() {
		System.clearProperty("READER_CARD");
		System.clearProperty("READER_SIM");
	}

	private String run(String action, String args) throws Exception {
		return new CordovaHost().exec("SydM71Reader", action, args, 5000).toString();
	}

	@Test
	public void goReadAnswersTheCardOrTheReadError() throws Exception {
		// With no card the answer is OK with the failure text and code 50002, not an ERROR.
		assertEquals("[OK: 搜寻身份证失败(50002)]", run("goRead", "[]"));
		// Fields go in TestCards.card order: name, sex code, nation code, birth, address, id
		// number, authority, valid from, valid to. The answer reorders them and turns sex code "1"
		// into 男 and nation code "03" into 回族.
		TestCards.put(1024, "张三", "1", "03", "19800101", "北京市东城区长安街1号", "110101198001011234",
				"北京市公安局东城分局", "20100101", "20300101");
		assertEquals("[OK: 张三|110101198001011234|北京市东城区长安街1号|男|20100101|20300101|回族|19800101|北京市公安局东城分局]",
				run("goRead", "[]"));
		TestCards.put(1024, "张三", "1", "26", "19800101", "北京市东城区长安街1号", "110101198001011234",
				"北京市公安局东城分局", "20100101", "20300101");
		// Only the nation code changes, so index 6 of the '|'-split answer shows that code "26"
		// maps to 东乡族.
		assertEquals("东乡族", run("goRead", "[]").split("\\|")[6]);
	}

	@Test
	public void getIccidAnswersTheSimsIccid() throws Exception {
		assertEquals("[ERROR: 读取iccid失败(70010)]", run("getIccid", "[]"));
		TestCards.sim("iccid=89860012345678901234\n");
		assertEquals("[OK: 89860012345678901234]", run("getIccid", "[]"));
		assertEquals("[first: 89860012345678901234, second: 89860012345678901234]",
				answersOfTwoCalls(new SydM71Reader(), "getIccid").toString());
	}

	/** The answers when a second call comes while the first one's thread still runs, sorted. */
	static List<String> answersOfTwoCalls(CordovaPlugin plugin, String action) throws Exception {
		// Callbacks may arrive on plugin threads while this thread reads the size, hence a
		// copy-on-write list.
		List<String> answers = new CopyOnWriteArrayList<>();
		for (String caller : new String[] { "first", "second" }) {
			// The overridden sendPluginResult sends each result here, tagged with the callback id,
			// so the two callers can be told apart.
			plugin.execute(action, new JSONArray(), new CallbackContext(caller, null) {
				@Override
				public void sendPluginResult(PluginResult result) {
					answers.add(getCallbackId() + ": " + result.getStrMessage());
				}
			});
		}
		// Waits at most 500 × 10 ms = 5 s and stops as soon as both answers are in.
		for (int i = 0; i < 500 && answers.size() < 2; i++) {
			Thread.sleep(10);
		}
		List<String> sorted = new ArrayList<>(answers);
		// Completion order is not fixed, so the answers are sorted ("first" before "second") to
		// give a stable result.
		Collections.sort(sorted);
		return sorted;
	}

	@Test
	public void writeCardWritesOnlyABlankSim() throws Exception {
		// With no SIM, writeCard fails with the ICCID read error (70010) before anything is
		// written.
		assertEquals("[ERROR: 读取iccid失败(70010)]", run("writeCard", WRITE));
		// An empty "imsi=" line counts as blank: the IMSI is filled in where it stands, "other=x"
		// is kept and the smsc line is appended at the end.
		File blank = TestCards.sim("iccid=89860012345678901234\nimsi=\nother=x\n");
		assertEquals("[OK: 0]", run("writeCard", WRITE));
		assertEquals("iccid=89860012345678901234\nimsi=460009876543210\nother=x\nsmsc=+8613800138000\n",
				new String(Files.readAllBytes(blank.toPath()), StandardCharsets.UTF_8));
		String used = "iccid=89860012345678901234\nimsi=460001234567890\nsmsc=+8613800100500\n";
		File full = TestCards.sim(used);
		// A SIM that already has an IMSI is refused with code 70013 and the existing IMSI followed
		// by four F characters; the file stays byte for byte as it was.
		assertEquals("[ERROR: 成卡无法写卡(70013)15|460001234567890FFFF]", run("writeCard", WRITE));
		assertEquals(used, new String(Files.readAllBytes(full.toPath()), StandardCharsets.UTF_8));
	}
}
