/*
 * Holds the install flags of one package, installed and needs update, with its name and edition.
 * The flags default to false and the strings to null.
 */
package com.meltevo.shouyou.bean;

public class InstalledInfoBean {
	private boolean isInstalled = false ;
	private boolean isNeedUpdate = false;
	private String  pkgName = null ;
	private String edition = null;
	
	public boolean isInstalled() {
		return isInstalled;
	}
	public void setInstalled(boolean isInstalled) {
		this.isInstalled = isInstalled;
	}
	public String getPkgName() {
		return pkgName;
	}
	public void setPkgName(String pkgName) {
		// The name is trimmed so lookups match, and a null name throws NullPointerException.
		this.pkgName = pkgName.trim();
	}
	public String getEdition() {
		return edition;
	}
	public void setEdition(String edition) {
		this.edition = edition;
	}
	public boolean isNeedUpdate() {
		return isNeedUpdate;
	}
	public void setNeedUpdate(boolean isNeedUpdate) {
		this.isNeedUpdate = isNeedUpdate;
	}
}
