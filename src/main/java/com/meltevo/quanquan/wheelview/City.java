package com.meltevo.quanquan.wheelview;

/**
 * The region codes of the province and city currently chosen on the wheels.
 */
public class City {
	private String provinceCode;
	private String cityCode;

	public String getProvinceCode() {
		return provinceCode;
	}

	public void setProvinceCode(String provinceCode) {
		this.provinceCode = provinceCode;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}
}
