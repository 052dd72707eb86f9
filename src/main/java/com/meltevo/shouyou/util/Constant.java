package com.meltevo.shouyou.util;

public class Constant {
	public static String signKey = "12345678";

	// 签名的key
	public static String key = "12345678";

	// 提交数据的Url
	public static String httpUrl = "http://api.game-portal.example/index.php/V1";
	
	public static String SDKUrl = "http://sdk.game-portal.example/index.php/SDK";
	
}
