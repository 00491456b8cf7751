/*
 * Reads and writes user fields in the private "user" preferences file through the application
 * context, so BaseApplication must be created first. Missing keys read as empty strings, and
 * setVidKey writes asynchronously with apply.
 */
package com.zenvevex.rrkd.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvevex.rrkd.base.BaseApplication;

public class UserDataManage {
    private static SharedPreferences preferences() {
        return BaseApplication.getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public static String getPhone() {
        return preferences().getString("phone", "");
    }

    public static String getVidKey() {
        return preferences().getString("vid", "");
    }

    public static void setVidKey(String vid) {
        preferences().edit().putString("vid", vid).apply();
    }
}
