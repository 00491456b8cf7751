/*
 * Reply contract: the reply is parsed off the main thread, then OkHttpUtils calls exactly one of
 * onError or onResponse.
 */
package com.zenvevex.rrkd.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {
    public abstract T parseNetworkResponse(Response response) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response);
}
