/*
 * Wraps an Android Dialog that shows a download size and a percentage. The constructor builds a
 * non-cancelable dialog from a layout and looks up its two text views, and callers then pass in
 * plain strings that get unit suffixes added. show and dismiss act only when the showing state
 * would actually change, so calling either twice is harmless.
 */
package com.cyveno.common;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.cyveno.gxsxm.R;

public class ProgressDialog {

    private Context mContext;
    public Dialog dialog;
    public TextView progress;
    public TextView size;

    public ProgressDialog(Context mContext) {
        this.mContext = mContext;
        initDialog();
    }
    private void initDialog() {
        dialog = new Dialog(mContext, R.style.loading_dialog1);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.softupdate_progress);
        size = (TextView) dialog.findViewById(R.id.object_size);
        progress = (TextView) dialog.findViewById(R.id.current_progress);
    }

    /**
     * Appends "M", so the caller passes a value already scaled to megabytes; "12.34" shows as
     * "12.34M".
     */
    public void setSize(String sizeText) {
        size.setText(sizeText+"M");
    }
    /**
     * Appends "%" with no range check; "45" shows as "45%".
     */
    public void setProgress(String progressText) {
        progress.setText(progressText+"%");
    }


    public void show() {
        if (dialog != null) {
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    /**
     * 取消Dialog
     */
    public void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }


    /**
     * @param flag
     */
    public void setCancelable(boolean flag) {
        dialog.setCancelable(flag);
    }

    /**
     * @param cancel
     */
    public void setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

    /**
     * 不可以通过点dialog以外的位置消失,也不可以通过后退消失
     */
    public void setDialogCantDismiss() {
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * 设置类型  比如 TYPE_SYSTEM_ALERT 弹框在所有应用最上面
     *
     * @param alertType
     */
    public void setType(int alertType) {
        // The type applies to this dialog's own window; types such as TYPE_SYSTEM_ALERT need the
        // matching platform permission before show.
        dialog.getWindow().setType(alertType);
    }

    /**
     * Unlike show and dismiss, this and the setters use dialog without a null check, relying on
     * the constructor having set it.
     */
    public boolean isShowing() {
        return dialog.isShowing();
    }

}
