package com.meltevo.quanquan.wheelview;

/**
 * One province, city or district: its region code and its name.
 */
public class MyRegion {
	private String id;
	private String name;

	public MyRegion(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
