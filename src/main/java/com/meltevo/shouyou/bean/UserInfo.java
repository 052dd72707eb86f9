/*
 * Holds a profile fixed at construction: a numeric uid plus username, realname, phone, email and
 * idcard strings.
 */
package com.meltevo.shouyou.bean;

/** The user's profile as the server keeps it. */
public class UserInfo {
	private int uid;
	private String username;
	private String realname;
	private String phone;
	private String email;
	private String idcard;

	/**
	 * The uid comes first as an int, then the five strings in field order.
	 */
	public UserInfo(int uid, String username, String realname, String phone,
			String email, String idcard) {
		this.uid = uid;
		this.username = username;
		this.realname = realname;
		this.phone = phone;
		this.email = email;
		this.idcard = idcard;
	}
	public String getUsername() {
		return username;
	}
	public String getRealname() {
		return realname;
	}
	public String getPhone() {
		return phone;
	}
	public String getEmail() {
		return email;
	}
	public String getIdcard() {
		return idcard;
	}
}
