/*
 * Provides a single table from reader result codes, as decimal strings, to Chinese prompts,
 * populated by a static block on first use of the class.
 */
package cn.jalrenix.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * 错误提示
 * */
public class AppConstantXt {
	public static Map<String, String> XT_ERROR_TO_TEXT = new HashMap<String, String>();
	static {
		// Keys "-1" to "-12" each map to a message whose parenthesized code is 30000 plus the
		// key's absolute value, so "-5" gives "(30005)".
		XT_ERROR_TO_TEXT.put("-1", "请检查阅读器是否已开启(30001)");
		
		XT_ERROR_TO_TEXT.put("-2", "请不要同时用多台手机读一个阅读器(30002)");
		
		XT_ERROR_TO_TEXT.put("-3", "请使用信号良好的移动数据网络(30003)");
		
		XT_ERROR_TO_TEXT.put("-4", "请重新放置身份证(30004)");
		
		XT_ERROR_TO_TEXT.put("-5", "请使用信号良好的移动数据网络(30005)");
		
		XT_ERROR_TO_TEXT.put("-6", "请重启阅读器再试(30006)");
		
		XT_ERROR_TO_TEXT.put("-7", "读取失败请重试(30007)");
		
		XT_ERROR_TO_TEXT.put("-8", "请重新放置身份证(30008)");
		
		XT_ERROR_TO_TEXT.put("-9", "请使用信号良好的移动数据网络(30009)");
		XT_ERROR_TO_TEXT.put("-10", "请使用信号良好的移动数据网络(30010)");
		XT_ERROR_TO_TEXT.put("-11", "请使用信号良好的移动数据网络(30011)");
		XT_ERROR_TO_TEXT.put("-12", "请使用信号良好的移动数据网络(30012)");
		
		// Unlike the entries above, these two messages carry no code in parentheses, and the keys
		// jump from "-12" to "-80".
		XT_ERROR_TO_TEXT.put("-80", "请匹对蓝牙！");
		XT_ERROR_TO_TEXT.put("-81", "请打开蓝牙！");
	}
	
}
