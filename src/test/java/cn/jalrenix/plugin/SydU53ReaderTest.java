/*
 * Runs the SydU53Reader plugin against a BlueSimReader that ShadowReaderDevice makes reachable at
 * MAC. Cards and SIMs come from TestCards through system properties, which the @After step clears.
 * Each call passes the reader address as its first argument, and the tests check the answers of
 * goRead, getIccid and writeCard along with the SIM file after a write.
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

import standin.BlueSimReader;
import standin.ShadowReaderDevice;

@RunWith(RobolectricTestRunner.class)
public class SydU53ReaderTest {
	private static final String MAC = "00:11:22:33:44:55";

	private static String exec(CordovaHost host, String action, String args) throws Exception {
		// Answers can contain NUL characters, which are stripped so the expected strings can be
		// plain text.
		return host.exec("SydU53Reader", action, args, 10000).toString().replace("\0", "");
	}

	@After
	public void clear() {
		System.clearProperty("READER_CARD");
		System.clearProperty("READER_SIM");
	}

	@Test
	public void goReadAnswersTheCardOrThatTheReaderIsOff() throws Exception {
		TestCards.put(1024);
		ShadowReaderDevice.putInReach(MAC, new BlueSimReader());
		CordovaHost host = new CordovaHost();
		assertEquals("[OK: " + TestCards.ANSWER + "]", exec(host, "goRead", "[\"" + MAC + "\"]"));
		// An address with nothing in reach gives an OK answer with the reader-off text and code
		// 40001.
		assertEquals("[OK: 请检查阅读器是否已开启(40001)]", exec(host, "goRead", "[\"00:11:22:33:44:66\"]"));
	}

	@Test
	public void getIccidAnswersTheSimsIccid() throws Exception {
		ShadowReaderDevice.putInReach(MAC, new BlueSimReader());
		CordovaHost host = new CordovaHost();
		// The reader is in reach but holds no SIM, so the answer is ERROR with code 41000.
		assertEquals("[ERROR: 失败(41000)]", exec(host, "getIccid", "[\"" + MAC + "\"]"));
		TestCards.sim("iccid=89860012345678901234\n");
		assertEquals("[OK: 89860012345678901234]", exec(host, "getIccid", "[\"" + MAC + "\"]"));
		// A null address is rejected with an ERROR that carries no code, before any reader is
		// reached.
		assertEquals("[ERROR: 设置的蓝牙地址为空，请重新设置写卡器]", exec(host, "getIccid", "[null]"));
	}

	@Test
	public void writeCardWritesOnlyABlankSim() throws Exception {
		File sim = TestCards.sim("iccid=89860012345678901234\n");
		ShadowReaderDevice.putInReach(MAC, new BlueSimReader());
		CordovaHost host = new CordovaHost();
		// Address, "1", an empty string, the IMSI 460001234567890 and the SMS centre, which is
		// stored as +8613800138000.
		String args = "[\"" + MAC + "\",\"1\",\"\",\"460001234567890\",\"13800138000\"]";
		assertEquals("[OK: 0]", exec(host, "writeCard", args));
		assertEquals("iccid=89860012345678901234\nimsi=460001234567890\nsmsc=+8613800138000\n",
				new String(Files.readAllBytes(sim.toPath()), StandardCharsets.UTF_8));
		// Replacing "0001" with "0002" asks for IMSI 460002234567890. The SIM now holds
		// 460001234567890, so the answer is OK and reports that stored IMSI; nothing is written.
		assertEquals("[OK: sim卡已写有imsi号：460001234567890]", exec(host, "writeCard", args.replace("0001", "0002")));
	}
}
