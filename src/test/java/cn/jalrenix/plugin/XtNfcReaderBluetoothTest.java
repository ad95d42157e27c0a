/*
 * Reads an ID card with XtNfcReader's goReadBlueTooth from a BluetoothIdReader made reachable at
 * MAC, with a DecodeServer on port 10002 for decoding. The first test checks the answer and waits
 * until the photo's handler prints its marker to System.out. The second test runs out the retries
 * with no card, with a card that has no photo, and with no server, then checks the answers and the
 * retry lines logged under SENTER.STAGE_LOG.
 */
package cn.jalrenix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.jalrenix.example.CordovaHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.BluetoothIdReader;
import standin.DecodeServer;
import standin.ShadowReaderDevice;

@RunWith(RobolectricTestRunner.class)
public class XtNfcReaderBluetoothTest {
	private static final String MAC = "00:11:22:33:44:55";
	private static final String ARGS = "[\"" + MAC + "\"]";

	@After
	public void takeCardAway() {
		System.clearProperty("READER_CARD");
	}

	/**
	 * Collects the retry lines logged under SENTER.STAGE_LOG, in order.
	 */
	private static String stageLog() {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SENTER.STAGE_LOG")) {
			lines.add(item.msg);
		}
		return String.join("\n", lines);
	}

	@Test
	public void readsTheCardOnTheReaderThroughTheDecodeServer() throws Exception {
		TestCards.put(1024);
		ShadowReaderDevice.putInReach(MAC, new BluetoothIdReader());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// try-with-resources closes the server even when an assertion fails, so port 10002 is free
		// for the next test.
		try (DecodeServer server = new DecodeServer(10002)) {
			CordovaHost host = new CordovaHost();
			// Output is captured only after the host is built, so the loop below looks only for
			// what the read prints.
			System.setOut(new PrintStream(printed, true, "UTF-8"));
			assertEquals("[OK: " + TestCards.ANSWER + "]", host.exec("XtNfcReader", "goReadBlueTooth", ARGS, 20000).toString());
			// Polls up to 500 rounds of 10 ms, letting CordovaHost run its queued work each round,
			// until "println:40000004" appears.
			for (int i = 0; i < 500 && !printed.toString("UTF-8").contains("println:40000004"); i++) {
				CordovaHost.idle();
				Thread.sleep(10);
			}
		} finally {
			// Restores the real System.out whatever happens inside.
			System.setOut(out);
		}
		assertTrue("the photo reached the handler", printed.toString("UTF-8").contains("println:40000004"));
	}

	@Test
	public void failedReadsAnswerWithTheirTextOnceTheRetriesRunOut() throws Exception {
		ShadowReaderDevice.putInReach(MAC, new BluetoothIdReader());
		CordovaHost host = new CordovaHost();
		try (DecodeServer server = new DecodeServer(10002)) {
			// With no card the retries run out and the answer is OK with the re-place text and
			// code 30004.
			assertEquals("[OK: 请重新放置身份证(30004)]", host.exec("XtNfcReader", "goReadBlueTooth", ARGS, 20000).toString());
			TestCards.put(0); // the server can't take a card without its photo
			assertEquals("[OK: 请重新放置身份证(30004)]", host.exec("XtNfcReader", "goReadBlueTooth", ARGS, 20000).toString());
		}
		// The server is closed by now, so a complete card still fails, this time with code 30010.
		TestCards.put(1024);
		assertEquals("[OK: 请使用信号良好的移动数据网络(30010)]", host.exec("XtNfcReader", "goReadBlueTooth", ARGS, 20000).toString());
		// Each failing kind is retried with a counter going from 2 down to -1: four CARD_ERROR
		// lines, then four SERVER_CANNOT_CONNECT lines.
		assertEquals("读卡出现错误重试！CARD_ERROR2\n读卡出现错误重试！CARD_ERROR1\n读卡出现错误重试！CARD_ERROR0\n读卡出现错误重试！CARD_ERROR-1\n"
				+ "读卡出现错误重试！SERVER_CANNOT_CONNECT2\n读卡出现错误重试！SERVER_CANNOT_CONNECT1\n"
				+ "读卡出现错误重试！SERVER_CANNOT_CONNECT0\n读卡出现错误重试！SERVER_CANNOT_CONNECT-1", stageLog());
		// a reader that is not in reach: the worker's 113 ends as the -1 text
		assertEquals("[OK: 请检查阅读器是否已开启(30001)]",
				host.exec("XtNfcReader", "goReadBlueTooth", "[\"00:11:22:33:44:66\"]", 20000).toString());
	}
}
