/*
 * Shows a short toast through the application context, so no activity is needed.
 */
package com.zenvevex.rrkd.utils;

import android.widget.Toast;

import com.zenvevex.rrkd.base.BaseApplication;

public class ToastUtil {
    public static void showShort(String msg) {
        Toast.makeText(BaseApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
