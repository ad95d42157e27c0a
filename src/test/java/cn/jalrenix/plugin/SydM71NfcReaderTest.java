/*
 * Drives the SydM71NfcReader plugin through CordovaHost with a card or SIM placed by TestCards,
 * which writes a temporary file and points the READER_CARD or READER_SIM system property at it.
 * Each test checks the text an action answers and, for writeCard, what the SIM file holds
 * afterwards. The @After step clears both properties so a card or SIM from one test cannot reach
 * the next.
 */
package cn.jalrenix.plugin;

import static org.junit.Assert.assertEquals;

import cn.jalrenix.example.CordovaHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SydM71NfcReaderTest {
	/**
	 * writeCard arguments: an address, "1", an empty string, the IMSI to write and an SMS centre
	 * number, which the blank-SIM check shows stored with +86 in front.
	 */
	private static final String WRITE = "[\"00:11:22:33:44:55\",\"1\",\"\",\"460009876543210\",\"13800138000\"]";

	@After
	public void clear() {
		System.clearProperty("READER_CARD");
		System.clearProperty("READER_SIM");
	}

	private static String run(String action, String args) throws Exception {
		return new CordovaHost().exec("SydM71NfcReader", action, args, 10000).toString();
	}

	@Test
	public void goReadAnswersTheCardOrTheFailure() throws Exception {
		// With no READER_CARD set the answer is still OK, carrying the failure text rather than an
		// ERROR status.
		assertEquals("[OK: 搜寻身份证失败]", run("goRead", "[]"));
		TestCards.put(1024);
		assertEquals("[OK: " + TestCards.ANSWER + "]", run("goRead", "[]"));
	}

	@Test
	public void getIccidAnswersTheSimsIccid() throws Exception {
		assertEquals("[ERROR: 读取iccid失败(80010)]", run("getIccid", "[]"));
		TestCards.sim("iccid=89860012345678901234\n");
		assertEquals("[OK: 89860012345678901234]", run("getIccid", "[]"));
		// Two overlapping calls on one plugin instance must both be answered with the ICCID.
		assertEquals("[first: 89860012345678901234, second: 89860012345678901234]",
				SydM71ReaderTest.answersOfTwoCalls(new SydM71NfcReader(), "getIccid").toString());
	}

	@Test
	public void writeCardWritesOnlyABlankSim() throws Exception {
		File blank = TestCards.sim("iccid=89860012345678901234\n");
		assertEquals("[OK: 0]", run("writeCard", WRITE));
		assertEquals("iccid=89860012345678901234\nimsi=460009876543210\nsmsc=+8613800138000\n",
				new String(Files.readAllBytes(blank.toPath()), StandardCharsets.UTF_8));
		String used = "iccid=89860012345678901234\nimsi=460001234567890\n";
		File full = TestCards.sim(used);
		// A SIM that already has an IMSI is refused with ERROR: the answer carries the length 15
		// and that IMSI followed by 32 F characters. NUL characters are stripped before comparing.
		assertEquals("[ERROR: 成卡无法写卡(80013)15|460001234567890" + "F".repeat(32) + "]", run("writeCard", WRITE).replace("\0", ""));
		assertEquals(used, new String(Files.readAllBytes(full.toPath()), StandardCharsets.UTF_8));
	}
}
