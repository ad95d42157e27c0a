/*
 * Holds one table that translates result codes, keyed as decimal strings, into Chinese messages,
 * filled by a static block the first time the class is used.
 */
package cn.jalrenix.plugin;

import java.util.HashMap;
import java.util.Map;

public class AppConstantSydM71 {

	public static Map<String, String> SYD_M71_ERROR_TO_TEXT = new HashMap<String, String>();
	static {
		SYD_M71_ERROR_TO_TEXT.put("0", "初始化失败(50000)");
		
		SYD_M71_ERROR_TO_TEXT.put("-1", "搜寻设备失败(50001)");
		
		SYD_M71_ERROR_TO_TEXT.put("-2", "搜寻身份证失败(50002)");
		
		SYD_M71_ERROR_TO_TEXT.put("-3", "读取身份证信息失败(50003)");
		SYD_M71_ERROR_TO_TEXT.put("-4", "用户取消身份证识别(50004)");
		SYD_M71_ERROR_TO_TEXT.put("-5", "外设动态库加载失败(50005)");
		// The keys are not contiguous: "0" to "-5", then "255", then "-10" to "-13". Codes such as
		// "-6" to "-9" get null.
		SYD_M71_ERROR_TO_TEXT.put("255", "搜寻身份证失败(50255)");
		
		SYD_M71_ERROR_TO_TEXT.put("-10", "读取iccid失败(70010)");
		SYD_M71_ERROR_TO_TEXT.put("-11", "写国际移动用户识别码失败(70011)");
		SYD_M71_ERROR_TO_TEXT.put("-12", "写短信中心号失败(70012)");
		SYD_M71_ERROR_TO_TEXT.put("-13", "成卡无法写卡(70013)");
		
	}
}
