package com.meltevo.shouyou.bean;

/** The logged-in account: its name and the session the server gave it. */
public class User {
	private String name;
	private String sessionid;

	public User(String name, String sessionid) {
		this.name = name;
		this.sessionid = sessionid;
	}
	public String getName() {
		return name;
	}
	public String getSessionid() {
		return sessionid;
	}
}
