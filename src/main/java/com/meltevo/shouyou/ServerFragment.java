/*
 * Shows a paged list of games fetched from the server and loads the next page when the list is
 * scrolled to its end. Page requests go through HttpUtils with a handler. Replies arrive as
 * messages in MyHandler, which works out each game's state, appends it to a SparseArray the
 * adapter reads from, and clears the isUpdating flag so the next page may be asked for. The page
 * counter goes up before a request and back down when that request fails. saveData writes the last
 * received page of GameInfo objects to SQLite on a background thread.
 */
package com.meltevo.shouyou;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.bean.GameInfo;
import com.meltevo.shouyou.util.DBHelper;
import com.meltevo.shouyou.util.HttpUtils;
import com.meltevo.shouyou.view.GameListAdapter_server;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ServerFragment extends Fragment {
    private ListView listView;
    private View loadingPage;

    /**
     * Number of the last page asked for. It is raised before each next-page request and lowered
     * again when that request fails, so the retry asks for the same page.
     */
    private int page = 1;

    /**
     * 更新数据
     */
    private boolean isUpdating = false;
    List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    /**
     * Created along with the fragment, so replies are handled on the looper of the thread that
     * constructs it. It holds the fragment only through a weak reference.
     */
    private Handler mHandler = new MyHandler(this);
    /**
     * Message codes read in MyHandler. Any code at or below REQUEST_ERR, including -1, counts as a
     * failed request.
     */
    public static final int REQUEST_ERR = 0;
    public static final int REQUEST_OK = 1;
    public static final int REQUEST_SERVER_GAMELIST = 2;
    public static final int REQUEST_OVER = 3;

    public static final int MSG_REFRESH_LIST = 4;

    /**
     * 列表Adapter
     */
    public GameListAdapter_server adapter;

    public static int index = 1;
    /**
     * Holds the most recent page received, as replaced by MyHandler. saveData writes whatever this
     * field holds when its thread starts the loop.
     */
    protected List<GameInfo> gameInfos = new ArrayList<GameInfo>();
    /**
     * Rows shown by the adapter, keyed 0, 1, 2 and so on in arrival order. The keys stay
     * contiguous because each game is appended with the current size as its key.
     */
    public SparseArray<GameInfo> listData;


    /**
     * Runs the whole batch in one transaction so the page is stored all or nothing.
     * setTransactionSuccessful is reached only when every execSQL succeeded; otherwise
     * endTransaction in finally rolls back. The database and the helper are closed after each
     * batch.
     */
    public void saveData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 在保存到SQLite的时候包含了更新
                // list是GameInfo的list
                DBHelper dbHelper = DBHelper.getInstance();
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    for (GameInfo gameinfo : gameInfos) {
                        // replace into inserts a row, or removes and reinserts a row that clashes
                        // on a unique key, which is how saving also updates.
                        String sql = "replace into gametable(gameid,name,iconurl,downno,type, edition,score,downurl,description,pkgname, apksize,state,localpath) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
                        Object bindArgs[] = new Object[]{
                                gameinfo.getGameid(),
                                gameinfo.getName(),
                                gameinfo.getIconurl(),
                                gameinfo.getDownno(),
                                gameinfo.getType(),
                                gameinfo.getEdition(),
                                gameinfo.getScore(),
                                gameinfo.getDownurl(),
                                gameinfo.getDescription(),
                                gameinfo.getPkgName(),
                                gameinfo.getPkgSize(),
                                gameinfo.getState(),
                                gameinfo.getLocalpath()
                        };

                        db.execSQL(sql, bindArgs);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    db.close();
                    dbHelper.close();
                }
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sy_a_fragment_newserver, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new SparseArray is made each time the view is made, so the list starts empty while
        // page is reset to 1 below.
        listData = new SparseArray<GameInfo>();
        Date today = new Date();

        loadingPage = view.findViewById(R.id.loadingPage);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");

        listView = (ListView) view.findViewById(R.id.serverListView);

        // The adapter gets the same SparseArray instance that MyHandler appends to, so
        // notifyDataSetChanged is enough to show new rows.
        adapter = new GameListAdapter_server(getActivity(), listView, listData);
        listView.setAdapter(adapter);


        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // True when the last row is on screen. The totalItemCount > 11 check keeps a short
                // list, such as an empty one before the first page arrives, from asking for page
                // 2.
                if (firstVisibleItem + visibleItemCount == totalItemCount
                        && totalItemCount > 11) {// 每次只能加载一页所以如果要加载完毕后获取下一页数据
                    // onScroll is called many times while the end stays visible. The flag lets
                    // only one page request run at a time. It is cleared when a game list or a
                    // failure message is handled.
                    if (isUpdating) {
                        // 当前已经正在加载...
                        return;
                    } else {
                        // 更新数据
                        isUpdating = true;
                        // 加载更多.
                        page++;
                        HttpUtils.getInstance().getServerListPage(mHandler, page);
                    }
                }
            }
        });

        TextView timeTitle = (TextView) view.findViewById(R.id.timeTitle);
        // Shows today's date in the year-month-day pattern built above.
        timeTitle.setText(dateFormat.format(today));

        // The first page is requested with 1, and page starts over with it (the tab host makes
        // the view again on each return to this tab).
        page = 1;
        HttpUtils.getInstance().getServerListPage(mHandler, 1);
    }

    @Override
    public void onResume() {
        // Redraws the rows on return to the screen so game states changed elsewhere are shown.
        // adapter is set in onViewCreated, which runs before onResume.
        adapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * Static, with a weak reference, so queued replies do not keep a fragment alive after it is
     * left. Messages that arrive after the fragment is gone, or after it is detached from its
     * activity, are dropped.
     */
    static class MyHandler extends Handler {
        //WeakReference to the outer class's instance.
        WeakReference<Fragment> reference;
        ServerFragment fragment = null;
        Activity context = null;

        public MyHandler(Fragment fragment) {
            reference = new WeakReference<Fragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            fragment = (ServerFragment) reference.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            context = fragment.getActivity();
            // A failed next page (no network, an error or no reply) ends the update and is asked
            // for again at the next scroll to the end.
            if (msg.what <= REQUEST_ERR && fragment.isUpdating) {
                fragment.isUpdating = false;
                fragment.page--;
            }

            switch (msg.what) {

                // -1 is an error reply whose obj is shown in a toast. REQUEST_ERR itself takes the
                // default branch, since it was already handled above.
                case -1:
                    Toast.makeText(context, "error:" + msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                case REQUEST_OK:
                    // 网络获取成功
                    if (fragment.loadingPage.getVisibility() != View.GONE) {
                        fragment.loadingPage.setVisibility(View.GONE);
                    }
                    break;
                case REQUEST_OVER:
                    break;
                case REQUEST_SERVER_GAMELIST:
                    // 在遍历gameInfos之间，要赋值给state
                    fragment.gameInfos = (ArrayList<GameInfo>) msg.obj;
                    for (GameInfo gameInfo : fragment.gameInfos) {
                        //获取游戏的状态
                        gameInfo.setState(AppContext.getGameState(gameInfo));
                        int state = gameInfo.getState();
                        // 分类判断游戏的状态
                        if (state == GameInfo.GAME_STATE_NODOWN || state == GameInfo.GAME_STATE_INSTALLED) {
                        } else {
                            // 获取downloadGames中的游戏gameInfo
                            gameInfo = AppContext.getInstance().downloadGames.get(gameInfo.getGameid());
                        }
                        fragment.listData.append(fragment.listData.size(), gameInfo);
                    }

                    // 通知更新Listview
                    fragment.adapter.notifyDataSetChanged();

                    // Cleared only after the rows are appended, so the scroll listener can now ask
                    // for the next page.
                    fragment.isUpdating = false;
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
