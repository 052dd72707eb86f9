/*
 * Holds the server root address as one shared constant.
 */
package com.meltevo.shouyou.data;

public final class HttpUrls {
	/**************************** Http请求地址 ************************************************/
	/** 服务器地址根 **/
	public static final String ServerRoot = "https://api.gamebox.example/";
}
