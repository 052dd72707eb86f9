/*
 * Holds one delivery address as plain strings. They are set once in the constructor and only read
 * back through getters.
 */
package com.meltevo.quanquan.shop;

/**
 * One delivery address of the user (a data bean, never started as a screen). isdefault is "1"
 * for the default address.
 */
public class AddressInfoActivity {
	private String id;
	private String receiverName;
	private String phone;
	private String province;
	private String urban;
	private String distr;
	private String detail;
	private String isdefault;

	/**
	 * The arguments follow field order: id, receiver name and phone, then the region from province
	 * through urban and distr, then the detail line and the default flag. Swapping two of these
	 * strings still compiles, so check the order at every call.
	 */
	public AddressInfoActivity(String id, String receiverName, String phone, String province,
			String urban, String distr, String detail, String isdefault) {
		this.id = id;
		this.receiverName = receiverName;
		this.phone = phone;
		this.province = province;
		this.urban = urban;
		this.distr = distr;
		this.detail = detail;
		this.isdefault = isdefault;
	}

	public String getId() {
		return id;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public String getPhone() {
		return phone;
	}

	public String getProvince() {
		return province;
	}

	public String getUrban() {
		return urban;
	}

	public String getDistr() {
		return distr;
	}

	public String getDetail() {
		return detail;
	}

	public String getIsdefault() {
		return isdefault;
	}
}
