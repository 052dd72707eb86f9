package com.meltevo.shouyou.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SimpleAdapter;

import com.meltevo.shouyou.R;
import com.meltevo.shouyou.task.TaskDetailActivity;
import com.meltevo.shouyou.view.SimpleImgTextAdapter;

import java.util.List;
import java.util.Map;

/**
 * Task rows: icon (URL), name and explanation, plus the TaskDetail button that opens
 * TaskDetailActivity with the row's "tid". A closed task (tid -1) or a row without a tid gets a
 * disabled button. The button keeps the text of its layout.
 */
public class AllTaskAdapter extends SimpleImgTextAdapter {

	public AllTaskAdapter(final Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		setViewBinder(new SimpleAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				if (view.getId() != R.id.TaskDetail) {
					return false;
				}
				final int tid = (data instanceof Integer) ? ((Integer) data).intValue() : -1;
				view.setEnabled(tid != -1);
				if (tid == -1) {
					view.setOnClickListener(null);
				} else {
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, TaskDetailActivity.class);
							intent.putExtra("tid", tid);
							if (!(context instanceof Activity)) {
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							}
							context.startActivity(intent);
						}
					});
				}
				return true;
			}
		});
	}
}
