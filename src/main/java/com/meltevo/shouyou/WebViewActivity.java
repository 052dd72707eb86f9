/*
 * Shows a card's web page and lets a signed-in user claim the card. onCreate takes the card and
 * game ids from the intent, loads the page for the card id in a JavaScript-enabled WebView, and
 * drives a progress bar from the page's load progress. Both linhaoBtn and the return from the
 * login screen start LoadDataTask. That task posts the ids with the user's name and session to the
 * server and shows the reply in a dialog, with a copy button when the claim succeeded.
 */
package com.meltevo.shouyou;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.ClipboardManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevo.quanquan.myinfo.Login_MainActivity;
import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.app.Debug;
import com.meltevo.shouyou.bean.User;
import com.meltevo.shouyou.util.GetData;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.json.JSONTokener;

public class WebViewActivity extends ActionBarActivity {
    private ActionBar actionBar;
    private int cardid;
    private int gameid;
    private Button linhaoBtn;
    private Button taohaoBtn;
    private AppContext mApplication;
    private String username;
    /**
     * Copied from the signed-in user just before each LoadDataTask runs, and read on that task's
     * background thread.
     */
    private String sessionid;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sy_a_webview);
        linhaoBtn = (Button) findViewById(R.id.linhaoBtn);
        taohaoBtn = (Button) findViewById(R.id.taohaoBtn);

        mApplication = AppContext.getInstance();
        mApplication.addActivity(this);

        actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources()
                .getDrawable(R.drawable.sy_a_line_bottom_orange));
        actionBar.setCustomView(R.layout.sy_a_actionbar_webview);

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        // The custom action bar's button closes this screen.
        ImageView backBtn = (ImageView) actionBar.getCustomView().findViewById(R.id.actionBarBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        Intent intent = getIntent();
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.webProgressBar);

        // Extras that hold both ids take priority over the data URI. If neither gives both ids, or
        // a query value does not parse as an int, finish() is called.
        Bundle bundle = intent.getExtras();
        Uri uri = intent.getData();
        if (bundle != null && bundle.containsKey("cardid") && bundle.containsKey("gameid")) {
            cardid = intent.getExtras().getInt("cardid");
            gameid = intent.getExtras().getInt("gameid");
        } else if (uri != null) {
            try {
                // getQueryParameter gives null when a key is absent. parseInt then throws, which
                // also ends in finish().
                cardid = Integer.parseInt(uri.getQueryParameter("cardid"));
                gameid = Integer.parseInt(uri.getQueryParameter("gameid"));
            } catch (Exception e) {
                finish();
            }
        } else {
            finish();
        }

        class MyWebClient extends WebChromeClient {
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // At 100 the page has loaded and the bar is hidden. Nothing shown here makes it
                // visible again.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }
        }
        webView.setWebChromeClient(new MyWebClient());

        // Only the card id goes into the page address; the game id is used when claiming.
        webView.loadUrl("http://api.app-site.example//index.php/Index/cardinfo/cardid/"
                + cardid);

    }

    /**
     * Without a signed-in user this opens the login screen, and the claim then continues in
     * onActivityResult.
     */
    public void linhaoBtn(View v) {

        User info = mApplication.getInfo();
        if (info != null) {
            username = info.getName();
            sessionid = info.getSessionid();
            new LoadDataTask().execute(0);
        } else {
            Intent it = new Intent(this, Login_MainActivity.class);
            startActivityForResult(it, 2);
        }
    }

    /**
     * Any returning result, whatever its request or result code, reads the signed-in user again.
     * If there is one, the claim runs; otherwise a not-signed-in toast is shown.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        User info = mApplication.getInfo();
        if (info != null) {
            username = info.getName();
            sessionid = info.getSessionid();
            new LoadDataTask().execute(0);
        } else {
            Toast.makeText(this, "未登录", Toast.LENGTH_SHORT).show();
        }
    }


    class LoadDataTask extends AsyncTask<Integer, Integer, String> {
        /**
         * Server reply status, set in getData on the background thread and read in onPostExecute.
         * Each claim uses a new task, so it starts at 0; 1 means success.
         */
        int state = 0;

        public String getData() {
            // A TreeMap sends the parameters sorted by key rather than in insertion order.
            Map<String, String> map = new TreeMap<String, String>();
            map.put("api", "getcard");
            map.put("username", username);
            map.put("sessionid", sessionid);
            map.put("cardid", cardid + "");
            map.put("gameid", gameid + "");
            String response = GetData.post(map);
            Debug.log("Card", response);
            String text = "";
            System.out.println(response);
            try {
                JSONTokener jsonParser = new JSONTokener(response);
                JSONObject reply = (JSONObject) jsonParser.nextValue();
                // On status 1 the text is data.card; otherwise it is the server's msg. Any parse
                // failure, such as a null response or a missing key, leaves text empty, and
                // onPostExecute shows that as a network error.
                state = reply.getInt("state");
                if (state != 1) {
                    text = reply.getString("msg");
                } else {

                    JSONObject data = reply.getJSONObject("data");

                    text = (String) data.get("card");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return text;
        }

        protected String doInBackground(Integer... params) {
            return getData();
        }

        protected void onPostExecute(String result) {


            // A screen the user has already left has no window to show the dialog in.
            if (result != null && !isFinishing()) {
                final String str = result;
                AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
                getLayoutInflater();

                final AlertDialog dialog = builder.create();
                // The custom layout is set on the window after show(), once the dialog's own
                // content is in place, so it replaces that content.
                dialog.show();
                Window dialogWindow = dialog.getWindow();
                dialogWindow.setContentView(R.layout.sy_a_dialog);

                TextView tv = (TextView) dialogWindow.findViewById(R.id.cardText);
                final Button button = (Button) dialogWindow
                        .findViewById(R.id.buttonCopy);
                if (str == "") {
                    tv.setText("网络错误");
                    button.setText("确定");
                } else {
                    // A refusal shows the server's message with a confirm button. Success shows
                    // the card text with a copy button.
                    if (state != 1) {
                        tv.setText(str);
                        button.setText("确定");
                    } else {
                        tv.setText(str);
                        button.setText("复制");
                    }
                }

                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Only a successful claim copies the card text, using the text-only
                        // ClipboardManager. Every press closes the dialog.
                        if (str != "") {
                            if (state == 1) {
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(str);
                            }
                        }
                        dialog.dismiss();
                    }
                });

            }
            super.onPostExecute(result);
        }
    }

}
