/*
 * Plain stand-in from the security client (outside code): its initializer has nothing to set up
 * here.
 */
package com.alibaba.wireless.security.open;

import android.content.Context;

import com.alibaba.wireless.security.open.initialize.IInitializeComponent;

public class SecurityGuardManager {
    public static IInitializeComponent getInitializer() {
        return new IInitializeComponent() {
            @Override
            public void initialize(Context context) {
            }
        };
    }
}
