/*
 * Drives an in-app update. showNoticeDialog asks the user, and the confirm path opens a
 * ProgressDialog and downloads the package from the server base URL plus a relative path through
 * the shared OkHttp client. The download runs on OkHttp's background thread and only posts
 * messages to mHandler, which updates the progress dialog and, when the download finishes, calls
 * installApk on the handler's thread. installApk keeps the saved file only if its package name and
 * signing certificates match the running app, then starts the system installer and finishes the
 * hosting Activity. mSavePath, progress and cancelUpdate are shared between the download callback
 * and the handler.
 */
package com.cyveno.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.cyveno.common.okhttp.CommonOkHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 文件描述: 版本更新（文件请求）
 */


public class UpdateManager_File {

    /**
     * Optional callback run when the user presses cancel in the notice dialog.
     */
    private returndialog dismissl;
    private Context mContext;
    /*下载保存路径*/
    private String mSavePath;
    /*记录进度条数量*/
    private int progress;
    /*是否取消更新*/
    private boolean cancelUpdate = false;
    /*进度条*/
    private ProgressDialog progressDialog;
    // 标识
    private final static int DOWNLOAD = 1;
    /**
     * Message codes for mHandler: DOWNLOAD carries no data and reads the shared progress field,
     * while UPDATE_SIZE carries its text in a Bundle under "size".
     */
    private final static int DOWNLOAD_FINISH = 2;
    private final static int UPDATE = 3;
    private final static int UPDATE_SIZE = 4;
    private final static int DOWNLOAD_FAIL = 5;
    private String versionCode = "";
    private String downloadpath;
    /**
     * Starts true and is cleared only in the UPDATE case when servicecode exceeds localcode; once
     * cleared, it stays false for this instance.
     */
    private boolean isupdate = true;
    private long localcode;
    private long servicecode;
    private String updateInfo;
    private String isMustUpdate;
    private String update_content;
    HashMap<String, String> mHashMap;
    private String serviceCode;

    /**
     * The context must be an Activity if installApk is reached, because it is cast there and
     * finished.
     */
    public UpdateManager_File(Context context, String isMustUpdate, String update_content) {
        mContext = context;
        this.isMustUpdate = isMustUpdate;
        this.update_content = update_content;
    }


    /**
     * Created without an explicit Looper, so it binds to the thread that constructs this object,
     * which therefore needs a Looper; all dialog and toast work happens here rather than on the
     * download thread.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {

            switch (msg.what){
                case DOWNLOAD:
                    // Reads progress as it stands when the message is handled, so several queued
                    // DOWNLOAD messages may all show the same latest value.
                    progressDialog.setProgress(progress + "");
                    break;
                case DOWNLOAD_FINISH:
                    cancelUpdate = true;
                    // The progress dialog closes before installApk runs, so it is not left open
                    // when the installer starts.
                    progressDialog.dismiss();
                    installApk();
                    break;
                case UPDATE:
                    // Example: servicecode 12 with localcode 10 clears isupdate and shows no
                    // toast; equal codes leave it true and show the already-latest toast.
                    if (servicecode > localcode) {
                        isupdate = false;
                    }
                    if (isupdate) {
                        Toast.makeText(mContext,"已是最新版本",Toast.LENGTH_LONG).show();
                    }
                    break;
                case UPDATE_SIZE:
                    // The size text already has two decimals; ProgressDialog appends the "M".
                    progressDialog.setSize(msg.getData().getString("size"));
                    break;
                case DOWNLOAD_FAIL:
                    progressDialog.dismiss();
                    Toast.makeText(mContext, "下载失败", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * Returns versionName for the fixed package name. It falls back to "1.0.0" when that package
     * is not found.
     */
    public static String getVersionName(Context context){
        String versionName = null;
        try {
            // Looks up a fixed package name, not the context's own package, so the result is that
            // package's versionName whichever app calls it.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.cyveno.gxsxm", 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "1.0.0";
        }
        return versionName;
    }


    /**
     * Must be set before the user can press cancel, because the cancel listener reads dismissl at
     * click time.
     */
    public void setDismissDialog(returndialog l){
        this.dismissl = l;
    }

    /**
     * 显示软件更新对话框
     */
    public void showNoticeDialog(final String url) {
        final PublicDialog dialog = new PublicDialog(mContext);
        dialog.setTitle("更新提示");
        dialog.setContentTx(update_content);
        dialog.setSureTx("立即更新");
        // Any value other than "1" adds a cancel button. With "1" only the confirm button gets
        // text, and because PublicDialog starts non-cancelable, back does not close the prompt
        // either.
        if (!isMustUpdate.equals("1")) {
            dialog.setCancelTx("取消");
        }
        // 取消按钮
        dialog.setOnCancelClick(new PublicDialog.OnCancelClick() {


            @Override
            public void cancelClick() {
                // PublicDialog has already dismissed the dialog before calling this, so the
                // dismiss below finds it not showing and does nothing.
                if (dismissl != null) {
                    dismissl.returndialogcallback();
                }
                dialog.dismiss();
            }
        });
        dialog.setOnSureClick(new PublicDialog.OnSureClick() {
            @Override
            public void sureClick() {
                dialog.dismiss();
                // Passes the same relative url on, so the download path is the server base URL
                // followed by it.
                showDownloadDialog(url);
            }
        });
        dialog.show();
    }

