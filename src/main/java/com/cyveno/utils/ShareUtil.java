/*
 * Shares a product through the system chooser. initshare shows the loading dialog, builds a
 * plain-text ACTION_SEND intent with the name as subject, and starts the chooser. The one static
 * LoadDialog is shared by all callers.
 */
package com.cyveno.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.cyveno.gxsxm.R;

/**
 * 文件描述: 商品分享, 交给系统的分享面板
 */
public class ShareUtil {

    /**
     * 分享交出期间显示的加载框; 页面暂停时关闭, 没有分享时关闭也无妨
     */
    public static final LoadDialog loadDialog = new LoadDialog();

    public static void initshare(String imageUrl, String name, String price, String url, Activity activity) {
        loadDialog.show(activity);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, name);
        // For name Tea and price 19.90, the text starts with "Tea ￥19.90", followed by the page
        // address and then the image address, each on its own line.
        send.putExtra(Intent.EXTRA_TEXT, name + " ￥" + price + "\n" + url + "\n" + imageUrl);
        activity.startActivity(Intent.createChooser(send, "分享到"));
    }

    public static class LoadDialog {

        private Dialog dialog;

        void show(Activity activity) {
            // Dismissing first keeps at most one loading dialog on screen and drops the reference
            // to the earlier activity's dialog.
            dismiss();
            dialog = new Dialog(activity, R.style.loading_dialog);
            dialog.setContentView(R.layout.loaddialog);
            dialog.show();
        }

        public void dismiss() {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
        }
    }
}
