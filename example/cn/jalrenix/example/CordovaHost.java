package cn.jalrenix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Does the host's part of the app under Robolectric: brings up Cordova's own CordovaActivity
 * (which reads res/xml/config.xml and builds its PluginManager), loads the page, and then talks
 * to the plugins the way cordova.js does: it asks the bridge for its secret with the
 * "gap_init:" prompt, calls _cordovaNative.exec and polls retrieveJsMessages for the results.
 */
public class CordovaHost {
	private static final String PAGE = "file:///android_asset/www/index.html";
	private static final String[] PERMISSIONS = {
		"android.permission.INTERNET", "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
		"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN", "android.permission.NFC",
		"android.permission.CAMERA", "android.permission.READ_PHONE_STATE",
		"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" };

	/** One result that reached a callback: Cordova's status, whether the callback is kept, the message. */
	public static class Result {
		public final String status;
		public final boolean keep;
		public final String message;

		Result(String status, boolean keep, String message) {
			this.status = status;
			this.keep = keep;
			this.message = message;
		}

		@Override
		public String toString() {
			return status + (keep ? " (kept)" : "") + ": " + message;
		}
	}

	public final CordovaActivity activity;
	private final ExposedJsApi bridge;
	private final int secret;
	private int nextCallback = 1;

	public CordovaHost() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(PERMISSIONS);
		ActivityController<CordovaActivity> controller = Robolectric.buildActivity(CordovaActivity.class).setup();
		activity = controller.get();
		activity.loadUrl(PAGE);
		WebView webView = findWebView(activity.getWindow().getDecorView());
		ShadowWebView shadow = shadowOf(webView);
		shadow.getWebViewClient().onPageFinished(webView, PAGE);
		bridge = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
		// Bridge mode 0 is Cordova's polling mode: results wait in the queue until they are fetched.
		JsPromptResult prompt = new JsPromptResult(r -> { });
		shadow.getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/", "", "gap_init:0", prompt);
		secret = Integer.parseInt(prompt.getStringResult());
		idle();
	}

	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				WebView found = findWebView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sends one action to one plugin and collects the results until one ends the callback or the
	 * time runs out (an action that never answers gives an empty list).
	 */
	public List<Result> exec(String service, String action, String jsonArgs, long timeoutMs) throws Exception {
		String callbackId = service + nextCallback++;
		List<Result> results = new ArrayList<>();
		decode(bridge.exec(secret, service, action, callbackId, jsonArgs), results);
		return await(results, timeoutMs);
	}

	/** Keeps running the main looper and fetching results until one ends its callback or time runs out. */
	public List<Result> await(List<Result> results, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!ended(results) && System.currentTimeMillis() < end) {
			idle();
			decode(bridge.retrieveJsMessages(secret, false), results);
			Thread.sleep(10);
		}
		return results;
	}

	private static boolean ended(List<Result> results) {
		return !results.isEmpty() && !results.get(results.size() - 1).keep;
	}

	/** Unpacks Cordova's native-to-JS message encoding: "length space message", repeated. */
	private static void decode(String packed, List<Result> results) {
		int at = 0;
		while (packed != null && at < packed.length()) {
			int space = packed.indexOf(' ', at);
			int length = Integer.parseInt(packed.substring(at, space));
			String message = packed.substring(space + 1, space + 1 + length);
			at = space + 1 + length;
			if (message.charAt(0) != 'S' && message.charAt(0) != 'F') {
				continue; // JavaScript for the page, not a callback result
			}
			boolean keep = message.charAt(1) == '1';
			int idEnd = message.indexOf(' ', message.indexOf(' ') + 1);
			int status = Integer.parseInt(message.substring(2, message.indexOf(' ')));
			String payload = message.substring(idEnd + 1);
			char type = payload.charAt(0);
			String text = type == 's' || type == 'n' ? payload.substring(1)
					: type == 'N' ? "null" : type == 't' ? "true" : type == 'f' ? "false" : payload;
			results.add(new Result(PluginResult.Status.values()[status].name(), keep, text));
		}
	}
}
