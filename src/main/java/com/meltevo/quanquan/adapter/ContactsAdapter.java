/*
 * Shows contacts in a list view. getCount, getItem and getView all index the list given to the
 * constructor, and getView reuses the platform's two-line row, putting the name in text1 and the
 * number in text2.
 */
package com.meltevo.quanquan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meltevo.quanquan.shop.ContactsInfoActivity;

import java.util.List;

/**
 * Rows of the contact picker: row p shows the name and number of item p of the list.
 */
public class ContactsAdapter extends BaseAdapter {
	private List<ContactsInfoActivity> list;
	private LayoutInflater inflater;

	public ContactsAdapter(Context context, List<ContactsInfoActivity> list) {
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list reports zero rows, so the list view then asks getView for no position.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position also serves as the id, so ids follow the list order rather than the
		// contact.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a new row is inflated. A recycled convertView already holds both text views and
		// only gets new texts.
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		ContactsInfoActivity info = list.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(info.getName());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(info.getPhoneNum());
		return convertView;
	}
}
