/*
 * Acts as the app-wide Application object and holds process state in static fields: the game maps,
 * the signed-in user and the newest server version. onCreate sets up the shared instance, starts
 * an auto-login from the last saved account on a background thread, sets up the image loader, and
 * loads saved download records into downloadGames. getGameState first checks the installed-package
 * table kept by InstalledAppInfoService, then falls back to downloadGames. The other methods cover
 * network checks, starting or installing games, the play list, toasts, and closing the tracked
 * activities before the process exits.
 */
package com.meltevo.shouyou.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevo.shouyou.R;
import com.meltevo.shouyou.bean.GameInfo;
import com.meltevo.shouyou.bean.InstalledGame;
import com.meltevo.shouyou.bean.User;
import com.meltevo.shouyou.bean.Users;
import com.meltevo.shouyou.service.InstalledAppInfoService;
import com.meltevo.shouyou.util.GameInfoDao;
import com.meltevo.shouyou.util.InstalledPackage;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.tauth.Tencent;

import com.meltevo.shouyou.util.Common;
import com.meltevo.shouyou.util.GetData;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppContext extends Application {
	public static final  String TAG="AppContext";
	
	public static final String DEFAULT_IMAGE_CACHE_PATH = "";
	public static final int NETTYPE_WIFI = 0x01;
	public static final int NETTYPE_WAP = 0x02;
	public static final int NETTYPE_NONE = 0x00;
	/**
	 * onCreate sets this field, and getInstance then returns that shared object to static callers
	 * such as getGameState and toastMsg.
	 */
	private static AppContext appContext;
	public static AppContext getInstance(){
		if(appContext == null){
			appContext = new AppContext();
		}
		return appContext;
	}
	public static   Tencent mTencent;
	 public static String mAppid = "YOUR_QQ_APP_ID"; 
	/**
	 * Keyed by game id. onCreate replaces this empty array with the records from GameInfoDao, and
	 * getGameState reads the stored state from it.
	 */
	public static SparseArray<GameInfo> downloadGames = new SparseArray<GameInfo>();
	public static  SparseArray<GameInfo> allGames = new SparseArray<GameInfo>();
	/**
	 * Static, so the signed-in user is shared by every instance. Only setInfo writes it and Logout
	 * clears it.
	 */
	private static User info;
	//监测是否有升级版本
	public static String latestVersion;
	
	/**
	 * Set by setToLogined and by the login thread, and reset by Logout.
	 */
	private boolean isLogined = false;
	@Override
	public void onCreate() {
		appContext = this;
		Users users = new Users(this); //获取用户列表
		JSONArray userlist = users.getUser();
		User user = getInfo();
		// Auto-login runs only when no user is in memory and a saved list exists. It uses the last
		// entry, which Users.addUser makes the most recently added account. With an empty list,
		// opt returns null and the cast object throws, so the catch runs and no login starts.
		if (user == null && userlist != null) { //自动登录
			String username = "",pwd = "";
			try {
				username = ((JSONObject)userlist.opt(userlist.length()-1)).optString("username");
				pwd = ((JSONObject)userlist.opt(userlist.length()-1)).optString("password");
				// The login runs on its own thread, so onCreate returns before it ends and
				// isLogined can still be false right after startup.
				loginToService(username,pwd);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		initImageLoader(this);
		GameInfoDao dao = new GameInfoDao(this);
		// This replaces the empty array from the field initializer, so it must run before
		// getGameState can see any download state.
		downloadGames =dao.getdownloadGames();
		super.onCreate();
	}
	public boolean isNetworkConnected(){
		ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, and that counts as not
		// connected.
		return (ni != null && ni.isConnectedOrConnecting());
		
	}
	
	/**
	 * WIFI maps to NETTYPE_WIFI, and mobile with non-empty extra info maps to NETTYPE_WAP. Mobile
	 * with empty extra info, any other type, and no active network all give NETTYPE_NONE.
	 */
	public  int getNetworkType(){
		int netType = NETTYPE_NONE;
		ConnectivityManager connectivityManager =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			int nType = networkInfo.getType();
			if (nType == ConnectivityManager.TYPE_WIFI) 
				 netType = NETTYPE_WIFI;
				
			else if(nType == ConnectivityManager.TYPE_MOBILE){
					String extraInfo = networkInfo.getExtraInfo();
					if(!TextUtils.isEmpty(extraInfo))
						netType = NETTYPE_WAP;
				}
				
			} else
				netType = NETTYPE_NONE;
		return netType;
	}
	
	

	public static boolean isNeedToUpdate(){//判断是否需要升级
		String localVersion ="1.0";
			// This compares strings by character, not by number. With latestVersion "1.1" the
			// result is negative, so it returns true; with "1.0" it returns false. latestVersion
			// must be set first, because compareTo(null) throws NullPointerException.
			return localVersion.compareTo(latestVersion)<0;
	}
	public boolean isLogined(){
		return isLogined;
	}
	public void setToLogined(){
		isLogined = true;
	}
	
	/**
	 * This clears only the in-memory user and flag. The accounts saved by Users stay, so the next
	 * onCreate still auto-logs in.
	 */
	public void Logout(){
		info = null;
		isLogined = false;
	}
	
	/***
	 * 判断程序是否在前台
	 * @param pkgName
	 * @return false 代表不是, true 代表是前台
	 */
	public boolean isRunningForeground(String pkgName){
		 
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE); 
		// Only the top task is fetched, and its top activity's package is compared with pkgName.
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity; 
		String currentPackageName = cn.getPackageName(); 
		if(!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(pkgName)) 
	 
		{
		return true; 
		}
	 
		return false; 
	}
	public boolean isThisAppRunningForeground(){
		return isRunningForeground(getPackageName());
	}
	
	 /**
	  * Sets lower thread priority, one cached size per image in memory, MD5-hashed disk file names
	  * and a 50 MB disk cap. LIFO order makes the newest requests load first. This must run before
	  * any ImageLoader.getInstance() use.
	  */
	 public static void initImageLoader(Context context) {
	        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
	                .threadPriority(Thread.NORM_PRIORITY - 2)
	                .denyCacheImageMultipleSizesInMemory()
	                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
	                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
	                .tasksProcessingOrder(QueueProcessingType.LIFO)
	                .build();
	        // Initialize ImageLoader with configuration.
	        ImageLoader.getInstance().init(config);
	    }

public static void deleteApk(String file){
	deleteApk(new File(file));
}
/**
 * A missing file is skipped, and the boolean result of delete is ignored.
 */
public static void deleteApk(File file){
	if(file.exists())
		file.delete();
}



public void startApp(String pkgName) {
	try {
	Intent intent = InstalledPackage.getStartIntent(this, pkgName);
	intent.setAction(Intent.ACTION_MAIN);  //添加附加信息
	intent.addCategory(Intent.CATEGORY_LAUNCHER); //添加附加信息
	// Any exception, such as a missing launch intent for the package, is caught and shown as a
	// short toast instead.
	startActivity(intent);  //打开应用程序主功能
	} catch (Exception e) {
	Toast.makeText(this, "-_-!打开出错,此游戏可能被卸载了", Toast.LENGTH_SHORT).show(); 
	}
	
}


public void installApk(String apkFilePath) {
	File file = new File(apkFilePath);
	Debug.log(TAG, apkFilePath);
	installApk(file);
}

/**
 * Returns false for a null or missing file and opens nothing. NEW_TASK is needed because the
 * activity is started from the Application context, not from an Activity.
 */
public boolean installApk(File apkFile) {
	if (apkFile != null && apkFile.exists()) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		startActivity(intent);
		return true;
	}
	return false;
}



