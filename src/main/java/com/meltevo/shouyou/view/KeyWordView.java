/*
 * A LinearLayout whose three constructors pass straight to the parent, holding an inner TextView
 * subclass and an init method that takes a list of keyword strings.
 */
package com.meltevo.shouyou.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class KeyWordView extends LinearLayout{
	
	@SuppressLint("NewApi")
	public KeyWordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public KeyWordView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeyWordView(Context context) {
		super(context);
	}

	
	class KeyWordText extends TextView{

		public KeyWordText(Context context) {
			super(context);
		}
		
	}
	
	
	public void init(List<String> keyWords){
		
	}
	
	
}
