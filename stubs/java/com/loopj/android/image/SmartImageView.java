// Small stand-in for the SmartImageView library (com.loopj.android.image), not the real one:
// an ImageView whose setImageUrl hands the download and display on to Universal-Image-Loader.
package com.loopj.android.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class SmartImageView extends ImageView {

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Loads the image off the main thread and shows it; a bad or missing URL never throws. */
	public void setImageUrl(String url) {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			return;
		}
		try {
			loader.displayImage(url, this);
		} catch (RuntimeException e) {
			// a URL the loader cannot handle leaves the view as it is
		}
	}
}
