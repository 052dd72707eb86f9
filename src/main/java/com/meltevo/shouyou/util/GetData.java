/*
 * Sends signed, encrypted requests to the app's servers. Each method sorts the parameters by key
 * and hashes their string form with Constant.signKey appended. It then adds that hash to the
 * caller's map as sign, sends the whole map through Des.encode as the data parameter, and returns
 * the response, or null on any exception.
 */
package com.meltevo.shouyou.util;

import java.util.Map;
import java.util.TreeMap;

public class GetData {

	public static String get(Map<String, String> map) {
		Map<String, String> sorted = Common.sortMapByKey(map);
		String data = Common.MapToString(sorted);
		String sign = Common.MD5(data + Constant.signKey);
		// Changes the caller's map; the map serialised next is this one in its own order, not the
		// sorted copy.
		map.put("sign", sign);
		String responseData = null;
		try {
			responseData = HttpRequest.sendGet(Constant.httpUrl,
					"data=" + Des.encode(Common.MapToString(map)));
		} catch (Exception e) {

			e.printStackTrace();
		}
		return responseData;
	}
	
	public static String post(Map<String, String> map) {
		Map<String, String> sorted = Common.sortMapByKey(map);
		String data = Common.MapToString(sorted);
		String sign = Common.MD5(data + Constant.signKey);
		map.put("sign", sign);
		String responseData = null;
		try {
			responseData = HttpRequest.sendPost(Constant.httpUrl,
					"data=" + Des.encode(Common.MapToString(map)));
		} catch (Exception e) {

			e.printStackTrace();
		}
		return responseData;
	}
	/**
	 * Same as post but sent to Constant.SDKUrl.
	 */
	public static String postToSDK(Map<String, String> map) {
		Map<String, String> sorted = Common.sortMapByKey(map);
		String data = Common.MapToString(sorted);
		String sign = Common.MD5(data + Constant.signKey);
		map.put("sign", sign);
		String responseData = null;
		try {
			responseData = HttpRequest.sendPost(Constant.SDKUrl,
					"data=" + Des.encode(Common.MapToString(map)));
		} catch (Exception e) {

			e.printStackTrace();
		}
		return responseData;
	}
	
	

	public static void main(String[] args) throws Exception {	
		// A TreeMap keeps the sent parameters in key order, sign included.
		Map<String, String> map = new TreeMap<String, String>();
		map.put("api", "indexdata");
		System.out.println(post(map));
	}
}
