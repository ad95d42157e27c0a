/*
 * Runs a greet action on each of six plugin names through CordovaHost, passing the name as a JSON
 * array. Each result must be a single OK greeting that names that plugin.
 */
package cn.jalrenix.plugin;

import static org.junit.Assert.assertEquals;

import cn.jalrenix.example.CordovaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GreetTest {
	@Test
	public void everyRegisteredPluginGreets() throws Exception {
		CordovaHost host = new CordovaHost();
		for (String plugin : new String[] { "YsReader", "SydReader", "XtNfcReader", "SydU53Reader",
				"SydM71Reader", "SydM71NfcReader" }) {
			assertEquals("[OK: Hello, " + plugin + "]", host.exec(plugin, "greet", "[\"" + plugin + "\"]", 5000).toString());
		}
	}
}
