/*
 * Lists the games in GameInfoDao's play list with icon, name and last play time, and launches a
 * game from its row's button. onCreate reads the list once into infos and MyAdapter renders rows
 * from it, so the list is not reloaded while the screen stays open.
 */
package com.meltevo.quanquan.myinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevo.shouyou.R;
import com.meltevo.shouyou.bean.InstalledGame;
import com.meltevo.shouyou.util.GameInfoDao;
import com.loopj.android.image.SmartImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MyGameActivity extends Activity{
	
	private MyAdapter adapter;
	private ListView listView ;
	private List<InstalledGame> infos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cy_t_mygame_main_activity);
		GameInfoDao dao=new GameInfoDao(this);
		// The adapter only uses this in-memory list.
		infos=dao.getPlayList();
		System.out.println("infos:"+infos);
		adapter = new MyAdapter(this);
		listView = (ListView) findViewById(R.id.myinfo_mygame_listview);
		listView.setAdapter(adapter);
	}

	private class MyAdapter extends BaseAdapter{

		private LayoutInflater inflater;
		private Activity activity;
		public MyAdapter(Activity activity){
			this.activity=activity;
			inflater=LayoutInflater.from(activity);
		}
		@Override
		public int getCount() {
			// A null play list shows as an empty list instead of failing.
			return infos==null?0:infos.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId carry no data; rows are bound by position straight from infos.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder =null;
			if(convertView==null){
				convertView=inflater.inflate(R.layout.cy_t_myinfo_mygame_list_item, null);
				holder=new ViewHolder();
				holder.img=(SmartImageView) convertView.findViewById(R.id.myinfo_mygame_icon);
				holder.tv_gamename=(TextView) convertView.findViewById(R.id.myinfo_mygame_gamename);
				holder.tv_type=(TextView) convertView.findViewById(R.id.myinfo_mygame_type);
				holder.btn_play=(Button) convertView.findViewById(R.id.myinfo_mygame_btn);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
				holder.img.setImageUrl(infos.get(position).getIcon());
				holder.tv_gamename.setText(infos.get(position).getGameName());
                // getTime is passed to Date(long), so it is read as milliseconds since the epoch;
                // the no-argument SimpleDateFormat uses the default pattern for the default
                // locale.
                holder.tv_type.setText("最近游戏时间:"+new SimpleDateFormat().format(new Date(infos.get(position).getTime())));
				
				// The listener is reattached on each bind, so a recycled row launches the game at
				// its current position.
				holder.btn_play.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							String pkgname = infos.get(position).getPkgName();
							// getLaunchIntentForPackage returns null for a package that is not
							// installed or has no launcher activity; setAction then throws and the
							// catch shows the open_error toast.
							Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(pkgname);
							launchIntent.setAction(Intent.ACTION_MAIN);
							launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
							startActivity(launchIntent);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(MyGameActivity.this, getResources().getString(R.string.open_error), Toast.LENGTH_SHORT).show();
						}
					}
				});
			return convertView;
		}
		
	}
	
	/**
	 * Dispatches taps by view id; only the back control does anything, closing the screen.
	 */
	public void myClick(View v){
		int id=v.getId();
		switch(id){
		case R.id.myinfo_mygame_goback:
			finish();
			break;
		}
	}
	
	class ViewHolder{
		SmartImageView img;
		TextView tv_gamename;
		TextView tv_type;
		Button btn_play;
	}
	
}
