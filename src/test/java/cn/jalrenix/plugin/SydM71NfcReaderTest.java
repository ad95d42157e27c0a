package cn.jalrenix.plugin;

import static org.junit.Assert.assertEquals;

import cn.jalrenix.example.CordovaHost;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import slam.syd.ajni.AJniMethod;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SydM71NfcReaderTest.OpenTerminal.class, instrumentedPackages = "slam.syd.ajni")
public class SydM71NfcReaderTest {
	/** goRead needs of the terminal's driver (another issue's native stand-in) only that it opens. */
	@Implements(AJniMethod.class)
	public static class OpenTerminal {
		@Implementation
		protected static void __staticInitializer__() {
		}

		@Implementation
		protected int Mini_Init() {
			return 1;
		}

		@Implementation
		protected void batteryDetExit() {
		}
	}

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@After
	public void clear() {
		System.clearProperty("READER_CARD");
	}

	@Test
	public void goReadAnswersTheCardOrTheFailure() throws Exception {
		CordovaHost host = new CordovaHost();
		assertEquals("[OK: 搜寻身份证失败]", host.exec("SydM71NfcReader", "goRead", "[]", 10000).toString());
		SydU53ReaderTest.putCard(dir.newFile());
		assertEquals("[OK: " + SydU53ReaderTest.ANSWER + "]", host.exec("SydM71NfcReader", "goRead", "[]", 10000).toString());
	}
}
