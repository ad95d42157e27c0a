/*
 * Cordova plugin that forwards analytics events and lifecycle calls from JavaScript to
 * MobclickAgent, using the current activity as context. Each action answers "ok" right after its
 * call, except goPause, which sends nothing; an unknown action returns false.
 */
package cn.jalrenix.plugin;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class UMeng extends CordovaPlugin {
	private Activity activity;
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException{
		boolean execFlag = true;
		activity = cordova.getActivity();
		if(action.equals("greet")){
			String name= args.getString(0);
			String message= "Hello, "+name;
			callbackContext.success(message);
		}else if(action.equals("record")){
			String umengType = args.getString(0);
			String umengKey = args.getString(1);
			String umengValue = args.getString(2);
			// Each event carries exactly one attribute, mapping args[1] to args[2]; args[0] is the
			// event id.
			Map attributes = new HashMap<String,String> ();
			attributes.put(umengKey,umengValue);
			MobclickAgent.onEvent(cordova.getActivity(), umengType, attributes);
			callbackContext.success("ok");
		}else if(action.equals("recordWithDuration")){
			String umengType = args.getString(0);	
			String umengKey = args.getString(1);
			String umengValue = args.getString(2);
			// Integer.valueOf throws NumberFormatException for non-integer text such as "1.5";
			// that exception is unchecked, not a JSONException, and propagates out of execute.
			int duration = Integer.valueOf(args.getString(3));
			Map attributes = new HashMap<String,String> ();
			attributes.put(umengKey,umengValue);
			MobclickAgent.onEventValue(this.cordova.getActivity(),umengType, attributes, duration);
			callbackContext.success("ok");
		}else if(action.equals("setDebug")){
			// Boolean.valueOf gives true only for "true" in any letter case; every other string,
			// including "1", turns debug mode off.
			Boolean isDebug = Boolean.valueOf(args.getString(0));
	        MobclickAgent.setDebugMode(isDebug);
			callbackContext.success("ok");
		}else if(action.equals("goResume")){
			MobclickAgent.onResume(this.cordova.getActivity());
			callbackContext.success("ok");
		}else if(action.equals("goPause")){
			// No callback is sent, so the JS call receives neither success nor error.
			MobclickAgent.onPause(this.cordova.getActivity());
		}else {
			execFlag = false;
		}
			return execFlag;
	}


}
