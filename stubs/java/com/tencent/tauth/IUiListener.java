// Small stand-in for the Tencent QQ SDK (not the real one): callback for sign-in and share results.
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
