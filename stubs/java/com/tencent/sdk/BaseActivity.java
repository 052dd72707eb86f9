// Small stand-in for the app's own QQ base activity (package com.tencent.sdk, not part of the QQ
// SDK): an Activity that makes sure AppContext.mTencent exists. It sets no content view.
package com.tencent.sdk;

import android.app.Activity;

import com.meltevo.shouyou.app.AppContext;
import com.tencent.tauth.Tencent;

public class BaseActivity extends Activity {

	/** Creates the shared Tencent instance when there is none yet. */
	public void checkTencentInstance() {
		if (AppContext.mTencent == null) {
			AppContext.mTencent = Tencent.createInstance(AppContext.mAppid, getApplicationContext());
		}
	}
}
