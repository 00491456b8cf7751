/*
 * Base activity with a helper that asks for fine-location permission, using request code 1, only
 * when it is not already granted.
 */
package com.zenvevex.rrkd.base;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

public class BaseActivity extends Activity {
    public void checkPermissions() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }
}
