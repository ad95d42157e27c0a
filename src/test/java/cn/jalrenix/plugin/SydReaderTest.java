/*
 * Runs SydReader's goRead against a TerminalReader that ShadowReaderDevice makes reachable at one
 * address. The test checks three answers in turn: the card's fields, the re-place text once the
 * card is removed, and the reader-off text for an address with nothing in reach.
 */
package cn.jalrenix.plugin;

import static org.junit.Assert.assertEquals;

import cn.jalrenix.example.CordovaHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowReaderDevice;
import standin.TerminalReader;

@RunWith(RobolectricTestRunner.class)
public class SydReaderTest {
	@After
	public void clear() {
		System.clearProperty("READER_CARD");
	}

	@Test
	public void goReadAnswersTheCardOrWhyNot() throws Exception {
		// Only this address has a device in reach; the last call uses another address to get the
		// reader-off answer.
		ShadowReaderDevice.putInReach("00:11:22:AA:BB:CC", new TerminalReader("00:11:22:AA:BB:CC"));
		CordovaHost host = new CordovaHost();
		TestCards.put(1024, TestCards.ZHANG);
		// ZHANG's end date "长期" is passed through as text in the validity field.
		assertEquals("[OK: 张三|11010119800102001X|北京市东城区1号|男|20100101|长期|汉族|19800102|东城分局]",
				host.exec("SydReader", "goRead", "[\"00:11:22:AA:BB:CC\"]", 15000).toString());
		// Removing the card in the middle of the test leaves the same host and reader, so only the
		// card's absence changes the answer.
		System.clearProperty("READER_CARD");
		assertEquals("[OK: 请重新放置身份证]", host.exec("SydReader", "goRead", "[\"00:11:22:AA:BB:CC\"]", 15000).toString());
		assertEquals("reader off", "[OK: 请检查阅读器是否已开启]",
				host.exec("SydReader", "goRead", "[\"00:11:22:AA:BB:DD\"]", 15000).toString());
	}
}