    public interface returndialog {
        void returndialogcallback();
    }

    /**
     * 显示软件下载对话框
     */
    private void showDownloadDialog(String url) {
        // A null url does nothing at all: no progress dialog appears and no request is made.
        if (url == null) {
            return;
        }
        //初始化url
        downloadpath = Constants.SERVICE_URL_ECOM  + url;
        //初始化progressDialog
        progressDialog = new ProgressDialog(mContext);
        // progressDialog is assigned and shown before the request starts, so every message from
        // the download callback finds it set.
        progressDialog.show();
        //开始更新
        downloadapk();


    }
    /**
     * 下载apk文件
     */
    private void downloadapk() {
        Request request = new Request.Builder().url(downloadpath).build();
        // enqueue runs these callbacks on OkHttp's background threads, which is why every UI
        // change is sent through mHandler instead of being made here.
        CommonOkHttpClient.getIntence().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //保存到本地SD卡目录下
                String sdcardpath = Environment.getExternalStorageDirectory() + "/";
                // mSavePath is set here and read again later by installApk to find the same file.
                mSavePath = sdcardpath + "download";
                // installApk uses this same file name, so change them together.
                File apkfile = new File(mSavePath, "gxspro.apk");

                InputStream is = null;
                FileOutputStream fos = null;
                byte[] buf = new byte[2048];
                int len = 0;
                try {
                    is = response.body().byteStream();
                    long total = response.body().contentLength();
                    //展示当前下载的文件的总大小
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    // Example: a total of 5,242,880 bytes is 5.0 MB and is formatted as "5.00".
                    bundle.putString("size", DoubleDigits(total / 1024.0 / 1024.0, 2));
                    message.setData(bundle);
                    message.what = UPDATE_SIZE;
                    // total is -1 when the server sends no length; the size then stays blank.
                    if (total >= 0) {
                        mHandler.sendMessage(message);
                    }
                    File file = new File(mSavePath);
                    if (!file.exists()) {
                        // The result of mkdir is not checked; if the folder still cannot be
                        // written, the FileOutputStream below throws and control reaches the
                        // catch.
                        file.mkdir();
                    }
                    fos = new FileOutputStream(apkfile);

                    //current 已经保存的字节数
                    //total 总的字节数
                    long current = 0;
                    // Reads in chunks of up to 2048 bytes; a read of zero or less ends the loop
                    // and signals DOWNLOAD_FINISH.
                    do {
                        len = is.read(buf);
                        if (len <= 0) {
                            // 下载完成
                            mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                            break;
                        }
                        current += len;
                        if (total > 0) {
                            // Example: 1,048,576 of 4,194,304 bytes gives 25. With an unknown
                            // total, progress keeps its previous value, which is 0 for a fresh
                            // instance.
                            progress = (int) (((float) current / total) * 100);
                        }
                        // A message is posted for every chunk, even when the percentage has not
                        // changed.
                        mHandler.sendEmptyMessage(DOWNLOAD);
                        fos.write(buf, 0, len);
                        // 取消下载时停止
                    } while (!cancelUpdate);
                } catch (Exception e) {
                    // A broken download leaves no partial apk behind.
                    apkfile.delete();
                    mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
                } finally {
                    // The streams are closed in separate try blocks, so a failure closing one
                    // still lets the other close; close errors are ignored.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {

                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {

                        }
                    }
                }
            }
        });
    }
    //格式化
    public static String DoubleDigits(double val, int newScale) {
        // Builds the pattern "#0." followed by newScale zeros; newScale 2 gives "#0.00", so
        // 3.14159 formats as "3.14" and 0.5 as "0.50".
        if (newScale < 0) {
            throw new IllegalArgumentException(
                    "The scale must be a positive integer or zero");
        }
        String tempstr = "#0.";
        for (int i = 0; i < newScale; i++) {
            tempstr += "0";
        }
        DecimalFormat df = new DecimalFormat(tempstr);
        return df.format(val);
    }
    /*
      安装apk
      */
    private void installApk() {
        // Rebuilds the path that downloadapk wrote, relying on mSavePath having been set by the
        // download callback.
        File apkfile = new File(mSavePath, "gxspro.apk");
        if (!apkfile.exists()) {
            return;
        }
        // 安装包须与当前应用使用相同签名
        if (!hasInstalledSignature(apkfile)) {
            apkfile.delete();
            return;
        }
        // 通过Intent安装APK文件
        Intent i = new Intent(Intent.ACTION_VIEW);

        i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");

        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        mContext.startActivity(i);
        //更新开关打开
        mContext.getSharedPreferences("com.cyveno.gxs_pro", Context.MODE_PRIVATE).edit().putBoolean("FIRST", true).commit();
        ((Activity) mContext).finish();
    }

    /**
     * Returns true only when the archive parses, names this app's package, and has a set of
     * signatures equal to the installed app's set. The set comparison ignores order and
     * duplicates. Missing signatures on either side, or an installed package that cannot be found,
     * give false.
     */
    private boolean hasInstalledSignature(File apkfile) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !mContext.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
