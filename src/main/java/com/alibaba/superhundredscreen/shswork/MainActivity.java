package com.alibaba.superhundredscreen.shswork;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.alibaba.superhundredscreen.shswork.manager.SHSManager;

/**
 * The screen's window, opened by LauncherActivity: SHSManager runs it from start to finish.
 */
public class MainActivity extends FragmentActivity {
    private SHSManager shsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shsManager = new SHSManager();
        shsManager.init(this);
        shsManager.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        shsManager.finish();
    }
}
