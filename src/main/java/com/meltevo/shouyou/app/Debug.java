/*
 * Writes verbose log lines only when isDebug is true, and nothing shown here changes it from
 * false.
 */
package com.meltevo.shouyou.app;

import android.util.Log;

public class Debug {
	private static boolean isDebug = false;
	    
	public static final void log(String tag, String msg){
		if(isDebug)
			Log.v(tag, msg);
	}

}
