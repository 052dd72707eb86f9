/*
 * Shows a grid of shop goods: each cell is inflated from a layout, and a holder stored in its tag
 * keeps the image, name and price views so recycled cells are refilled without looking them up
 * again. When the footer flag is on, the slot at the list's last index is drawn with one lazily
 * built footer view instead of a goods cell. Clicks on the footer go to a listener that callers
 * may set at any time. Callers drive the footer's status through setFooterViewStatus, but every
 * redraw of that slot resets it to idle.
 */
package com.meltevo.quanquan.adapter;

import android.app.Activity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meltevo.quanquan.loadformore.FooterView;
import com.meltevo.quanquan.shop.ShopHotgoodsInfoActivity;
import com.meltevo.shouyou.R;
import com.loopj.android.image.SmartImageView;

import java.util.List;

public class ShopGridAdapter extends BaseAdapter{

	private List<ShopHotgoodsInfoActivity> goodsList;
	private Activity activity;
	private LayoutInflater inflater;
	
	/**
	 * When true, the slot at goodsList.size()-1 shows the footer rather than that goods item.
	 */
	private boolean footerViewEnable = false;
	private String footerviewItem;
	/**
	 * Stays null until the footer slot is first drawn, so setFooterViewStatus does nothing before
	 * then; after that the same instance is returned for every footer draw.
	 */
	private FooterView footerView;
	/**
	 * Read when the click happens, not when the footer is built, so setting or replacing it later
	 * still takes effect.
	 */
	private View.OnClickListener footerClickListener;
	public ShopGridAdapter(Activity activity, List<ShopHotgoodsInfoActivity> goodsInfo) {
		super();
		inflater = LayoutInflater.from(activity);
		this.goodsList = goodsInfo;
		this.activity = activity;
	}

	
	public boolean isFooterViewEnable() {
		return footerViewEnable;
	}


	public void setFooterViewEnable(boolean footerViewEnable) {
		this.footerViewEnable = footerViewEnable;
	}
	
	public void setOnFooterViewClickListener(View.OnClickListener l){
		footerClickListener = l;
	}
	
	/**
	 * Gives the footer half the screen width, so a 1080-pixel display yields a 540-pixel footer.
	 */
	private int getDisplayWidth(Activity activity){
		Display display = activity.getWindowManager().getDefaultDisplay();
		return display.getWidth();
	}
	
	public FooterView getFooterView() {
		return footerView;
	}
	
	public void setFooterViewStatus(int status){
		if(footerView!=null){
			footerView.setStatus(status);
		}
	}
	@Override
	public int getCount() {
		// A null or empty list counts as zero cells.
		return (goodsList != null && goodsList.size() > 0) ? goodsList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(footerViewEnable && position == goodsList.size()-1){
			if(footerView == null){
				footerView = new FooterView(activity);
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(getDisplayWidth(activity)/2, AbsListView.LayoutParams.WRAP_CONTENT);
				footerView.setLayoutParams(layoutParams);
				footerView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(footerClickListener != null){
							footerClickListener.onClick(v);
						}
					}
				});
			}
			// Every draw of this slot puts the footer back to idle, overwriting any status set
			// earlier.
			setFooterViewStatus(FooterView.STATUS_IDLE);
			return footerView;
		}else{
			
			ViewHolder holder;
			// The footer carries no holder, so a recycled footer is not reused as a goods cell.
			if(convertView == null || convertView == footerView){
				convertView = inflater.inflate(R.layout.cy_t_shop_exchange_gv_item, null);
				holder = new ViewHolder();
				holder.img = (SmartImageView) convertView.findViewById(R.id.shop_hotgoods_image);
				holder.tv_name = (TextView) convertView.findViewById(R.id.shop_hotgoods_name);
				holder.tv_price = (TextView)convertView.findViewById(R.id.shop_tv_point);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// Any exception while filling the cell, such as a position past the list end, is
			// printed and the cell is returned still showing whatever a recycled view held.
			try{
				if(goodsList.get(position) != null){
					holder.tv_name.setText(goodsList.get(position).getName());
					holder.img.setImageUrl(goodsList.get(position).getImgAddr());
					holder.tv_price.setText(goodsList.get(position).getPrice());
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * Kept as the view's tag so a recycled cell finds its child views without another lookup.
	 */
	class ViewHolder{
		SmartImageView img;
		TextView tv_name, tv_price;
	}
	
}
