/*
 * Pairs a list position with a Handler as public fields, with no logic.
 */
package com.meltevo.shouyou.bean;

import android.os.Handler;

public class ListRefreshInfo {
	public int position;
	public Handler mHandler;
}
