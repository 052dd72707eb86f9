/*
 * Performs blocking HTTP calls through java.net: a content-length probe for a download, a GET with
 * a query string, and a form-style POST. Each method catches every exception itself. It then
 * returns its starting value (0 or an empty string) or the text read before the failure, so
 * callers cannot tell an error from an empty answer. Each call opens a connection and waits on it,
 * so none of them may run on the Android main thread.
 */
package com.meltevo.shouyou.util;

import com.meltevo.shouyou.app.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpRequest {
	public static final String TAG = "HttpRequest";
	/**
	 * 获取APK字节大小
	 * @param urlstr
	 * @return
	 */
	public static int getApkSize(String urlstr) {
		int fileSize = 0;
		try {
			URL url = new URL(urlstr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			// getContentLength opens the connection implicitly and yields -1 when the server sends
			// no length; the 0 set above is returned only when an exception is thrown.
			fileSize = conn.getContentLength();
		} catch (Exception e) {
			 e.printStackTrace(); 
		}
		 return fileSize;
	}

	/**
	 * 向指定URL发送GET方法的请求
	 *
	 * @param url
	 *            发送请求的URL
	 * @param param
	 *            请求参数，请求参数应该是 name1=value1&name2=value2 的形式。
	 * @return URL 所代表远程资源的响应结果
	 */
	public static String sendGet(String url, String param) {
		String result = "";
		BufferedReader in = null;
		try {
			// The separator is always added, so an empty param leaves a trailing '?'.
			String urlNameString = url + "?" + param;
			URL realUrl = new URL(urlNameString);
			// 打开和URL之间的连接
			URLConnection connection = realUrl.openConnection();
			// 设置通用的请求属性
			connection.setRequestProperty("accept", "*/*");
			connection.setRequestProperty("connection", "Keep-Alive");
			connection.setRequestProperty("user-agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
			// 建立实际的连接
			connection.connect();
			// 定义 BufferedReader输入流来读取URL的响应
			in = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				// Lines are joined with no separator, so line breaks in the body are dropped; the
				// reader decodes with the platform default charset.
				result += line;
			}
		} catch (Exception e) {
			System.out.println("发送GET请求出现异常！" + e);
			e.printStackTrace();
		}
		// 使用finally块来关闭输入流
		finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 向指定 URL 发送POST方法的请求
	 *
	 * @param url
	 *            发送请求的 URL
	 * @param param
	 *            请求参数，请求参数应该是 name1=value1&name2=value2 的形式。
	 * @return 所代表远程资源的响应结果
	 */
	public static String sendPost(String url, String param) {
		PrintWriter out = null;
		BufferedReader in = null;
		String result = "";
		Long startTime = System.currentTimeMillis();// 记录开始时间
		try {
			URL realUrl = new URL(url);
			// 打开和URL之间的连接
			java.net.HttpURLConnection conn = (java.net.HttpURLConnection) realUrl
					.openConnection();
			conn.setConnectTimeout(3 * 1000);
			// The connection must open within 3 s and each read may wait at most 5 s; a timeout
			// lands in the catch below, which returns whatever was read so far.
			conn.setReadTimeout(5 * 1000);
			conn.setUseCaches(false);
			// 发送POST请求必须设置如下两行
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// 获取URLConnection对象对应的输出流
			out = new PrintWriter(conn.getOutputStream());
			// 发送请求参数
			out.print(param);
			// flush输出流的缓冲
			out.flush();
			// 定义BufferedReader输入流来读取URL的响应
			in = new BufferedReader(
					new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				result += line;
			}
			// The status is read only after the body; HttpURLConnection throws from getInputStream
			// on an error status, so a 4xx or 5xx reply skips this log and ends in the catch.
			Debug.log(TAG, "RequestCode------>"+conn.getResponseCode());
			Long postTime = System.currentTimeMillis();// 记录结束时间
			// Elapsed milliseconds become seconds with two decimals, e.g. 1234 ms gives "1.23".
			Debug.log(TAG, "postTime----->"+String.format("%.2f", (postTime - startTime) / 1000.0));
		} catch (Exception e) {
			System.out.println("发送 POST 请求出现异常！" + e);
			e.printStackTrace();
		}
		// 使用finally块来关闭输出流、输入流
		finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}
}
