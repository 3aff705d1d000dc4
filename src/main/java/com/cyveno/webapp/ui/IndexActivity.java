/*
 * Launcher screen: it starts Message_Url_Load with the shop address as the messageurl extra and
 * finishes at once, so it leaves no screen of its own on the back stack.
 */
package com.cyveno.webapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.cyveno.common.Constants;

/**
 * 文件描述: 启动页, 打开商城首页后关闭
 */
public class IndexActivity extends FragmentActivity {

    // 最近一次交给分享服务的页面返回结果
    public static int resultcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, Message_Url_Load.class);
        intent.putExtra("messageurl", Constants.SERVICE_URL_ECOM);
        startActivity(intent);
        finish();
    }
}
