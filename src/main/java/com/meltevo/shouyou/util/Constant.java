/*
 * Mutable static settings: two keys and the base URLs of the API and SDK servers.
 */
package com.meltevo.shouyou.util;

public class Constant {
	public static String signKey = "12345678";

	// 签名的key
	public static String key = "12345678";

	// 提交数据的Url
	public static String httpUrl = "https://api.game-portal.example/index.php/V1";
	
	public static String SDKUrl = "https://sdk.game-portal.example/index.php/SDK";
	
}
