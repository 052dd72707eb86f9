/*
 * Holds the permission name for automatic login as a constant.
 */
package com.meltevo.shouyou;

public final class Manifest {
	
	public static final class permission {
		/**
		 * 自动登陆的权限
		 */
		public static final String AUTO_LOGIN="com.shuyou.permission.AUTO_LOGIN";
	}
}
