package com.meltevo.quanquan.shop;

/**
 * One phone contact: a display name and its number (digits only). A data bean, never started as
 * a screen.
 */
public class ContactsInfoActivity {
	private String name;
	private String phoneNum;

	public ContactsInfoActivity(String name, String phoneNum) {
		this.name = name;
		this.phoneNum = phoneNum;
	}

	public String getName() {
		return name;
	}

	public String getPhoneNum() {
		return phoneNum;
	}
}
