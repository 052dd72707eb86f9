/*
 * Keeps a title, url and content together, fixed at construction and read through getters only.
 */
package com.meltevo.shouyou.bean;

/** A saved forum page. */
public class BBSMark {
	private String title;
	private String url;
	private String content;

	public BBSMark(String title, String url, String content) {
		this.title = title;
		this.url = url;
		this.content = content;
	}
	public String getTitle() {
		return title;
	}
	public String getUrl() {
		return url;
	}
	public String getContent() {
		return content;
	}
}
