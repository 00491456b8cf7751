/*
 * Fetches an image code from the server and shows it in a given ImageView. The token from the
 * reply header is kept in a static field so later requests can send it back. The reply is parsed
 * on the HTTP worker thread, and the view is updated on the main thread through OkHttpUtils.
 * Failures are only logged, so the view keeps whatever it showed before.
 */
package com.zenvevex.rrkd.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.zenvevex.rrkd.http.okhttp.OkHttpUtils;
import com.zenvevex.rrkd.http.okhttp.callback.Callback;
import com.zenvevex.rrkd.utils.LogUtils;

import okhttp3.Call;
import okhttp3.Response;

public class PhoneCodeLoginFragment extends Fragment {
    // Token of the image code last shown, from the reply's KXBTIMG header.
    public static String KXBTIMG = "";

    public static void loadCodeImage(Context context, final ImageView imageView) {
        OkHttpUtils
                .post()
                .url("https://service.example/index/imgcode")
                .build()
                .execute(new Callback<Bitmap>() {
                    @Override
                    public Bitmap parseNetworkResponse(Response response) throws Exception {
                        // This runs before the bitmap reaches the view, and a reply without the
                        // header leaves the field empty rather than null.
                        KXBTIMG = response.header("KXBTIMG", "");
                        return BitmapFactory.decodeStream(response.body().byteStream());
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtils.i("loadCodeImage", e.getMessage());
                    }

                    @Override
                    public void onResponse(Bitmap response) {
                        imageView.setImageBitmap(response);
                    }
                });
    }
}
