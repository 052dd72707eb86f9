/*
 * Shows a game's detail screen as three swipeable pages: a web page of the game's servers, a web
 * page of game info with a favourite checkbox and a download/launch button, and a list of gift
 * entries. Page changes keep three tab titles and a sliding indicator image in step. The gift list
 * is fetched only when its page is selected while the list is still empty. Network results come
 * back as messages to a static handler, which fills the list, shows toasts and reveals the
 * download item. The button's clicks and the download callbacks move a GameInfo between its
 * not-downloaded, downloading, paused, downloaded and installed states.
 */
package com.meltevo.shouyou;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.app.Debug;
import com.meltevo.shouyou.bean.GameInfo;
import com.meltevo.shouyou.bean.User;
import com.meltevo.shouyou.util.DownloadManager;
import com.meltevo.shouyou.util.DownloadManager.DownloadListener;
import com.meltevo.shouyou.util.GetData;
import com.meltevo.shouyou.util.HttpUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 游戏礼包详情
 */
public class GiftDetailActivity extends ActionBarActivity {

    /**
     * Indicator image under the tab titles, moved sideways in onPageScrolled.
     */
    private ImageView imageView;
    private ViewPager viewPager;
    private List<View> pages;
    /**
     * Index of the tab currently drawn in orange, so the next selection can turn it back to black;
     * it starts at 0.
     */
    int oldPosition = 0;
    /**
     * One title per page, in the same order as pages, so a page index also indexes this array.
     */
    private TextView[] tabTitles = new TextView[3];
    private AppContext mApplication;
    private CheckBox checkBox;
    private ListView giftMsgListView;
    private Button oprBtn;
    private SimpleAdapter adapter;
    /**
     * Rows backing the gift list adapter, shared with the handler, which appends to it. An empty
     * list also means "not loaded yet" for the gift page.
     */
    List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    /**
     * Map keys read from each row, bound in order to the two views in the next array.
     */
    private static final String[] from = { "title", "count" };
    private static final int[] to = { R.id.giftTitle, R.id.giftCount };

    /**
     * Message codes for mHandler; REQUEST_OK also serves as the default page index when the intent
     * has no "request" extra.
     */
    public static final int REQUEST_ERR = 0;
    public static final int REQUEST_OK = 1;
    public static final int REQUEST_GIFT_LIST = 2;
    public static final int REQUEST_OVER = 3;
    public static final int REQUEST_MSG = 4;
    /**
     * Created during field initialisation, so it is bound to the looper of the thread that builds
     * the activity; posted runnables and messages run there.
     */
    private Handler mHandler = new MyHandler(this);
    /**
     * Download row inside the info page; the handler makes it visible once message 111 arrives.
     */
    LinearLayout item;
    /**
     * Both credentials stay empty strings when there is no logged-in user, and are sent as is with
     * the collect request.
     */
    private String username = "";
    private String sessionid = "";
    int gameid;

