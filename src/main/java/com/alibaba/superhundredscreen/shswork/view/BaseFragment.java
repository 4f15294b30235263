/*
 * Base class for the screen fragments. init stores the Activity that subclasses use to inflate and
 * size their views, and finish drops it without using its argument.
 */
package com.alibaba.superhundredscreen.shswork.view;

import android.app.Activity;
import android.app.Fragment;

//基类的Fragment, 没有完成一些数据的请求操作
public class BaseFragment extends Fragment {
    protected Activity activity = null;
    public void init(Activity activity) {
        this.activity = activity;
    }

    public void finish(Activity activity) {
        this.activity = null;
    }
}
