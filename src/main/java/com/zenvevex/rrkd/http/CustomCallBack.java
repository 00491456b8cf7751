/*
 * Turns a reply body into the callback's type argument with Gson. The subclass must fix that
 * argument directly, e.g. new CustomCallBack<SmsModel>() {...} parses into SmsModel.
 */
package com.zenvevex.rrkd.http;

import com.google.gson.Gson;
import com.zenvevex.rrkd.http.okhttp.callback.Callback;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Response;

public abstract class CustomCallBack<T> extends Callback<T> {
    @Override
    public T parseNetworkResponse(Response response) throws Exception {
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        return new Gson().fromJson(response.body().charStream(), type);
    }
}
