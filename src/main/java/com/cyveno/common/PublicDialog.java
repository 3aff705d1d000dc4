/*
 * Builds a reusable two-button prompt on an Android Dialog. The constructor inflates a layout and
 * wires a cancel and a confirm button, and callers then set the title, content and button texts
 * before calling show. Each button dismisses the dialog first and then calls whichever listener
 * was registered through setOnCancelClick or setOnSureClick. The listeners are read at click time,
 * so they may be set at any point before the user taps. setTitle and setCancelTx also make the
 * title row, and the cancel button with its divider, visible.
 */
package com.cyveno.common;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveno.gxsxm.R;

public class PublicDialog {


    private Context mContext;
    public Dialog dialog;
    public LinearLayout title_ll;
    public TextView title;
    public TextView content;
    public TextView cancel;
    public TextView sure;
    public View line;

    public PublicDialog(Context context) {
        this.mContext = context;
        initDialog();
    }

    /**
     * Starts non-cancelable, so the back key does not close the prompt unless setCancelable(true)
     * is called later.
     */
    private void initDialog() {
        dialog = new Dialog(mContext, R.style.loading_dialog1);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_public_layout);
        title_ll = (LinearLayout) dialog.findViewById(R.id.dialog_title_ll);
        title = (TextView) dialog.findViewById(R.id.dialog_title);
        content = (TextView) dialog.findViewById(R.id.dialog_content);
        cancel = (TextView) dialog.findViewById(R.id.dialog_cancel);
        sure = (TextView) dialog.findViewById(R.id.dialog_sure);
        line = dialog.findViewById(R.id.dialog_vertical_line);
        // Lets long content scroll inside its text view.
        content.setMovementMethod(ScrollingMovementMethod.getInstance());

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the listener runs, so a listener that shows a new
                // dialog is not hidden afterwards by this click.
                dialog.dismiss();
                if (cancelClick != null) {
                    cancelClick.cancelClick();
                }
            }
        });
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes even when no confirm listener is set; in that case only a
                // toast asking for setOnSureClick appears.
                dialog.dismiss();
                if (sureClick != null) {
                    sureClick.sureClick();
                }else{
                    Toast.makeText(mContext,"请为sure设置监听(setOnSureClick)!",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * 显示Dialog
     */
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

    public void setContentTx(String msg) {
        content.setText(msg);
    }

    public void setCancelTx(String cancelstr) {
        // Cancel text is what also turns the cancel button and the vertical divider visible;
        // setSureTx has no such visibility step.
        cancel.setText(cancelstr);
        cancel.setVisibility(View.VISIBLE);
        line.setVisibility(View.VISIBLE);
    }

    public void setSureTx(String surestr) {
        sure.setText(surestr);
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
     * @param alertType
     */
    public void setType(int alertType){
        // Must be called before show for the window type to take effect on the displayed window.
        dialog.getWindow().setType(alertType);
    }

    public boolean isShowing(){
        return dialog.isShowing();
    }

    // 取消按钮的点击监听
    private OnCancelClick cancelClick;

    /**
     * Callback for the cancel button, invoked after the dialog is dismissed.
     */
    public interface OnCancelClick {
        void cancelClick();
    }

    public void setOnCancelClick(OnCancelClick cl) {
        this.cancelClick = cl;
    }

    // 确定按钮的点击监听
    private OnSureClick sureClick;

    public interface OnSureClick {
        void sureClick();
    }

    public void setOnSureClick(OnSureClick cl) {
        this.sureClick = cl;
    }

    /**
     * These getters expose the inner views so callers can style them beyond the text setters.
     */
    public TextView getContentView() {
        return content;
    }

    public TextView getCancelView() {
        return cancel;
    }

    public TextView getSureView() {
        return sure;
    }

    public void setTitle(String titlestr){
        // Setting a title also makes its enclosing row visible.
        title.setText(titlestr);
        title_ll.setVisibility(View.VISIBLE);
    }
}
