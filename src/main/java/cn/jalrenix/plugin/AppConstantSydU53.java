/*
 * Keeps two string-keyed tables that turn a device's result codes into Chinese messages: one for
 * reading, one for card writing. Each is created by its field initializer and then filled once by
 * the static block that follows it, at class initialization. Lookups use get with the code's
 * decimal string.
 */
package cn.jalrenix.plugin;

import java.util.HashMap;
import java.util.Map;

public class AppConstantSydU53 {
	
	/**
	 * Every value ends with its code in parentheses, from "(40001)" for "-1" through "(40012)" for
	 * "-12".
	 */
	public static Map<String, String> SYD_ERROR_TO_TEXT = new HashMap<String, String>();
	static {
		SYD_ERROR_TO_TEXT.put("-1", "请检查阅读器是否已开启(40001)");
		
		SYD_ERROR_TO_TEXT.put("-2", "请不要同时用多台手机读一个阅读器(40002)");
		
		SYD_ERROR_TO_TEXT.put("-3", "请使用信号良好的移动数据网络(40003)");
		
		SYD_ERROR_TO_TEXT.put("-4", "请重新放置身份证(40004)");
		
		SYD_ERROR_TO_TEXT.put("-5", "请使用信号良好的移动数据网络(40005)");
		
		SYD_ERROR_TO_TEXT.put("-6", "请重启阅读器再试(40006)");
		
		SYD_ERROR_TO_TEXT.put("-7", "读取失败请重试(40007)");
		
		SYD_ERROR_TO_TEXT.put("-8", "请重新放置身份证(40008)");
		
		SYD_ERROR_TO_TEXT.put("-9", "请使用信号良好的移动数据网络(40009)");
		SYD_ERROR_TO_TEXT.put("-10", "请使用信号良好的移动数据网络(40010)");
		SYD_ERROR_TO_TEXT.put("-11", "请使用信号良好的移动数据网络(40011)");
		SYD_ERROR_TO_TEXT.put("-12", "请使用信号良好的移动数据网络(40012)");
		
	}
	
	//写卡
	public static Map<String, String> SYD_WRITECARD_ERROR_TO_TEXT = new HashMap<String, String>();
	static {
		// Only "1" is the success entry. Keys "-1", "2" and above, and anything below "-4" are
		// absent and yield null.
		SYD_WRITECARD_ERROR_TO_TEXT.put("1", "成功(41001)");
		SYD_WRITECARD_ERROR_TO_TEXT.put("0", "失败(41000)");
		SYD_WRITECARD_ERROR_TO_TEXT.put("-2", "sim卡已写有数据(41102)");
		SYD_WRITECARD_ERROR_TO_TEXT.put("-3", "写入imsi号失败(41103)");
		SYD_WRITECARD_ERROR_TO_TEXT.put("-4", "写入短信中心号失败(41104)");
	}
	
}