    /**
     * Enables JavaScript in both page WebViews and wires up tabs, pager, list, checkbox and
     * download button. The "request" extra picks the first page shown.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sy_a_activity_gifdetail);

        mApplication = AppContext.getInstance();
        // Registers this screen with the application object.
        mApplication.addActivity(this);

        User user = mApplication.getInfo();
        if (user != null) {
            username = user.getName();
            sessionid = user.getSessionid();
        }

        final Intent intent = getIntent();
        // Required extra; it goes into both page URLs, the collect request, the game info request
        // and the gift request.
        gameid = intent.getExtras().getInt("gameid");
        // Used directly as a pager index: 0 servers page, 1 info page, 2 gift page.
        int request = intent.getIntExtra("request", REQUEST_OK);
        String title = intent.getStringExtra("name");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.sy_a_line_bottom_orange));
        actionBar.setCustomView(R.layout.sy_a_actionbar_webview);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        // The custom action bar layout supplies the back button and the title view; the back
        // button simply finishes the activity.
        ImageView backBtn = (ImageView) actionBar.getCustomView().findViewById(R.id.actionBarBtn);
        backBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GiftDetailActivity.this.finish();
            }
        });
        TextView tv = (TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle);
        tv.setText(title);

        imageView = (ImageView) findViewById(R.id.imagePager);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        LayoutInflater inflater = getLayoutInflater();
        View gamePage = inflater.inflate(R.layout.sy_a_webview_simple, null);
        WebView wv = (WebView) gamePage.findViewById(R.id.webView);

        ProgressBar gameProgressBar;
        gameProgressBar = (ProgressBar) gamePage.findViewById(R.id.webProgressBar);

        // Drives the page's progress bar. At 100 the bar is hidden and nothing shows it again, so
        // later loads in this WebView show no progress.
        class GameWebClient extends WebChromeClient {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                gameProgressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    gameProgressBar.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }
        }

        wv.setWebChromeClient(new GameWebClient());
        WebSettings ws = wv.getSettings();
        ws.setJavaScriptEnabled(true);
        // The path ends in "/gameid/" followed by the id, for example gameid 42 gives
        // ".../gameid/42".
        String urlString = "http://api.gamesite.example/index.php/Index/gameserver/gameid/" + gameid;
        wv.loadUrl(urlString);

        View serverMessagePage = inflater.inflate(R.layout.sy_a_servermessage_page, null);
        // The wv variable is reused for the second page's WebView. The first WebView has already
        // been configured and started loading.
        wv = (WebView) serverMessagePage.findViewById(R.id.webView1);

        ProgressBar serverProgressBar = (ProgressBar) serverMessagePage.findViewById(R.id.webProgressBar);

        class ServerMessageWebClient extends WebChromeClient {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                serverProgressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    serverProgressBar.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }
        }

        wv.setWebChromeClient(new ServerMessageWebClient());
        ws = wv.getSettings();
        ws.setJavaScriptEnabled(true);
        // Same pattern as the servers URL, but for the game info path.
        urlString = "http://api.gamesite.example/index.php/Index/gameinfo/gameid/" + gameid;
        wv.loadUrl(urlString);

        checkBox = (CheckBox) serverMessagePage.findViewById(R.id.checkBox1);
        checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only checking triggers a request; unchecking does nothing and sends nothing to
                // the server.
                if (isChecked) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, String> params = new TreeMap<String, String>();
                            params.put("api", "collect");
                            params.put("username", username);
                            params.put("sessionid", sessionid);
                            params.put("rid", gameid + "");
                            // Parameters go in a TreeMap, so they are held in key order. "rid" is
                            // the game id as text and type "1" is sent with every request.
                            params.put("type", "1");
                            String result = GetData.post(params);
                            System.out.println(result);
                            try {
                                JSONTokener jsonParser = new JSONTokener(result);
                                // 此时还未读取任何json文本，直接读取就是一个JSONObject对象。
                                JSONObject response = (JSONObject) jsonParser.nextValue();
                                System.out.println(response.getString("msg"));
                                // The server's "msg" text is handed to the UI thread as
                                // REQUEST_MSG, because a toast cannot be shown from this worker
                                // thread. A parse failure is only printed, so the user sees no
                                // toast.
                                mHandler.obtainMessage(REQUEST_MSG, response.getString("msg")).sendToTarget();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        });

        item = (LinearLayout) serverMessagePage.findViewById(R.id.item);
        // Empty object handed to the game info request; the button listener switches on this
        // object's state on every click.
        final GameInfo gameInfo = new GameInfo();
        HttpUtils.getInstance().getGameInfoById(gameid, gameInfo, mHandler);

        ProgressBar downProgressBar = (ProgressBar) item.findViewById(R.id.downloadProgressBar);
        View predown = item.findViewById(R.id.PREDownView);
        View downView = item.findViewById(R.id.DownView);
        TextView progressText = (TextView) item.findViewById(R.id.progressTextView);
        oprBtn = (Button) item.findViewById(R.id.operateButton);
        oprBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // 0: not downloaded, 1: downloading, 2: paused, 3: downloaded, 5: installed
                switch (gameInfo.getState()) {
                    case GameInfo.GAME_STATE_INSTALLED:
                        AppContext.getInstance().startApp(gameInfo.getPkgName());
                    break;
                    case GameInfo.GAME_STATE_NODOWN:
                    case GameInfo.GAME_STATE_PAUSE:
                        // The state is set to downloading before the task is added, so a second
                        // click goes to the pause branch.
                        gameInfo.setState(GameInfo.GAME_STATE_DOWNING);
                        ((Button) v).setText("暂停");
                        v.setBackgroundResource(R.drawable.sy_a_selector_btn_download);
                        predown.setVisibility(View.GONE);
                        downView.setVisibility(View.VISIBLE);
                        DownloadManager.getInstance().addDownloadTask(gameInfo, new DownloadListener() {

                            @Override
                            public void prepare() {

                            }

                            @Override
                            public void downloading(long total, final long downloadSofar) {
                                // Sizes are scaled to KB so they fit in int progress values; for
                                // example, total 10485760 bytes gives max 10240.
                                downProgressBar.setMax((int) (total / 1024));
                                downProgressBar.setProgress((int) (downloadSofar / 1024));
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Formats megabytes to two places. Halfway through a
                                        // 10485760-byte file this shows "5.00M/10.00M". The update
                                        // is posted through mHandler so it runs on the handler's
                                        // thread.
                                        progressText.setText(String.format("%.2f", downloadSofar / 1024d / 1024d)
                                                + "M/" + String.format("%.2f", total / 1024d / 1024d) + "M");
                                    }
                                });
                            }

                            @Override
                            public void success(final File file) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // State and views are updated through the handler. The
                                        // installer is launched right after posting, without
                                        // waiting for that update.
                                        gameInfo.setState(GameInfo.GAME_STATE_DOWNED);
                                        predown.setVisibility(View.VISIBLE);
                                        downView.setVisibility(View.GONE);
                                        ((Button) v).setText("安装");
                                        v.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
                                    }
                                });

                                AppContext.getInstance().installApk(file);
                            }

                            @Override
                            public void onError(int errorCode) {

                            }
                        });
                    break;
                    case GameInfo.GAME_STATE_DOWNING:
                        // The task id is derived from the download URL, which lets pause find the
                        // running task without storing it.
                        int taskId = DownloadManager.taskId(gameInfo.getDownurl());
                        DownloadManager.getInstance().pause(taskId);

                        ((Button) v).setText("继续");
                        v.setBackgroundResource(R.drawable.sy_a_selector_btn_play);
                        // Paused state makes the next click resume through the NODOWN/PAUSE
                        // branch.
                        gameInfo.setState(GameInfo.GAME_STATE_PAUSE);
                    break;

                    default:
                    break;
                }
            }
        });

        View giftMsgPage = inflater.inflate(R.layout.sy_a_giftmsg_page, null);
        giftMsgListView = (ListView) giftMsgPage.findViewById(R.id.giftMsgList);
        adapter = new SimpleAdapter(this, data, R.layout.sy_a_item_giftmsg_list, from, to);
        giftMsgListView.setAdapter(adapter);
        giftMsgListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(GiftDetailActivity.this, WebViewActivity.class);
                // Each gift row needs Integer "cardid" and "gameid" entries besides the displayed
                // "title" and "count"; these are passed to WebViewActivity.
                intent.putExtra("cardid", (Integer) data.get(position).get("cardid"));
                intent.putExtra("gameid", (Integer) data.get(position).get("gameid"));
                startActivity(intent);
            }
        });

        tabTitles[0] = (TextView) findViewById(R.id.textView1);
        tabTitles[1] = (TextView) findViewById(R.id.textView2);
        tabTitles[2] = (TextView) findViewById(R.id.textView3);

        tabTitles[0].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });
        tabTitles[1].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
        tabTitles[2].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2);
            }
        });
        pages = new ArrayList<View>();
        pages.add(gamePage);
        pages.add(serverMessagePage);
        pages.add(giftMsgPage);
        viewPager.setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Resets the previous tab before colouring the new one, then records it, so
                // exactly one title is orange.
                tabTitles[oldPosition].setTextColor(Color.BLACK);
                tabTitles[position].setTextColor(Color.rgb(255, 114, 0));
                oldPosition = position;
                // Lazy load of the gift list. If the server returns no rows, data stays empty and
                // the request is repeated on each later visit to this page.
                if (position == 2 && data.size() == 0) {
                    HttpUtils.getInstance().getGameCardById(mHandler, gameid);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                // Left margin = current tab's left edge plus offsetPixels × offset / 3. For
                // example, tab left 0, offset 0.5 and 360 pixels gives a margin of 60.
                lp.setMargins((int) (tabTitles[position].getLeft() + positionOffsetPixels * positionOffset / 3), 0, 0, 0);
                // Tab 0's width is used for every position.
                lp.width = tabTitles[0].getWidth();
                imageView.setLayoutParams(lp);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // With only three pages, a limit of 3 keeps all of them attached, so the WebViews keep
        // their loaded pages while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // Each page view is its own key, as returned by instantiateItem.
                return arg0 == arg1;
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(pages.get(position));
                // Returns the view itself as the key checked in isViewFromObject.
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                ((ViewPager) container).removeView(pages.get(position));
            }

        });
        // Runs after the listener and adapter are set, so the tab colour and indicator logic apply
        // to the start page.
        viewPager.setCurrentItem(request);
    }

    /**
     * Static with a weak reference, so queued messages do not keep a finished activity alive;
     * messages arriving after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<Activity> reference;
        /**
         * Overwritten from the weak reference at the start of each message.
         */
        GiftDetailActivity activity;

        MyHandler(Activity activity) {
            this.reference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            activity = (GiftDetailActivity) reference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case REQUEST_GIFT_LIST:
                    // msg.obj must be a list of row maps; rows are appended to the shared data,
                    // then the adapter redraws.
                    activity.data.addAll((List<Map<String, Object>>) msg.obj);
                    activity.adapter.notifyDataSetChanged();
                break;
                case REQUEST_MSG:
                    System.out.println(msg.obj);
                    String str = (String) msg.obj;
                    // The server text "succ" becomes the "collected successfully" message; any
                    // other text is shown unchanged.
                    if (str.equals("succ"))
                        str = "收藏成功";
                    Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
                break;
                // game info loaded
                case 111:
                    Debug.log("visible", "111");
                    // Message 111 carries a GameInfo. If its package is already installed, the
                    // button reads "start playing"; in every case the download row is then shown.
                    GameInfo gameInfo = (GameInfo) msg.obj;
                    if (AppContext.getInstance().isAppInstalled(gameInfo.getPkgName())) {
                        activity.oprBtn.setText("开始玩");
                    }
                    activity.item.setVisibility(View.VISIBLE);
                break;
                default:
                break;
            }
        }
    }

}
