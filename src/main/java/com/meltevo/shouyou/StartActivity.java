/*
 * Splash screen that checks for a newer app version before moving on. checkAppVersion replies
 * through mHandler. Code 1 offers an update and downloads it. Codes 2 and 3 start a worker thread
 * that loads installed package info and starts InstalledAppInfoService; that worker then sends
 * code 4, which, like any other unlisted code, opens MainActivity and closes this screen. A
 * downloaded update is installed only when its package name and signatures match the running app.
 */
package com.meltevo.shouyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.meltevo.shouyou.app.AppContext;
import com.meltevo.shouyou.service.InstalledAppInfoService;
import com.meltevo.shouyou.util.DownloadManager;
import com.meltevo.shouyou.util.HttpUtils;
import com.meltevo.shouyou.util.InstalledPackage;

import java.io.File;
import java.util.Arrays;

public class StartActivity extends Activity{
	private ProgressDialog dialog;
    private Thread thread;
	/**
	 * Created during construction, so it runs on the main thread. Messages sent by checkAppVersion
	 * are handled only after onCreate returns, and by then thread has been assigned.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
                case 1:
                    String download_path = (String) msg.obj;
                    if (TextUtils.isEmpty(download_path)) {
                        // Fallback download address for when the reply gives an empty or null
                        // path.
                        download_path = "http://www.app-site.example/index.php/Index/productdown/id/1";
                    }
                    appUpdate(download_path);
                    break;
                // On a poor network, after the toast it falls through to case 2 and carries on
                // without an update.
                case 3:
                    AppContext.toastMsg("您的网络状态似乎不佳",
                            Toast.LENGTH_LONG).show();
                case 2:
                    // start() may run only once per Thread, so this path expects a single 2 or 3
                    // reply.
                    thread.start();
                    break;
                default:
                    Intent intent = new Intent(StartActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    break;
            }
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_activity);
		HttpUtils.getInstance().checkAppVersion(mHandler);

		// mkdir creates just this one folder level under external storage. appUpdate works with a
		// file inside it.
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/QuanQuanGame");
		if (!dir.exists()) {
			dir.mkdir();
		}

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 获取已安装的程序信息，并存到InstalledPackage
                InstalledPackage.getInstance(StartActivity.this);
                Intent service = new Intent(StartActivity.this,
                        InstalledAppInfoService.class);
                startService(service);

                // 获取已安装应用信息结束
                mHandler.sendEmptyMessageDelayed(4, 1000);
            }
        });
	}

    private void appUpdate(final String url) {
        // Removes any file left at this path by an earlier download before the new one is fetched.
        File tempFile = new File(Environment.getExternalStorageDirectory()
                .getPath() + "/QuanQuanGame/quanquan.apk");
        if (tempFile.exists()) {
            tempFile.delete();
        }

        dialog = new ProgressDialog(StartActivity.this);
        dialog.setIndeterminate(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setTitle("正在下载更新");
        // The dialog is not cancelable, so back is handled only by the key listener below. That
        // listener pauses the download, found by the id DownloadManager derives from its URL, and
        // closes the screen.
        dialog.setCancelable(false);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface,
                                 int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();

                    int task_id = DownloadManager.taskId(url);

                    DownloadManager.getInstance().pause(task_id);

                    finish();
                }
                // Returning false leaves the key event unconsumed.
                return false;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
        builder.setTitle("版本更新");
        builder.setMessage("发现新版本，是否立即更新?");
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();

                dialog.show();

                DownloadManager.getInstance().addDownloadTask(url, "quanquan.apk", new DownloadManager.DownloadListener() {
                    @Override
                    public void prepare() {

                    }

                    @Override
                    public void downloading(long total, long achieve) {
                        // Both values are shown in units of 1024 bytes so they fit in an int. For
                        // example, a 5,242,880-byte file gives a max of 5120.
                        dialog.setMax((int) (total / 1024));
                        dialog.setProgress((int) achieve / 1024);
                    }

                    @Override
                    public void success(File local) {
                        // The file is installed only when the signature check passes; otherwise it
                        // is deleted.
                        if (hasSameSignature(local)) {
                            AppContext.getInstance().installApk(local);
                        } else {
                            local.delete();
                        }
                    }

                    @Override
                    public void onError(int error) {

                    }
                });
            }
        });

        builder.setNegativeButton("以后更新", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining the update ends the whole process instead of going on to the main
                // screen.
                System.exit(0);
            }
        });

        builder.create().show();
    }

    /**
     * Returns true only when the archive parses, names this app's package, carries at least one
     * signature, and has a signature array equal to the installed one element by element in order.
     * An unparsable file or a missing installed package gives false.
     */
    private boolean hasSameSignature(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)
                    || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
