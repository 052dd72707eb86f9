/*
 * Displays game search results as an expandable list in which every game is a group with exactly
 * one child. The group row shows icon, name, type, size and rating. The child row shows the
 * description and three links, each opening GiftDetailActivity for that game with a different
 * request code. Icons load through Universal Image Loader with shared options, and a static
 * listener fades each image URI in only the first time it loads. The adapter itself is the click
 * listener for all links and finds the game through the position stored in each link's tag.
 */
package com.meltevo.shouyou.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.meltevo.shouyou.GiftDetailActivity;
import com.meltevo.shouyou.R;
import com.meltevo.shouyou.bean.GameInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GameSearchAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
	private List<GameInfo> mData;
	private Context mContext;
	private LayoutInflater mInflater;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	DisplayImageOptions options;

	public GameSearchAdapter(Context mContext, List<GameInfo> data) {
		this.mData = data;
		this.mContext = mContext;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// One placeholder serves for loading, empty URI and failure; bitmaps are cached in memory
		// and on disk, EXIF orientation is applied, and corners are rounded with radius 20.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.sy_a_bef_img)
		.showImageForEmptyUri(R.drawable.sy_a_bef_img)
		.showImageOnFail(R.drawable.sy_a_bef_img)
		.cacheInMemory(true).cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(20))
		.build();
	}

	@Override
	public int getGroupCount() {
		return mData.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each game has exactly one child row, which holds its details.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mData.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// The child is the same GameInfo as its group; childPosition can only be 0 here.
		return mData.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// There is one child per group, so a constant id is enough to tell it apart within its
		// group.
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are list positions, which shift when mData changes, so they are not stable.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			GroupViewHolder groupViewHolder = new GroupViewHolder();
			// Passing the parent with attachToRoot false gives the row the parent's layout params
			// while leaving attachment to the list.
			convertView = mInflater.inflate(R.layout.sy_a_item_game_search, parent, false);
			groupViewHolder.gameIcon = (ImageView) convertView.findViewById(R.id.GameIcon);
			groupViewHolder.gameName = (TextView) convertView.findViewById(R.id.GameNameTextView);
			groupViewHolder.gameType = (TextView) convertView.findViewById(R.id.GameTypeTextView);
			groupViewHolder.gameSize = (TextView) convertView.findViewById(R.id.GameSizeTextView);
			groupViewHolder.score = (RatingBar) convertView.findViewById(R.id.GameScoreRatingBar);
			convertView.setTag(groupViewHolder);
		}
		bindGroupView(convertView, groupPosition);
		return convertView;

	}

	private void bindGroupView(View view, int position) {
		GroupViewHolder groupViewHolder = (GroupViewHolder) view.getTag();
		GameInfo gameInfo = mData.get(position);
		groupViewHolder.gameName.setText(gameInfo.getName());
		groupViewHolder.gameType.setText(gameInfo.getType());
		// The package size is shown as stored, with an M suffix appended.
		groupViewHolder.gameSize.setText(gameInfo.getPkgSize() + "M");
		groupViewHolder.score.setRating(gameInfo.getScore());
		ImageLoader.getInstance().displayImage(gameInfo.getIconurl(), groupViewHolder.gameIcon, options, animateFirstListener);

	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			ChildViewHolder childViewHolder = new ChildViewHolder();
			convertView = mInflater.inflate(R.layout.sy_a_item_game_search_child, parent, false);
			childViewHolder.gameDesc = (TextView) convertView.findViewById(R.id.gamedesText);
			childViewHolder.gameMsg = (TextView) convertView.findViewById(R.id.game);
			childViewHolder.serMsg = (TextView) convertView.findViewById(R.id.server);
			childViewHolder.giftMsg = (TextView) convertView.findViewById(R.id.gift);
			convertView.setTag(childViewHolder);
		}
		// Child content is looked up by group position, as every group has a single child.
		bindChildView(convertView, groupPosition);
		return convertView;
	}

	private void bindChildView(View view, int position) {
		ChildViewHolder childViewHolder = (ChildViewHolder) view.getTag();
		GameInfo gameInfo = mData.get(position);
		childViewHolder.gameDesc.setText("\t\t" + gameInfo.getDescription());
		// Each link carries the boxed group position so the shared onClick can find its game; the
		// tag is rewritten on every bind because child views are recycled across groups.
		childViewHolder.serMsg.setTag(position);
		childViewHolder.gameMsg.setTag(position);
		childViewHolder.giftMsg.setTag(position);
		childViewHolder.serMsg.setOnClickListener(this);
		childViewHolder.gameMsg.setOnClickListener(this);
		childViewHolder.giftMsg.setOnClickListener(this);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// The child row itself is not selectable; only its three links react to taps.
		return false;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(mContext, GiftDetailActivity.class);
		int gameid = mData.get((Integer) v.getTag()).getGameid();
		String name = mData.get((Integer) v.getTag()).getName();
		intent.putExtra("gameid", gameid);
		intent.putExtra("name", name);
		// The link id picks the request code: server 0, game 1, gift 2; a click from any other
		// view starts nothing.
		switch (v.getId()) {
		case R.id.server:
			intent.putExtra("request", 0);
			mContext.startActivity(intent);
			break;
		case R.id.game:
			intent.putExtra("request", 1);
			mContext.startActivity(intent);
			break;
		case R.id.gift:
			intent.putExtra("request", 2);
			mContext.startActivity(intent);
			break;
		}
	}

	class ChildViewHolder {
		public TextView gameDesc;
		public TextView gameMsg;
		public TextView serMsg;
		public TextView giftMsg;
	}

	class GroupViewHolder {
		public ImageView gameIcon;
		public TextView gameName;
		public TextView gameType;
		public TextView gameSize;
		public RatingBar score;
	}
	
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so every adapter shares one record of URIs already shown; it
		 * only grows, and contains scans it linearly.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A null bitmap leaves nothing to animate; otherwise only a URI not seen before fades
			// in over 500 ms and is then recorded, so a rebound row shows it directly.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}


}
