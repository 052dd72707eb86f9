/*
 * The shop's main screen. It hosts ShopExchangeFragment in the content area and routes taps from
 * the back and profile controls, four recommended-item images and three help entries. The images
 * and their uri strings are public static fields, so code outside this class can fill them.
 * Nothing here assigns uri1 to uri4. Tapping an image opens ShoppingDetailActivity with the text
 * after the last "/" of the matching uri as the gid extra.
 */
package com.meltevo.quanquan.shop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;

import com.meltevo.quanquan.myinfo.MyInfoActivity;
import com.meltevo.shouyou.R;
import com.meltevo.shouyou.app.AppContext;
import com.loopj.android.image.SmartImageView;

public class ShopActivity extends FragmentActivity implements OnClickListener {

	private LinearLayout ll_how, ll_faq, ll_help;
	private LinearLayout header1;
	private LinearLayout header2;
	/**
	 * Static, so these references outlive this activity and are replaced on each onCreate.
	 */
	public static SmartImageView img1, img2, img3, img4;
	/**
	 * Each is read only when its image is tapped; a null value leads to the caught exception below
	 * and nothing opens.
	 */
	public static String uri1, uri2, uri3, uri4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cy_t_shop_main);
		AppContext.getInstance().addActivity(this);

		header1 = (LinearLayout) findViewById(R.id.shop_main_header1);
		header2 = (LinearLayout) findViewById(R.id.shop_main_header2);
		findViewById(R.id.shop_main_exchange_help).setOnClickListener(this);
		findViewById(R.id.shop_main_how_obtain_point).setOnClickListener(this);
		findViewById(R.id.shop_main_faq).setOnClickListener(this);

		img1 = (SmartImageView) findViewById(R.id.shop_recommend1);
		img2 = (SmartImageView) findViewById(R.id.shop_recommend2);
		img3 = (SmartImageView) findViewById(R.id.shop_recommend3);
		img4 = (SmartImageView) findViewById(R.id.shop_recommend4);

		img1.setOnClickListener(this);
		img2.setOnClickListener(this);
		img3.setOnClickListener(this);
		img4.setOnClickListener(this);
		findViewById(R.id.shop_main_human).setOnClickListener(this);

		// The fragment is given both header layouts, so it can work with views owned by this
		// activity. A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction ft = manager.beginTransaction();
			// The header layouts are created before this call and passed into the fragment's
			// constructor.
			ft.add(R.id.shop_main_content,new ShopExchangeFragment(header1, header2));
			ft.commit();
		}

		findViewById(R.id.shop_main_back_ll).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shop_main_back_ll:
			finish();
			break;
		case R.id.shop_main_human:
			Intent intent = new Intent(this, MyInfoActivity.class);
			startActivity(intent);
			// Finishes so the shop is not left under the profile screen.
			finish();
			break;
		case R.id.shop_recommend1:
			try {
				Intent intent1 = new Intent(this, ShoppingDetailActivity.class);
				// Takes everything after the last slash; for example "a/b/57" gives "57". With no
				// slash, lastIndexOf returns -1, so the whole string is used.
				String id1 = uri1.substring(uri1.lastIndexOf("/") + 1,
						uri1.length());
				intent1.putExtra("gid", id1);
				System.out.println("id:" + id1);
				startActivity(intent1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.shop_recommend2:
			try {
				Intent intent2 = new Intent(this, ShoppingDetailActivity.class);
				String id2 = uri2.substring(uri2.lastIndexOf("/") + 1,
						uri2.length());
				intent2.putExtra("gid", id2);
				System.out.println("id:" + id2);
				startActivity(intent2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.shop_recommend3:
			try {
				Intent intent3 = new Intent(this, ShoppingDetailActivity.class);
				String id3 = uri3.substring(uri3.lastIndexOf("/") + 1,
						uri3.length());
				intent3.putExtra("gid", id3);
				System.out.println("id:" + id3);
				startActivity(intent3);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.shop_recommend4:
			try {
				Intent intent4 = new Intent(this, ShoppingDetailActivity.class);
				String id4 = uri4.substring(uri4.lastIndexOf("/") + 1,
						uri4.length());
				intent4.putExtra("gid", id4);
				startActivity(intent4);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.shop_main_exchange_help:
			// The three help entries share ExchangeHelpActivity and differ only in the type extra:
			// "3" here, "1" for obtaining points, "2" for the FAQ.
			Intent intent5 = new Intent(this, ExchangeHelpActivity.class);
			intent5.putExtra("type", "3");
			startActivity(intent5);
			break;
		case R.id.shop_main_how_obtain_point:
			Intent intent6 = new Intent(this, ExchangeHelpActivity.class);
			intent6.putExtra("type", "1");
			startActivity(intent6);
			break;
		case R.id.shop_main_faq:
			Intent intent7 = new Intent(this, ExchangeHelpActivity.class);
			intent7.putExtra("type", "2");
			startActivity(intent7);
			break;
		}
	}

}
