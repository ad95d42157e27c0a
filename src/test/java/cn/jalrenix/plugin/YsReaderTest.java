/*
 * Runs YsReader's goRead against a YsReaderDevice made reachable at MAC, and its goOtgRead against
 * a USB reader attached with attachOtg. A card with fixed fields is placed before every test and
 * cleared after it. The tests check the card answer and the texts for a wrong address, a missing
 * card and no OTG reader.
 */
package cn.jalrenix.plugin;

import static org.junit.Assert.assertEquals;

import cn.jalrenix.example.CordovaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowReaderDevice;
import standin.YsReaderDevice;

@RunWith(RobolectricTestRunner.class)
public class YsReaderTest {
	private static final String MAC = "00:11:22:33:44:55";
	/**
	 * Built from the fields placed in putCardOnReader: the fields are reordered, and sex "1" and
	 * nation "03" are turned into 男 and 回族.
	 */
	private static final String ANSWER = "[OK: 张三|110101199001011234|北京市东城区某街1号|男|20100101|20300101|回族|19900101|北京市公安局东城分局]";

	@Before
	public void putCardOnReader() throws Exception {
		TestCards.put(1024, "张三", "1", "03", "19900101", "北京市东城区某街1号", "110101199001011234", "北京市公安局东城分局",
				"20100101", "20300101");
	}

	@After
	public void clearCard() {
		System.clearProperty("READER_CARD");
	}

	@Test
	public void goReadAnswersTheCardFromTheBluetoothReader() throws Exception {
		ShadowReaderDevice.putInReach(MAC, new YsReaderDevice());
		assertEquals(ANSWER, new CordovaHost().exec("YsReader", "goRead", "[\"" + MAC + "\"]", 10000).toString());
	}

	@Test
	public void goReadFailsWithoutReaderOrCard() throws Exception {
		ShadowReaderDevice.putInReach(MAC, new YsReaderDevice());
		CordovaHost host = new CordovaHost();
		// An address with nothing in reach gives the reader-off text with code 20001, even though
		// a card is placed.
		assertEquals("[OK: 请检查阅读器是否已开启(20001)]", host.exec("YsReader", "goRead", "[\"00:11:22:33:44:66\"]", 10000).toString());
		// The card is removed after the @Before step, so the reader is in reach but finds nothing:
		// code 20004.
		System.clearProperty("READER_CARD");
		assertEquals("[OK: 请重新放置身份证(20004)]", host.exec("YsReader", "goRead", "[\"" + MAC + "\"]", 10000).toString());
	}

	@Test
	public void goOtgReadAnswersTheCardFromTheUsbReader() throws Exception {
		CordovaHost host = new CordovaHost();
		// Before attachOtg the call gives the connect-an-OTG-reader text; after it the same card
		// is read over USB.
		assertEquals("[OK: 请确认是否连接读卡器，开启并调为usb模式，并且手机支持OTG功能]", host.exec("YsReader", "goOtgRead", "[]", 10000).toString());
		YsReaderDevice.attachOtg();
		assertEquals(ANSWER, host.exec("YsReader", "goOtgRead", "[]", 10000).toString());
	}
}
