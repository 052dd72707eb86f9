/*
 * Holds one game's catalog data, such as name, package, sizes and URLs, together with its download
 * state, progress and listener. The state field uses the GAME_STATE_* codes, and a new object
 * starts at GAME_STATE_NODOWN. setData fills the catalog fields in one call and derives the local
 * apk path from the game name.
 */
package com.meltevo.shouyou.bean;

import android.os.Environment;

import com.meltevo.shouyou.util.DownloadManager;

public class GameInfo {
	/**
	 * State codes kept in state and returned by AppContext.getGameState. GAME_STATE_INSTALLED is
	 * reported from the installed-package table, not from a stored value.
	 */
	public static final int GAME_STATE_NODOWN = 0x00;
	public static final int GAME_STATE_DOWNING = 0x01;
	public static final int GAME_STATE_PAUSE = 0x02;
	public static final int GAME_STATE_DOWNED = 0x03;
	public static final int GAME_STATE_REFRESH = 0x04;
	public static final int GAME_STATE_INSTALLED = 0x05;
	public static final int GAME_STATE_DOWN_ERROR = 0x06;
	public static final int GAME_STATE_DOWN_WAIT = 0x07;


	private String serverTime;
	private int serverId;
	
	private String name; //游戏名称
	private int downno; //下载量
	private String type; //游戏类型
	private String edition;//游戏版本
	private float score;//游戏评分
	private String downurl;
	private String description;//游戏描述
	private String iconurl; //游戏图片地址
	private int gameid;
	
	private String etag;
	/**
	 * These are plain ints, so values above Integer.MAX_VALUE cannot be held.
	 */
	private int size;
	private int completeSize;
	private String pkgName;
	private int pkgSize;
	private String localpath;//安装包存储路径
	private int state;
	/**
	 * Each game holds its own download listener reference.
	 */
	private DownloadManager.DownloadListener listener;
	
	
	
	
	public String getServerTime() {
		return serverTime;
	}
	public void setServerTime(String serverTime) {
		this.serverTime = serverTime;
	}
	public int getServerId() {
		return serverId;
	}
	public void setServerId(int serverId) {
		this.serverId = serverId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getDownno() {
		return downno;
	}
	public void setDownno(int downno) {
		this.downno = downno;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getEdition() {
		return edition;
	}
	public void setEdition(String edition) {
		this.edition = edition;
	}
	public float getScore() {
		return score;
	}
	public void setScore(float score) {
		this.score = score;
	}
	public String getDownurl() {
		return downurl;
	}
	public void setDownurl(String url) {
		// The URL is trimmed, so a null argument throws NullPointerException.
		this.downurl = url.trim();
	}
	/**
	 * iconurl and url are trimmed, so both must be non-null. The local path is derived from name
	 * after the state is set.
	 */
	public void setData(int gameid,String name,String pkgname,int pkgSize,String iconurl,
			int downno,String type,String edition,float score,String url,String description,int state){
		this.gameid=gameid;
		this.name=name;
		this.pkgName=pkgname;
		this.pkgSize=pkgSize;
		this.iconurl=iconurl.trim();
		this.downno=downno;
		this.type=type;
		this.edition=edition;
		this.score=score;
		this.downurl=url.trim();
		this.description=description;
		setState(state);
		// For example, the name "Foo" gives <external storage>/QuanQuanGame/Foo.apk, so two games
		// with the same name share one path.
		setLocalpath(getGamePath(name));
	}
	
	
	public int getGameid() {
		return gameid;
	}
	public void setGameid(int gameid) {
		this.gameid = gameid;
	}
	
	
	public String getPkgName() {
		return pkgName;
	}
	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}
	public int getPkgSize() {
		return pkgSize;
	}
	public void setPkgSize(int pkgSize) {
		this.pkgSize = pkgSize;
	}
	public String getIconurl() {
		return iconurl;
	}
	public void setIconurl(String iconurl) {
		this.iconurl = iconurl.trim();
	}
	public String getLocalpath() {
		return localpath;
	}
	public void setLocalpath(String localpath) {
		this.localpath = localpath;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public GameInfo() {
		state = GAME_STATE_NODOWN;
	}
	public static String getGamePath(String gamename){
		// The path depends only on the name and the external storage root.
		return Environment.getExternalStorageDirectory().getPath()+"/QuanQuanGame/"+gamename+".apk";
	}
	public String getEtag() {
		return etag;
	}
	public void setEtag(String etag) {
		this.etag = etag;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public int getCompleteSize() {
		return completeSize;
	}
	public void setCompleteSize(int completeSize) {
		this.completeSize = completeSize;
	}
	public DownloadManager.DownloadListener getListener() {
		return listener;
	}
	public void setListener(DownloadManager.DownloadListener listener) {
		this.listener = listener;
	}
	
	
	
	
}
