package com.meltevo.shouyou.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose ImageViews also take an http(s) URL, loaded through Universal-Image-Loader.
 * Texts, Integers and values bound to Buttons are set as text by SimpleAdapter itself.
 */
public class SimpleImgTextAdapter extends SimpleAdapter {

	public SimpleImgTextAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		if (value != null && (value.startsWith("http://") || value.startsWith("https://"))) {
			ImageLoader.getInstance().displayImage(value, v);
		} else {
			super.setViewImage(v, value);
		}
	}
}
