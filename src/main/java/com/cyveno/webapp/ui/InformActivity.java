/*
 * Shows whether the app may post notifications and lets the user switch three notification
 * preferences (detail, sound, vibrate) stored in the private preferences file
 * "com.cyveno.gxs_pro". onCreate sets up the window, then initview reads the stored values into
 * the checkboxes before initevent attaches listeners. Because of that order, restoring the saved
 * states does not write anything back. Each later toggle goes through onCheckedChanged to
 * updateBasicSetInfo, which saves the one matching key and then calls
 * BaseApplication.SetRingAndShock. Activity results are passed on to the share API, and its
 * instance is released on destroy.
 */
package com.cyveno.webapp.ui;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cyveno.common.BaseApplication;
import com.cyveno.gxsxm.R;
import com.umeng.message.PushAgent;
import com.umeng.socialize.UMShareAPI;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * @title InformActivity
 * @describe 通知界面
 */
public class InformActivity extends FragmentActivity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Preference keys shared by initview and updateBasicSetInfo; a key that was never written
	 * reads as true, so all three boxes start checked.
	 */
	public static final String KEY_DETAIL = "detail_key";
	public static final String KEY_SOUND = "sound_key";
	public static final String KEY_VIBRATE = "vibrate_key";
	private TextView notification_status;
	private TextView back_text;
	private CheckBox inform_detail_cb;
	private CheckBox inform_sound_cb;
	private CheckBox inform_vibrate_cb;
	private Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Window features must be requested before setContentView, otherwise Android throws, so
		// this stays ahead of the layout call.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		setContentView(R.layout.notification_set_layout);
		context=this;
		PushAgent.getInstance(this).onAppStart();
		// initview must run first: setChecked on a checkbox with a listener would call
		// updateBasicSetInfo and rewrite the preferences on every start.
		initview();
		initevent();
	}
	private void initevent() {
		inform_detail_cb.setOnCheckedChangeListener(this);
		inform_sound_cb.setOnCheckedChangeListener(this);
		inform_vibrate_cb.setOnCheckedChangeListener(this);
		//返回上一界面
		back_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
	private void initview() {
		back_text = (TextView) findViewById(R.id.back_text);
		// 获取通知状态
		notification_status = (TextView) findViewById(R.id.notification_status);
		//通知是否打开
		Log.e("TAG","isNotificationEnable(context)==="+isNotificationEnable(context));
		// The status text is worked out only once, when the activity is created.
		if (isNotificationEnable(context)){
			notification_status.setText("已开启");
		}else {
			notification_status.setText("未开启");
		}


		inform_detail_cb = (CheckBox) findViewById(R.id.inform_detail_cb);
		inform_sound_cb = (CheckBox) findViewById(R.id.inform_sound_cb);
		inform_vibrate_cb = (CheckBox) findViewById(R.id.inform_vibrate_cb);

		// Must use the same file name and mode as updateBasicSetInfo, or the boxes would show
		// values the toggles never wrote.
		SharedPreferences sp = getSharedPreferences("com.cyveno.gxs_pro", Context.MODE_PRIVATE);
		inform_detail_cb.setChecked(sp.getBoolean(KEY_DETAIL, true));
		inform_sound_cb.setChecked(sp.getBoolean(KEY_SOUND,true));
		inform_vibrate_cb.setChecked(sp.getBoolean(KEY_VIBRATE,true));

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		updateBasicSetInfo(id, isChecked);

	}

	/**
	 * 修改基本设置信息
	 */
	private void updateBasicSetInfo(int id, boolean isChecked){
		SharedPreferences mSP = getSharedPreferences("com.cyveno.gxs_pro", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = mSP.edit();

		// An id outside the three boxes puts nothing into the editor, but commit and
		// SetRingAndShock still run.
		switch (id) {
			case R.id.inform_detail_cb:
				edit.putBoolean(KEY_DETAIL, isChecked);
				break;
			case R.id.inform_sound_cb:
				edit.putBoolean(KEY_SOUND, isChecked);
				break;
			case R.id.inform_vibrate_cb:
				edit.putBoolean(KEY_VIBRATE, isChecked);
				break;
		}
		// commit writes synchronously, so the new value is saved before SetRingAndShock runs.
		edit.commit();
		BaseApplication.SetRingAndShock(context);
	}
	/**
	 * 通知权限判断
	 * @param context
	 * @return
	 */
	@SuppressLint("NewApi")
	private boolean isNotificationEnable(Context context) {
		// Calls the hidden AppOpsManager.checkOpNoThrow through reflection with the
		// OP_POST_NOTIFICATION constant, this app's uid and its package name, and reports enabled
		// only for MODE_ALLOWED.
		AppOpsManager mAppOps = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
		ApplicationInfo appInfo = context.getApplicationInfo();
		String pkg = context.getApplicationContext().getPackageName();
		int uid = appInfo.uid;
		Class appOpsClass = null;

		try {
			appOpsClass = Class.forName(AppOpsManager.class.getName());
			Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE,
					Integer.TYPE, String.class);
			Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
			// The field is static, so the object passed to get is ignored.
			int value = (Integer) opPostNotificationValue.get(Integer.class);
			return ((int)checkOpNoThrowMethod.invoke(mAppOps, value,
					uid, pkg) == AppOpsManager.MODE_ALLOWED);
		} catch (Exception e) {
			e.printStackTrace();
			// Any reflection failure, such as a missing method or field or no AppOps service, is
			// reported as enabled.
			return true;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes results on so that share or login flows started through the share API can finish.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UMShareAPI.get(this).release();
	}
}
