package com.meltevo.shouyou.bean;

/** A game the user has started from the app, and when (epoch ms). */
public class InstalledGame {
	private int gameId;
	private String gameName;
	private String pkgName;
	private long time;
	private String icon;

	public InstalledGame(int gameId, String gameName, String pkgName, long time, String icon) {
		this.gameId = gameId;
		this.gameName = gameName;
		this.pkgName = pkgName;
		this.time = time;
		this.icon = icon;
	}
	public int getGameId() {
		return gameId;
	}
	public String getGameName() {
		return gameName;
	}
	public String getPkgName() {
		return pkgName;
	}
	public long getTime() {
		return time;
	}
	public String getIcon() {
		return icon;
	}
}
