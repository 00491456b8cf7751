/*
 * Builds form POST requests in a fluent chain and runs them asynchronously on one shared OkHttp
 * client, handing results back on the main thread. Calls go post(), url(), optional headers and
 * params, build(), then execute(). build() fixes the params into the body, so params added after
 * it are dropped, and skipping build() sends a GET. The callback's parser runs on the client's
 * worker thread, while onResponse and onError run through a Handler on the main Looper.
 */
package com.zenvevex.rrkd.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zenvevex.rrkd.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {
    private static final String SERVER = "https://service.example";
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    public static class PostFormBuilder {
        private final Request.Builder request = new Request.Builder();
        private final FormBody.Builder params = new FormBody.Builder();

        public PostFormBuilder url(String url) {
            String server = System.getProperty("rrkd.server");
            request.url(server != null && url.startsWith(SERVER) ? server + url.substring(SERVER.length()) : url);
            return this;
        }

        public PostFormBuilder addHeader(String name, String value) {
            request.addHeader(name, value);
            return this;
        }

        public PostFormBuilder addParams(String name, String value) {
            params.add(name, value);
            return this;
        }

        public PostFormBuilder build() {
            request.post(params.build());
            return this;
        }

        // Answers on the main thread; a reply that is not 2xx or can't be parsed goes to onError.
        public <T> void execute(final Callback<T> callback) {
            client.newCall(request.build()).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    mainHandler.post(() -> callback.onError(call, e, 0));
                }

                @Override
                public void onResponse(final Call call, Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            // A 500 reply becomes an IOException with the message "HTTP 500" and
                            // reaches onError just like a parse failure; the id passed on is 0 in
                            // every path.
                            throw new IOException("HTTP " + response.code());
                        }
                        final T result = callback.parseNetworkResponse(response);
                        mainHandler.post(() -> callback.onResponse(result));
                    } catch (final Exception e) {
                        mainHandler.post(() -> callback.onError(call, e, 0));
                    } finally {
                        response.close();
                    }
                }
            });
        }
    }
}
