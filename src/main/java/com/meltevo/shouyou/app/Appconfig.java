/*
 * Stores app settings as Java properties in a file named "config" inside the app's private
 * "config" directory. Each getProperty reads the whole file again. Each setProperty reads the
 * file, changes one key and writes the whole file back, so no copy is kept in memory between
 * calls.
 */
package com.meltevo.shouyou.app;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Properties;

public class Appconfig {
	
	private static final String TAG="Appconfig";
	private static Appconfig appConfig;
	
	private Context mContext;
	private static final String APP_CONFIG_DIR = "config";

	public Appconfig(){
		
	}
	/**
	 * Only the first context passed in is kept, and later contexts are ignored.
	 */
	public static Appconfig getInstance(Context context){
		if(appConfig==null){
			appConfig = new Appconfig();
			appConfig.mContext = context;
		}
		return appConfig;
	}
	
	
	/**
	 * A missing or unreadable file gives an empty Properties object. The exception that close
	 * throws when no stream was opened is swallowed.
	 */
	private Properties getProperties() {
		FileInputStream fis = null;
		Properties props = new Properties();
		try {
			// 读取config
			File dirConf = mContext.getDir(APP_CONFIG_DIR, Context.MODE_PRIVATE);
			Log.v(TAG,"Path------>"+dirConf.getName());
			fis = new FileInputStream(dirConf.getPath()+ File.separator+ "config");
			props.load(fis);
		} catch (Exception e) {
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
		return props;
	}

	private void setProperties(Properties p) {
		Log.v(TAG,"setProperties()");
		FileOutputStream fos = null;
		try {
			File dirConf = mContext.getDir(APP_CONFIG_DIR, Context.MODE_PRIVATE);
			File conf = new File(dirConf, "config");
			fos = new FileOutputStream(conf);
			// The header comment written into the file is the current date string.
			p.store(fos, new Date().toString());
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	public String getProperty(String key) {
		Log.v(TAG,"getProperty()");
		Properties props = getProperties();
		// props is never null here, so a missing key returns null from getProperty.
		return (props != null) ? props.getProperty(key) : null;
	}

	public void setProperty(String key, String value) {
		Log.v(TAG,"setProperty()");
		Properties props = getProperties();
		// Properties.put rejects a null key or value with NullPointerException.
		props.put(key, value);
		setProperties(props);
	}
}
