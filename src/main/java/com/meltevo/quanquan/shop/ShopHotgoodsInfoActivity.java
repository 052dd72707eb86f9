package com.meltevo.quanquan.shop;

/**
 * One shop goods entry (a data bean, never started as a screen). Goods lists fill name, id,
 * price and imgAddr; recommendation banners fill uri and imgAddr.
 */
public class ShopHotgoodsInfoActivity {
	private String name;
	private String id;
	private String price;
	private String uri;
	private String imgAddr;

	public ShopHotgoodsInfoActivity(String name, String id, String price, String uri, String imgAddr) {
		this.name = name;
		this.id = id;
		this.price = price;
		this.uri = uri;
		this.imgAddr = imgAddr;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public String getPrice() {
		return price;
	}

	public String getUri() {
		return uri;
	}

	public String getImgAddr() {
		return imgAddr;
	}
}
