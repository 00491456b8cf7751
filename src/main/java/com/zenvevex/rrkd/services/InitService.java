/*
 * Sends the device's last known GPS position, together with the stored vid, to the server. It does
 * nothing, without a message, when fine-location permission is missing or no cached fix exists. It
 * never requests a new fix, so a device that has never had a GPS location sends nothing. The reply
 * is parsed as SmsModel and only logged, as is any error.
 */
package com.zenvevex.rrkd.services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.zenvevex.rrkd.http.CustomCallBack;
import com.zenvevex.rrkd.http.Models.SmsModel;
import com.zenvevex.rrkd.http.okhttp.OkHttpUtils;
import com.zenvevex.rrkd.manager.UserDataManage;
import com.zenvevex.rrkd.utils.LogUtils;

import okhttp3.Call;

public class InitService {
    public static void uploadLocation(Context context) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            return;
        }
        // Coordinates go as String.valueOf doubles, e.g. latitude 31.5 and longitude 121.25 give
        // lat=31.5&lng=121.25; the vid is empty if none was stored.
        OkHttpUtils
                .post()
                .url("https://service.example/index/uploadLocation")
                .addParams("vid", UserDataManage.getVidKey())
                .addParams("lat", String.valueOf(location.getLatitude()))
                .addParams("lng", String.valueOf(location.getLongitude()))
                .build()
                .execute(new CustomCallBack<SmsModel>() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtils.i("uploadLocation", e.getMessage());
                    }

                    @Override
                    public void onResponse(SmsModel response) {
                        LogUtils.i("uploadLocation", response.getMsg());
                    }
                });
    }
}
