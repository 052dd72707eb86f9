/*
 * Shows a list of APK files, each row with file name, app name, size in MB, icon and an install
 * button. A long press on any row switches the whole adapter into selection mode through the
 * shared checkAble flag. In that mode every row hides its button, shows a checkbox mirroring the
 * item's checked flag, and toggles that flag on tap. Each change calls notifyDataSetChanged, so
 * all visible rows rebind through bindView.
 */
package com.meltevo.shouyou.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltevo.shouyou.ApkInfo;
import com.meltevo.shouyou.R;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.app.Debug;

import java.util.List;

public class ApkListAdapter extends BaseAdapter {
	public static final String TAG = "ApkListAdapter";
	/**
	 * Public, so callers can leave selection mode; in this class only the long-press handler sets
	 * it, and only to true.
	 */
	public boolean checkAble = false;
	List<ApkInfo> data;
	LayoutInflater inflater;
	OnChooseListener listener;

	public ApkListAdapter(List<ApkInfo> data, OnChooseListener listener) {
		this.data = data;
		this.listener = listener;
		inflater = (LayoutInflater) AppContext.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			ViewHolder holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.sy_a_item_list_apk, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.ApkIcon);
			holder.apkName = (TextView) convertView.findViewById(R.id.ApkName);
			holder.appName = (TextView) convertView.findViewById(R.id.AppName);
			holder.size = (TextView) convertView.findViewById(R.id.ApkSize);
			holder.btn = (Button) convertView.findViewById(R.id.InstallBtn);
			holder.checkBox=(CheckBox) convertView.findViewById(R.id.checkBox);
			// The checkbox only displays state; keeping it unclickable lets the row's own click
			// listener receive the tap and flip the item's checked flag.
			holder.checkBox.setClickable(false);
			convertView.setTag(holder);
		}
		bindView(convertView, position);
		return convertView;
	}

	class ViewHolder {
		ImageView icon;
		TextView apkName;
		TextView size;
		TextView appName;
		Button btn;
		CheckBox checkBox;
	}

	private void bindView(View v, int location) {
		ViewHolder holder = (ViewHolder) v.getTag();
		final ApkInfo info = data.get(location);
		holder.apkName.setText(info.getFileName());
		holder.appName.setText(info.getAppName());
		// Converts bytes to megabytes with two decimals; for example, 5,242,880 bytes becomes
		// 5.00M.
		holder.size.setText(String.format("%.2f", (double) info.getSize() / (1024 * 1024)) + "M");
		holder.icon.setImageDrawable(info.getIcon());
		if (checkAble) {
			if(listener!=null){
				// Fires once for every row bound while in selection mode, so a single refresh can
				// call it many times.
				listener.onChoose();
				Debug.log(TAG, "checkable----->" + checkAble);
			}
			holder.btn.setVisibility(View.GONE);
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setChecked(info.isChecked());
			// 给listContentView装载的view的每一个item设置监听事件，当用户点击某一个item是实现数据集合中对应的item的选择和非选择状态的改变
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					info.setChecked(!info.isChecked());
					notifyDataSetChanged();
				}
			});
		} else {
			holder.btn.setVisibility(View.VISIBLE);
			holder.checkBox.setVisibility(View.GONE);
		}
		holder.btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				AppContext.getInstance().installApk(info.getFile());
			}
		});

		v.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				// Turning on selection mode and refreshing makes every visible row switch to its
				// checkbox, with the pressed row already checked.
				checkAble = true;
				info.setChecked(true);
				notifyDataSetChanged();
				// The long press is reported as consumed, so lifting the finger does not also click
				// the row and uncheck it again.
				return true;
			}
		});

	}
	
	public interface OnChooseListener{
		void onChoose();
	}
}