public boolean isAppInstalled(String pkgName) {
	// The result depends on InstalledAppInfoService.installInfos being filled, keyed by package
	// name.
	return InstalledAppInfoService.installInfos.containsKey(pkgName);
}

/**
 * Installed beats any download record. For example, a game with id 12 that is not installed but
 * has a paused record in downloadGames returns GAME_STATE_PAUSE, and with no record it returns
 * GAME_STATE_NODOWN.
 */
public static int getGameState(GameInfo gameInfo){
	Debug.log(TAG, "getGameState");
	if(getInstance().isAppInstalled(gameInfo.getPkgName())){
		return GameInfo.GAME_STATE_INSTALLED;
	}else{
		GameInfo downloadGame = AppContext.getInstance().downloadGames.get(gameInfo.getGameid());
		if(downloadGame != null ){
			return downloadGame.getState();
		}else{
			return GameInfo.GAME_STATE_NODOWN;
		}
		
	}
}

public  User getInfo() {
	return info;
}

public   void setInfo(User usr) {
	// A null user, or one without a session id, leaves the current user in place.
	if (usr!=null && usr.getSessionid()!=null){
		info = usr;
	}
}

/**
 * Activities registered through addActivity, so exit can finish all of them.
 */
private List<Activity> activityList = new LinkedList<Activity>();

public void addActivity( Activity activity)
{
    // Activities finished since the last call leave the list here, so closed screens are not
    // kept for the whole life of the app.
    for (Iterator<Activity> it = activityList.iterator(); it.hasNext();) {
        if (it.next().isFinishing()) {
            it.remove();
        }
    }
    activityList.add(activity); 
}

public void exit(){
    for(Activity activity:activityList) 
    {
        activity.finish();
    }
    // Every tracked activity is finished first, then the whole process ends.
    System.exit(0);
}

public void loginToService(String name , String pwd){ 
	new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String result;
	               	// A TreeMap keeps the request parameters sorted by key, and the password is
	               	// sent only as its MD5 hash.
	               	final Map<String,String> map = new TreeMap<String,String>();
	            	map.put("api", "login");
	             	map.put("username" , name);
	             	map.put("password", Common.MD5(pwd));   
					result = GetData.post(map);
					JSONObject json = new JSONObject(result);
					// Success requires state == 1 and a data.sessionid. Any other reply, or any
					// exception, leaves the login state unchanged and only prints the error.
					if(json.getInt("state")==1){
						String sessionid=json.optJSONObject("data").getString("sessionid");
						setInfo(new User(name,sessionid));
						isLogined = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
}


public void addToPlayList(GameInfo gameInfo){
	Debug.log(TAG, "save----->" +gameInfo.getPkgName());
	// The current time in milliseconds is saved as the play time of this entry.
	InstalledGame game = new InstalledGame(gameInfo.getGameid(),gameInfo.getName(),
			gameInfo.getPkgName(),System.currentTimeMillis(), gameInfo.getIconurl());
	GameInfoDao dao = new GameInfoDao(this);
	dao.savePlaylist(game);
	
	
}



/**
 * Builds the custom toast layout but does not show it; the caller must call show(). It sits at the
 * top centre, 80 pixels down.
 */
public static Toast toastMsg(String data, int showTime){
	Context context = AppContext.getInstance();
	Toast result = new Toast(context);
	LayoutInflater inflater = 
            (LayoutInflater)context.getSystemService
                      (Context.LAYOUT_INFLATER_SERVICE);
	View v = inflater.inflate(R.layout.sy_a_toast, null);
	TextView tv  = (TextView)v.findViewById(R.id.message);
	tv.setText(data);
	result.setView(v);
	result.setDuration(showTime);
	result.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 80);
	return result;
}

public void showMsg(String msg,int time){
	// The toast is shown at once in the standard system style.
	Toast.makeText(this, msg, time).show();
}

}
